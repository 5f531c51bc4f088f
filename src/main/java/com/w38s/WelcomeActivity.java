/*
 * Shows a three-slide intro with the app's fonts and colors, and sends the user to LoginActivity
 * with the landing extra set to true when they finish or skip. It repeats BaseActivity's ViewPump
 * and Calligraphy setup because it extends AppIntro rather than BaseActivity.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;
import com.github.appintro.model.SliderPagerBuilder;
import com.w38s.data.DataStore;
import com.travel.app.dialog.ErrorDialog;

import id.traveldata.android.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class WelcomeActivity extends AppIntro {

    protected Context activity;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap makes the Calligraphy interceptor apply fonts to the slides' views as they are
        // inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade animations replace the default transition into this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity = this;

        // The returned store is discarded; the call runs only for its effect on the shared
        // instance.
        DataStore.getInstance(this);
        ViewPump.Builder config = ViewPump.builder();
        config.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
        ;
        ViewPump.init(config.build());

        // Any exception while styling or building the slides is shown in an error dialog instead
        // of ending the activity.
        try {
            setStatusBarColorRes(R.color.welcomeEndColor);
            setNavBarColorRes(R.color.welcomeStartColor);
            showStatusBar(true);

            // The slides share the gradient background and differ only in their title, image and
            // description resources; they appear in the order they are added.
            SliderPage slide1 = new SliderPagerBuilder()
                    .backgroundDrawable(R.drawable.bg_gradient)
                    .title(getString(R.string.intro_title_1))
                    .imageDrawable(R.drawable.slide1)
                    .description(getString(R.string.into_description_1))
                    .build();
            addSlide(AppIntroFragment.newInstance(slide1));

            SliderPage slide2 = new SliderPagerBuilder()
                    .backgroundDrawable(R.drawable.bg_gradient)
                    .title(getString(R.string.into_title_2))
                    .imageDrawable(R.drawable.slide2)
                    .description(getString(R.string.into_description_2))
                    .build();
            addSlide(AppIntroFragment.newInstance(slide2));

            SliderPage slide3 = new SliderPagerBuilder()
                    .backgroundDrawable(R.drawable.bg_gradient)
                    .title(getString(R.string.into_title_3))
                    .imageDrawable(R.drawable.slide3)
                    .description(getString(R.string.into_description_3))
                    .build();
            addSlide(AppIntroFragment.newInstance(slide3));

        } catch (Exception ex) {
            // The dialog's secondary button opens LoginActivity the same way Done and Skip do, so
            // the user can go on without the intro; the primary button does nothing.
            ErrorDialog.buildErrorDialog(activity, ex.getMessage(), false, getString(R.string.next), null, new ErrorDialog.ErrorDialogListener() {
                @Override
                public void onPrimaryClick() {

                }

                @Override
                public void onSecondaryClick() {
                    WelcomeActivity.this.startActivity(
                            new Intent(WelcomeActivity.this, LoginActivity.class)
                                    .putExtra("landing", true)
                    );
                }
            });
        }
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        // This activity is not finished, so it stays below LoginActivity in the back stack.
        this.startActivity(
                new Intent(this, LoginActivity.class)
                        .putExtra("landing", true)
        );
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        // The library's own skip handling runs first, then the same LoginActivity launch as Done.
        super.onSkipPressed(currentFragment);
        this.startActivity(
                new Intent(this, LoginActivity.class)
                        .putExtra("landing", true)
        );
    }
}
