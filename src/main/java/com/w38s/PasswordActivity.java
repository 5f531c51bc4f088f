/*
 * Lets a user ask for a password reset by username or email. The button calls
 * requestPasswordReset, which checks the input length and sends it to the forgot-password
 * endpoint. On success it either opens LoginActivity or goes back, depending on the referrer extra
 * read in onCreate. Entering uses the left transition and leaving through onBackPressed uses the
 * right one.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.dialog.ErrorDialog;
import com.w38s.dialog.LoadingDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity
{
    private TextInputEditText usernameInput;
    private TextInputLayout inputLayout;
    /**
     * Set from the referrer intent extra; null means the screen was opened without one.
     */
    private String referrer;

    private void requestPasswordReset()
    {
        String usermail = usernameInput.getText().toString();
        // Inputs shorter than four characters, such as abc, set the field error and send nothing.
        if( usermail.length() < 4 )
        {
            inputLayout.setError(getString(R.string.error_usermail_length));
            inputLayout.setErrorEnabled(true);
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);

        final LoadingDialog dialog = builder.create();
        dialog.show();

        // Drops the signed-in credentials from the shared parameters, so the request carries the
        // remaining parameters plus the entered user.
        Map<String, String> requestParams = preferences.getAuthParams();
        requestParams.remove("auth_username");
        requestParams.remove("auth_token");
        requestParams.put("user", usermail);

        new ApiClient(PasswordActivity.this).request(preferences.buildApiUrl("forgot-password"), requestParams, new ApiClient.ResponseCallback()
        {
            @Override
            public void onError( String message )
            {
                dialog.dismiss();
                showError(message);
            }

            @Override
            public void onSuccess( String response )
            {
                dialog.dismiss();
                try
                {
                    JSONObject rootObject = new JSONObject(response);
                    if( rootObject.getBoolean("success") )
                    {
                        CustomToast.makeToast(activity, "Link verifikasi telah dikirim!", Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();

                        // Without a referrer the login screen opens and this one finishes; with
                        // forgot_password the screen goes back; any other referrer only shows the
                        // toast and stays here.
                        if( referrer == null )
                        {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("animation", "right");
                            startActivity(intent);
                            finish();
                        }
                        else if( referrer.equals("forgot_password") )
                        {
                            onBackPressed();
                            finish();
                        }
                    }
                    else
                    {
                        showError(rootObject.getString("message"));
                    }
                }
                catch( JSONException ex )
                {
                    showError(ex.getMessage());
                }
            }
        });
    }

    private void showError( String message )
    {
        ErrorDialog.showError(activity, message, false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_activity);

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

        usernameInput = findViewById(R.id.username);
        // Assumes the edit text sits exactly two levels inside its TextInputLayout; a different
        // nesting makes this cast fail at startup.
        inputLayout = (TextInputLayout) usernameInput.getParent().getParent();

        referrer = getIntent().getStringExtra("referrer");
        // Any non-null referrer hides the footer view.
        if( referrer != null )
        {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                requestPasswordReset();
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Opens registration and finishes this screen, so going back from registration
                // does not return here.
                Intent intent = new Intent(activity, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
