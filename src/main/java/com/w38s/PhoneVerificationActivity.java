/*
 * Verifies the signed-in user's phone number with a five-digit code. onCreate takes the
 * verification status from the verification_data extra or loads it from the server.
 * showPhoneStatus then leaves if the phone is already verified, or shows where the code goes and
 * requests one. Typing a complete code submits it. The resend button asks for a new code once the
 * five-minute countdown, restarted after every code request, has run out. All three requests share
 * the loadingDialog field, which also tells the code listener whether a request is running.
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
import com.w38s.dialog.LoadingDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;

import id.traveldata.android.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends BaseActivity
{
    /**
     * Holds the current countdown so a new one can cancel it and onDestroy can stop it.
     */
    CountDownTimer resendTimer;

    /**
     * Replaced by each request; read by the code listener to block submission while one is
     * showing.
     */
    LoadingDialog loadingDialog;
    ApiClient apiClient;

    PassCodeView passCodeView;
    MaterialButton resendButton;
    TextView messageView;

    /**
     * The results object of the status response, or the parsed intent extra; showPhoneStatus reads
     * verifications.phone from it.
     */
    JSONObject verificationData;

    /**
     * Fetches the status when no extra was supplied. A successful response stores results and goes
     * on to showPhoneStatus, whose JSONException also ends in the catch below; a false success
     * passes true as the third ErrorDialog argument, unlike the other calls here.
     */
    private void loadVerificationStatus()
    {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);

        loadingDialog = builder.create();
        loadingDialog.show();

        Map<String, String> requestParams = preferences.getAuthParams();
        String requestUrl = preferences.buildApiUrl("my_verification");
        apiClient.request(requestUrl, requestParams, new ApiClient.ResponseCallback()
        {
            @Override
            public void onError( String message )
            {
                loadingDialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }

            @Override
            public void onSuccess( String response )
            {
                loadingDialog.dismiss();
                try
                {
                    JSONObject rootObject = new JSONObject(response);
                    if( rootObject.getBoolean("success") )
                    {
                        verificationData = rootObject.getJSONObject("results");
                        showPhoneStatus();
                    }
                    else
                    {
                        ErrorDialog.showError(activity, rootObject.getString("message"), true);
                    }
                }
                catch( JSONException ex )
                {
                    ErrorDialog.showError(activity, ex.getMessage(), false);
                }
            }
        });
    }

    /**
     * Asks the server to send a code. Both callbacks restart the resend countdown before anything
     * else, so the button stays disabled for five minutes even after a failed request.
     */
    private void requestPhoneCode()
    {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);

        loadingDialog = builder.create();
        loadingDialog.show();

        Map<String, String> requestParams = preferences.getAuthParams();
        String requestUrl = preferences.buildApiUrl("verification/request/phone");
        apiClient.request(requestUrl, requestParams, new ApiClient.ResponseCallback()
        {
            @Override
            public void onError( String message )
            {
                startResendTimer();
                loadingDialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }

            @Override
            public void onSuccess( String response )
            {
                startResendTimer();
                loadingDialog.dismiss();
                try
                {
                    JSONObject rootObject = new JSONObject(response);
                    if( rootObject.getBoolean("success") )
                    {
                        CustomToast.makeToast(activity, rootObject.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                    }
                    else
                    {
                        ErrorDialog.showError(activity, rootObject.getString("message"), false);
                    }
                }
                catch( JSONException ex )
                {
                    ErrorDialog.showError(activity, ex.getMessage(), false);
                }
            }
        });
    }

    /**
     * Sends the typed code. On success the server's message is toasted and the screen goes back;
     * on rejection the message is shown as an error toast and the code view is marked in error so
     * the user can retype.
     */
    private void submitPhoneCode( String code )
    {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);

        loadingDialog = builder.create();
        loadingDialog.show();

        Map<String, String> requestParams = preferences.getAuthParams();
        requestParams.put("code", code);

        String requestUrl = preferences.buildApiUrl("verification/send/phone");
        apiClient.request(requestUrl, requestParams, new ApiClient.ResponseCallback()
        {
            @Override
            public void onError( String message )
            {
                loadingDialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }

            @Override
            public void onSuccess( String response )
            {
                loadingDialog.dismiss();
                try
                {
                    JSONObject rootObject = new JSONObject(response);
                    if( rootObject.getBoolean("success") )
                    {
                        CustomToast.makeToast(activity, rootObject.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                        onBackPressed();
                    }
                    else
                    {
                        CustomToast.makeToast(activity, rootObject.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        passCodeView.setError(true);
                    }
                }
                catch( JSONException ex )
                {
                    ErrorDialog.showError(activity, ex.getMessage(), false);
                }
            }
        });
    }

    /**
     * Throws JSONException when verifications, phone or its verified or data fields are missing;
     * callers catch it. A verified phone gives a warning toast and leaves. Otherwise {SOURCE} in
     * the template is replaced by phone.data, the message is shown, and a code is requested at
     * once.
     */
    private void showPhoneStatus() throws JSONException
    {
        JSONObject verifications = verificationData.getJSONObject("verifications");
        JSONObject phone = verifications.getJSONObject("phone");

        if( phone.getBoolean("verified") )
        {
            CustomToast.makeToast(activity, getString(R.string.your_phone_is_verified), Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
            onBackPressed();
        }
        else
        {
            String sourceValue = phone.getString("data");
            String message = getResources().getString(R.string.verification_sent_to).replace("{SOURCE}", sourceValue);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);

            requestPhoneCode();
        }
    }

    private void startResendTimer()
    {
        // Cancelling the old timer first keeps two countdowns from writing to the button at once.
        if( resendTimer != null )
        {
            resendTimer.cancel();
        }

        resendButton.setEnabled(false);
        // Counts down 5 * 60 * 1000 = 300000 ms, ticking once per second. Each tick shows the
        // whole seconds left in place of {TIMER}, e.g. 299400 ms left shows 299; onFinish restores
        // the resend label and enables the button.
        resendTimer = new CountDownTimer(5 * 60 * 1000, 1000)
        {
            @Override
            public void onFinish()
            {
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }

            @Override
            public void onTick( long millisUntilFinished )
            {
                long countdown = millisUntilFinished / 1000;
                String message = getResources().getString(R.string.resend_timer).replace("{TIMER}", String.valueOf(countdown));
                resendButton.setText(message);
            }
        };
        resendTimer.start();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running countdown would otherwise keep updating the button of a finished screen.
        if( resendTimer != null )
        {
            resendTimer.cancel();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phone_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick( View v )
            {
                onBackPressed();
            }
        });

        if( getSupportActionBar() != null )
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Created before any request, since every request method here uses this one client.
        apiClient = new ApiClient(this);
        messageView = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);
        resendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                requestPhoneCode();
            }
        });

        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener()
        {
            @Override
            public void onTextChanged( String text )
            {
                // Submit a complete code only while no request is in progress
                if( text.length() == 5 && loadingDialog != null && !loadingDialog.isShowing() )
                {
                    // Exactly five characters trigger submission; while loadingDialog is still
                    // null, before any request has started, codes are not submitted either.
                    submitPhoneCode(text);
                }
            }
        });

        String verificationDataStr = getIntent().getStringExtra("verification_data");
        // A supplied extra skips the status request; malformed JSON in it shows the parser message
        // as an error toast and leaves the screen.
        if( verificationDataStr == null )
        {
            loadVerificationStatus();
        }
        else
        {
            try
            {
                verificationData = new JSONObject(getIntent().getStringExtra("verification_data"));
                showPhoneStatus();
            }
            catch( JSONException ex )
            {
                CustomToast.makeToast(activity, ex.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }
    }

}
