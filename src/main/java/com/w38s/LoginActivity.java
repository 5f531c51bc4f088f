/*
 * Runs the sign-in screen: username and password login with an optional one-time-code step, plus
 * Google sign-in. A tap on the login button goes through attemptLogin, which validates the fields
 * and calls login; the server reply either stores the token and opens StartupActivity, or asks for
 * a code, shown in a bottom sheet whose five-digit entry is fed back through the same button as
 * pendingOtp. Google sign-in starts an account picker, signs the Google client out once an account
 * returns and sends its email and ID token to the server, with GoogleSignInCallback handling the
 * reply through this activity's progressDialog, preferences and showError. redirectIfLoggedIn, run
 * in onCreate and onResume, skips the screen when a session is already stored.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    
    /**
     * Built in onCreate with ID-token and email requests; used to start the picker and to sign out
     * afterwards.
     */
    GoogleSignInClient googleSignInClient;
    /**
     * The open code sheet; a login reply without an OTP demand dismisses it.
     */
    BottomSheetDialog otpDialog;
    /**
     * Shared by the password and Google flows and by GoogleSignInCallback; login reuses it while
     * signInWithGoogle replaces it.
     */
    LoadingDialog progressDialog;
    /**
     * Set when a code sheet opens and cleared only by its close button; while set, login reports
     * any failure as a wrong code instead of an error dialog.
     */
    PassCodeView passCodeView;
    private TextInputLayout usernameLayout, passwordLayout;
    private TextInputEditText usernameInput, passwordInput;
    /**
     * A one-shot code that attemptLogin sends in place of the password and clears when the request
     * goes out.
     */
    private String pendingOtp;
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No transition animation when leaving.
        overridePendingTransition(0, 0);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before the layout is set so a stored session can go straight to StartupActivity.
        redirectIfLoggedIn();
        
        setContentView(R.layout.login_activity);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status and navigation bar colours can only be set from Lollipop (API 21) on.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.welcomeEndColor));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.welcomeStartColor));
        }
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
        usernameInput = findViewById(R.id.username);
        // The cast relies on the TextInputLayout being the grandparent of the edit text, with its
        // inner frame in between.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        
        // A remembered username is prefilled and focus moves to the password field.
        if (!preferences.getUsername().isEmpty()) {
            usernameInput.setText(preferences.getUsername());
            passwordInput.requestFocus();
        }
        
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Errors are cleared on any focus change, whether gaining or losing focus.
                usernameLayout.setErrorEnabled(false);
            }
        });
        
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordLayout.setErrorEnabled(false);
            }
        });
        
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        
        findViewById(R.id.pwdButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, PasswordActivity.class));
            }
        });
        
        // When both extras are present the fields are filled and a login is sent right away,
        // without attemptLogin's length checks.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");
            usernameInput.setText(username);
            passwordInput.setText(password);
            login(username, password);
        }
        
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requesting an ID token for this client ID is what makes getIdToken return a value later;
        // requestEmail does the same for getEmail.
        options.requestIdToken(getString(R.string.default_web_client_id));
        options.requestEmail();
        googleSignInClient = GoogleSignIn.getClient(this, options.build());
        
        SignInButton googleSignInButton = findViewById(R.id.googleSignInButton);
        // With "forgot_pin" set the Google button is still shown but cannot be tapped.
        if (getIntent().getBooleanExtra("forgot_pin", false))
            googleSignInButton.setEnabled(false);
        googleSignInButton.setVisibility(View.VISIBLE);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });
    }
    
    private void startGoogleSignIn() {
        
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(signInIntent, 1);
    }
    
    private void attemptLogin() {
        // Hides the keyboard from whichever view has focus before validating.
        final View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        
        // Store values at the time of the login attempt.
        final Editable username = usernameInput.getText();
        final Editable password = passwordInput.getText();
        
        // Both checks run before anything is sent, so both fields can show an error at once; a
        // username must be 4 to 16 characters, so "abc" (3) is rejected and "abcd" passes.
        boolean cancel = false;
        
        // Check for a valid username.
        if (username == null || username.length() < 4 || username.length() > 16) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            cancel = true;
        }
        
        // Check for a valid password unless an OTP code is pending.
        if (pendingOtp == null && (password == null || password.length() < 5 || password.length() > 32)) {
            // Passwords must be 5 to 32 characters; the check is skipped while a code is pending,
            // since the code replaces the password.
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            cancel = true;
        }
        
        if (!cancel) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);
            String accessCode;
            // The pending code is cleared before sending, so the next attempt falls back to the
            // password; if validation failed it stays set for the next try.
            if (pendingOtp != null) {
                accessCode = pendingOtp;
                pendingOtp = null;
            } else accessCode = Objects.requireNonNull(password).toString();
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            login(username.toString(), accessCode);
        }
    }
    
    private void redirectIfLoggedIn() {
        // All three values must be non-empty; removing "web_last_reg" makes the redirect happen
        // once for each stored value.
        if (!preferences.getUsername().isEmpty()
                && !preferences.getToken().isEmpty()
                && !preferences.getPrefs().getString("web_last_reg", "").isEmpty()) {
            
            preferences.getPrefs()
                    .edit()
                    .remove("web_last_reg")
                    .apply();
            
            // Finishing before starting StartupActivity keeps this screen out of the back stack.
            finish();
            startActivity(new Intent(activity, StartupActivity.class));
        }
    }
    
    public void signInWithGoogle(final String email, String token) {
        // A new progress dialog replaces any earlier one; GoogleSignInCallback dismisses it when
        // the reply arrives.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
        
        // The stored auth parameters are sent along with the Google email and ID token.
        Map<String, String> params = preferences.getAuthParams();
        params.put("token", token);
        params.put("email", email);
        new ApiClient(this).request(preferences.buildApiUrl("sign-with-google"), params, new GoogleSignInCallback(this, email));
    }
    
    /**
     * Shared with GoogleSignInCallback so both flows report errors the same way.
     */
    final void showError(String message) {
        
        ErrorDialog.showError(activity, message, false);
    }
    
    private void login(final String username, String password) {
        
        // Reused across attempts so a code sent from the sheet uses the same dialog, and shown
        // only if not already visible.
        if (progressDialog == null) {
            
            LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.create();
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
        
        Map<String, String> params = preferences.getAuthParams();
        // The login request carries no stored credentials, so the auth keys from getAuthParams() are
        // removed.
        params.remove("auth_username");
        params.remove("auth_token");
        
        params.put("username", username);
        params.put("password", password);
        // Location fields are always sent empty.
        params.put("latitude", "");
        params.put("longitude", "");
        new ApiClient(this).request(preferences.buildApiUrl("login"), params, new ApiClient.ResponseCallback() {
            
            @Override
            public void onError(String message) {
                
                progressDialog.dismiss();
                showError(message);
            }
            
            @Override
            public void onSuccess(String response) {
                
                progressDialog.dismiss();
                try {
                    
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        
                        // The username is saved on every successful reply, even one that still
                        // needs a code.
                        preferences.setUsername(username);
                        JSONObject results = json.getJSONObject("results");
                        String otpSource = results.getString("otp");
                        String otpValue = results.has("otp_value") ? results.getString("otp_value") : null;
                        // An empty "otp" means login is complete: the token is stored, any open
                        // code sheet closed, and the app moves to StartupActivity.
                        if (otpSource.isEmpty()) {
                            preferences.setToken(results.getString("token"));
                            preferences.setOtpValue("");
                            if (otpDialog != null && otpDialog.isShowing())
                                otpDialog.dismiss();
                            startActivity(new Intent(activity, StartupActivity.class));
                            finish();
                        } else {
                            // A non-empty "otp" asks for a code: the first time a sheet opens, and
                            // while passCodeView is set a repeated demand means the entered code
                            // was wrong.
                            if (passCodeView == null)
                                showOtpDialog(otpSource, otpValue);
                            else {
                                CustomToast.makeToast(activity, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        }
                    } else {
                        
                        String errorMessage = json.getString("message");
                        // A failure message containing "OTP" opens the code sheet with the generic
                        // message; once passCodeView is set, every failure, this one or any other,
                        // is shown as a wrong code.
                        if (errorMessage.contains("OTP")) {
                            
                            if (passCodeView == null)
                                showOtpDialog(null, null);
                            else {
                                CustomToast.makeToast(activity, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        } else {
                            
                            if (passCodeView == null)
                                showError(errorMessage);
                            else {
                                CustomToast.makeToast(activity, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        }
                        
                    }
                } catch (JSONException e) {
                    
                    // A reply missing "success", "results", "otp" or "token" also ends here.
                    showError(e.getMessage());
                }
                
            }
        });
    }
    
    private void showOtpDialog(String otpSource, String otpValue) {
        
        String message;
        // Example: otpSource "email" with no otpValue uses otp_message_3 with "{SOURCE}" replaced
        // by "email"; a present otpValue takes priority and fills otp_message_2 instead.
        if (otpSource == null)
            message = getString(R.string.otp_message_1);
        else if (otpValue != null)
            message = getString(R.string.otp_message_2).replace("{SOURCE}", otpValue);
        else
            message = getString(R.string.otp_message_3).replace("{SOURCE}", otpSource);
        
        otpDialog = new BottomSheetDialog(activity);
        // Not cancelable, so only the close button or a completed login dismisses it.
        otpDialog.setCancelable(false);
        final View dialogView = View.inflate(activity, R.layout.otp_dialog, null);
        TextView messageView = dialogView.findViewById(R.id.message);
        messageView.setText(message);
        passCodeView = dialogView.findViewById(R.id.pass_code_view);
        
        passCodeView.setTypeFace(getRegularTypeface());
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // A complete 5-digit code resubmits the login with it
                if (text.length() == 5) {
                    
                    // progressDialog exists here because login created it before any sheet could
                    // open; checking isShowing keeps a second code from being sent while a request
                    // is in flight.
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        pendingOtp = text;
                        // Clicking the button routes the code through attemptLogin, so the
                        // username field must still pass its check.
                        findViewById(R.id.button).performClick();
                    }
                }
            }
        });
        
        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing passCodeView makes later failures show ordinary errors and a later code
                // demand open a fresh sheet.
                passCodeView.removeOnTextChangeListener();
                passCodeView = null;
                otpDialog.dismiss();
            }
        });
        
        otpDialog.setContentView(dialogView);
        otpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // A peek height equal to the content height shows the whole sheet rather than
                    // a partly collapsed one.
                    BottomSheetBehavior.from(bottomSheet)
                            .setPeekHeight(dialogView.getHeight());
                }
            }
        });
        otpDialog.show();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // getResult throws ApiException when sign-in failed or was cancelled, which shows
                // the same failure message as a null account.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    final String email = account.getEmail();
                    final String token = account.getIdToken();
                    // Signing the client out clears the cached Google account so the next tap
                    // shows the picker again; the server call runs when sign-out completes,
                    // whether or not it succeeded.
                    googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            
                            signInWithGoogle(email, token);
                        }
                    });
                } else
                    showError("Otorisasi Gagal!");
                
            } catch (ApiException e) {
                showError("Otorisasi Gagal!");
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        MenuItem registerItem = menu.findItem(R.id.register);
        // A custom action view does not trigger onOptionsItemSelected, so the click is handled on
        // the view itself.
        registerItem.setActionView(R.layout.login_menu);
        registerItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, RegisterActivity.class));
            }
        });
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Checks again whenever the screen returns to the foreground, as the stored values may
        // have changed while another activity was in front.
        redirectIfLoggedIn();
    }
}
