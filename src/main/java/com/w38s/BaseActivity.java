/*
 * Base for the app's activities: it routes view inflation through ViewPump so the Calligraphy
 * interceptor sets fonts, registers that interceptor with the default font path in onCreate, and
 * hands out cached regular and bold typefaces loaded from assets. Subclasses get activity and
 * preferences filled in onCreate, so they must call super.onCreate before using them.
 */
package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.w38s.data.DataStore;
import com.travel.app.util.CustomTypefaceSpan;

import id.traveldata.android.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    private Typeface boldTypeface;
    private Typeface regularTypeface;

    protected Context activity;
    protected DataStore preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept every view this activity inflates;
        // without it the fontPath attribute and the default font would not be applied.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void applyFontToMenuItem(MenuItem menuItem) {
        SpannableString spannableString = new SpannableString(menuItem.getTitle());
        // The span runs from 0 to the title's length, so every character is drawn with the regular
        // typeface.
        spannableString.setSpan(new CustomTypefaceSpan("", getRegularTypeface()), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }

    public Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            // Loaded once per activity instance and then cached; the asset path comes from a
            // string resource.
            boldTypeface = Typeface.createFromAsset(this.getAssets(), this.getString(R.string.font_bold));
        }
        return boldTypeface;
    }

    public Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font));
        }
        return regularTypeface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;
        this.preferences = DataStore.getInstance(this);

        ViewPump.Builder config = ViewPump.builder();
        config.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
        ;
        // ViewPump.init is static, so this sets the configuration for all later inflation in the
        // process, not just this activity.
        ViewPump.init(config.build());
    }
}
