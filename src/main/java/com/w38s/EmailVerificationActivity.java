/*
 * Verifies the user's email address with a five-character code. The verification status comes
 * either as JSON in the "verification_data" extra or from the my_verification endpoint. If the
 * email is already verified, the screen closes; otherwise it shows the target address and asks the
 * server to send a code at once. Entering five characters submits the code, and every code
 * request, whether it succeeds or fails, locks the resend button for a 120-second countdown.
 */
package com.w38s;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationActivity extends BaseActivity {

    PassCodeView codeInput;
    /**
     * Shared by all three requests and replaced by each one. A callback dismisses whichever dialog
     * the field holds when the callback runs.
     */
    LoadingDialog loadingDialog;

    TextView messageView;

    MaterialButton resendButton;
    CountDownTimer resendTimer;

    /**
     * Read as verifications.email.verified, a boolean, and verifications.email.data, the address
     * shown to the user.
     */
    JSONObject verificationData;

    ApiClient api;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running countdown would otherwise keep updating the button of a finished screen.
        if (resendTimer != null)
            resendTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        api = new ApiClient(this);

        messageView = findViewById(R.id.message);

        resendButton = findViewById(R.id.resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                      requestEmailCode();
            }
        });

        codeInput = findViewById(R.id.pass_code_view);
        codeInput.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // submit request
                if (text.length() == 5) {
                    // Submits only when a dialog exists and is not showing. Nothing goes out
                    // before some request has created a dialog, and a fifth character entered
                    // while a request is running is dropped rather than queued.
                    if (loadingDialog != null && !loadingDialog.isShowing())
                        submitCode(text);
                }
            }
        });

        // With no extra, the status is fetched from the server. If the extra is present but not
        // valid JSON, or lacks the expected keys, a toast is shown and the screen closes.
        if (getIntent().getStringExtra("verification_data") == null) {
            loadVerificationStatus();
        } else {
            try {
                verificationData = new JSONObject(getIntent().getStringExtra("verification_data"));
                showVerificationState();
            } catch (JSONException e) {
                CustomToast.makeToast(activity, e.getMessage(),
                        Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }
    }

    private void loadVerificationStatus() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();

        api.request(preferences.buildApiUrl("my_verification"),
                preferences.getAuthParams(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(String error) {
                        loadingDialog.dismiss();
                        ErrorDialog.showError(activity, error, false);
                    }

                    @Override
                    public void onSuccess(String body) {
                        loadingDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(body);
                            if (response.getBoolean("success")) {
                                verificationData = response.getJSONObject("results");
                                showVerificationState();
                            } else {
                                // This server-side failure is shown with the last argument set to
                                // true, unlike the other error paths in this class.
                                ErrorDialog.showError(activity, response.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            ErrorDialog.showError(activity,e.getMessage(), false);
                        }
                    }
                }
        );
    }

    /**
     * Throws on a missing key. onCreate reports that with a toast and closes the screen; the
     * status callback shows an error dialog instead.
     */
    private void showVerificationState() throws JSONException {
        JSONObject verifications = verificationData.getJSONObject("verifications");
        boolean emailVerified = verifications.getJSONObject("email").getBoolean("verified");

        if (emailVerified) {
            CustomToast.makeToast(activity, getString(R.string.your_email_is_verified),
                    Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
            onBackPressed();
            return;
        }

        // The {SOURCE} placeholder in the resource string is replaced by the address from the
        // response.
        messageView.setText(getResources().getString(R.string.verification_sent_to)
                .replace("{SOURCE}", verifications.getJSONObject("email").getString("data")));
        messageView.setVisibility(View.VISIBLE);

        // Asking right away means that opening this screen always triggers a code request unless
        // the email is already verified.
        requestEmailCode();
    }

    private void requestEmailCode() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();

        api.request(preferences.buildApiUrl("verification/request/email"),
                preferences.getAuthParams(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(String error) {
                        // The countdown starts on failure too, so a failed request still blocks
                        // the resend button for two minutes.
                        startResendTimer();
                        loadingDialog.dismiss();
                        ErrorDialog.showError(activity, error, false);
                    }

                    @Override
                    public void onSuccess(String body) {
                        startResendTimer();
                        loadingDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(body);
                            if (response.getBoolean("success")) {
                                CustomToast.makeToast(activity, response.getString("message"),
                                        Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                            } else {
                                ErrorDialog.showError(activity, response.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            ErrorDialog.showError(activity,e.getMessage(), false);
                        }
                    }
                }
        );
    }

    private void submitCode(String code) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();

        Map<String, String> params = preferences.getAuthParams();
        params.put("code", code);
        api.request(preferences.buildApiUrl("verification/send/email"), params,
                new ApiClient.ResponseCallback() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                ErrorDialog.showError(activity, error, false);
            }

            @Override
            public void onSuccess(String body) {
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(body);
                    if (response.getBoolean("success")) {
                        CustomToast.makeToast(activity, response.getString("message"),
                                Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        onBackPressed();
                    } else {
                        CustomToast.makeToast(activity, response.getString("message"),
                                Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        // Marks the code view as wrong and keeps the screen open for another try.
                        codeInput.setError(true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity,e.getMessage(), false);
                }
            }
        });
    }

    private void startResendTimer() {
        // Cancelling the previous countdown keeps two timers from writing to the button at the
        // same time.
        if (resendTimer != null)
            resendTimer.cancel();

        resendButton.setEnabled(false);
        // 120000 ms in 1000 ms ticks. A tick with 119500 ms left shows 119, because the integer
        // division truncates, and the value replaces {TIMER} in the label.
        resendTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                resendButton.setText(getResources().getString(R.string.resend_timer)
                        .replace("{TIMER}", String.valueOf(seconds)));
            }

            @Override
            public void onFinish() {
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }
        };
        resendTimer.start();
    }

}
