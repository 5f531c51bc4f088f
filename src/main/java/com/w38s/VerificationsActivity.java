/*
 * Fetches the signed-in user's verification status and renders three cards from it: phone, email
 * and KTP. loadVerifications runs from onCreate and again from every onResume. Each successful
 * response replaces the verification field, and populateViews then rebuilds labels, icons and
 * click listeners from it. An unverified card opens its verification screen with the whole status
 * object as a "verification_data" string extra. A verified card only shows a toast, and Back
 * always restarts StartupActivity on a fresh task.
 */
package com.w38s;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;

import id.traveldata.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationsActivity extends BaseActivity {

    /**
     * Holds the "results" object from the last successful response. The click listeners serialize
     * it when tapped, so they always pass the most recently loaded status, not the one current
     * when the listener was set.
     */
    JSONObject verification;

    /**
     * Posts the auth params to the "my_verification" URL built by preferences. A transport failure
     * shows the client's message, and a body with "success" false shows the server's "message". A
     * JSONException from parsing or from populateViews shows the exception text, with a false flag
     * instead of true.
     */
    private void loadVerifications() {
        new ApiClient(this).request(preferences.buildApiUrl("my_verification"), preferences.getAuthParams(), new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {
                ErrorDialog.showError(activity, message, true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // getBoolean throws when "success" is absent, which lands in the catch below
                    // rather than reading as false.
                    if (responseObject.getBoolean("success")) {
                        verification = responseObject.getJSONObject("results");

                        // Runs inside the try, so a missing key anywhere in the results stops
                        // rendering part-way. The progress bar is then still showing, because it
                        // is only hidden at the end of populateViews.
                        populateViews();
                    } else {
                        ErrorDialog.showError(activity, responseObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Expects verification to hold "required" with boolean phone, email and ktp, and
     * "verifications" with phone, email and ktp objects that each have "verified". The phone and
     * email objects also carry a "data" string. Views are looked up on every call, so a reload
     * overwrites texts and listeners in place.
     */
    private void populateViews() throws JSONException {
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);
        final MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
        final TextView phoneNumber = findViewById(R.id.phoneNumber);
        final TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);
        final MaterialCardView emailCard = findViewById(R.id.emailCard);
        final TextView email = findViewById(R.id.email);
        final TextView emailInfo = findViewById(R.id.emailInfo);
        final MaterialCardView ktpCard = findViewById(R.id.ktpCard);
        final TextView ktpInfo = findViewById(R.id.ktpInfo);
        JSONObject required = verification.getJSONObject("required");
        JSONObject verifications = verification.getJSONObject("verifications");

        phoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
        // The required flag picks the label: true gives R.string.required and false gives
        // R.string.option.
        phoneNumberInfo.setText(required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option));
        // When verified, the chevron becomes the success check icon and a tap only toasts.
        // Otherwise a tap opens PhoneVerificationActivity with the serialized status.
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron1);
            chevron.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_success_24dp));
            phoneNumberCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomToast.makeToast(activity, "Nomor WhatsApp sudah terverifikasi.", Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                }
            });
        } else {
            phoneNumberCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, PhoneVerificationActivity.class)
                            .putExtra("verification_data", verification.toString()));
                }
            });
        }

        email.setText(verifications.getJSONObject("email").getString("data"));
        // Same pattern as the phone card, using chevron2 and EmailVerificationActivity.
        emailInfo.setText(getString(required.getBoolean("email") ? R.string.required : R.string.option));
        if (verifications.getJSONObject("email").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron2);
            chevron.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_success_24dp));
            emailCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomToast.makeToast(activity, "Email sudah terverifikasi.", Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                }
            });
        } else {
            emailCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, EmailVerificationActivity.class)
                            .putExtra("verification_data", verification.toString()));
                }
            });
        }

        // Unlike phone and email, an optional KTP is labelled R.string.not_required rather than
        // R.string.option.
        ktpInfo.setText(getString(required.getBoolean("ktp") ? R.string.required : R.string.not_required));
        if (verifications.getJSONObject("ktp").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron3);
            chevron.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check_circle_success_24dp));
            ktpCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomToast.makeToast(activity, "KTP sudah terverifikasi.", Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                }
            });
        } else {
            // An unverified KTP opens KtpVerificationActivity only when required. When optional,
            // chevron3 is hidden and a tap shows an info toast instead of navigating.
            if (required.getBoolean("ktp")) {
                ktpCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(activity, KtpVerificationActivity.class)
                                .putExtra("verification_data", verification.toString()));
                    }
                });
            } else {
                findViewById(R.id.chevron3).setVisibility(View.GONE);
                ktpCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomToast.makeToast(activity, "Verifikasi KTP tidak dibutuhkan.", Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    }
                });
            }
        }

        // The content is revealed only after all three cards were filled without an exception.
        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View parameter, the signature an android:onClick layout attribute needs, and opens a
     * fixed chat link through preferences.openUrl.
     */
    public void contactUs(View view) {
        preferences.openUrl("https://wa.me/620000000000");
    }

    /**
     * Never calls super, so Back does not simply pop this screen. CLEAR_TOP together with NEW_TASK
     * and CLEAR_TASK discards the whole current task and starts StartupActivity as its only
     * activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(activity, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // setStatusBarColor and setNavigationBarColor exist only from API 21, so older devices
        // keep their default bar colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.welcomeEndColor));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.welcomeStartColor));
        }
        setContentView(R.layout.verifications_activity);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        loadVerifications();
    }

    /**
     * Reloading here makes a status changed on a verification screen appear as soon as the user
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadVerifications();
    }
}
