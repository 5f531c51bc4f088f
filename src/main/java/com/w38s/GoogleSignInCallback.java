/*
 * Handles the server reply to the Google sign-in request that LoginActivity.signInWithGoogle
 * sends, working directly on that activity's progress dialog, preferences and error display. A
 * successful reply either opens registration, when the account has no username yet, or stores the
 * session and moves on to the startup screen. A failed reply whose message contains "belum
 * terdaftar" asks Firebase Messaging for a device token and passes the outcome to the success and
 * failure listeners, which read this object's activity and email fields. Any other failure, or
 * malformed JSON, is shown as an error.
 */
package com.w38s;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.travel.app.util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

class GoogleSignInCallback implements ApiClient.ResponseCallback {
    

    final LoginActivity loginActivity;
    /**
     * The address the request was sent with; the Firebase listeners store this one, not any
     * address from the reply.
     */
    final String email;

    GoogleSignInCallback(LoginActivity loginActivity, String email) {
        this.loginActivity = loginActivity;
        this.email = email;
    }

    @Override
    public void onError(String message) {
        // The dialog was created by signInWithGoogle before the request went out, so it is set by
        // the time either callback runs.
        loginActivity.progressDialog.dismiss();
        loginActivity.showError(message);
    }

    @Override
    public void onSuccess(String response) {

        loginActivity.progressDialog.dismiss();
        try {

            JSONObject json = new JSONObject(response);
            boolean success = json.getBoolean("success");
            if (success) {
                JSONObject result = json.getJSONObject("results");
                // An empty username means the account has no profile yet; LoginActivity stays open
                // underneath RegisterActivity in this branch.
                if (result.getString("username").isEmpty()) {
                    Intent intent = new Intent(loginActivity, RegisterActivity.class);
                    intent.putExtra("email", result.getString("email"));
                    intent.putExtra("token", result.getString("token"));
                    loginActivity.startActivity(intent);
                } else {
                    loginActivity.preferences.setUsername(result.getString("username"));
                    loginActivity.preferences.setToken(result.getString("token"));
                    // Clears any earlier OTP value and the cached "qrcode_url" entry so the new
                    // session starts without them.
                    loginActivity.preferences.setOtpValue("");
                    loginActivity.preferences.getPrefs().edit().remove("qrcode_url").apply();
                    loginActivity.finish();
                    loginActivity.startActivity(new Intent(loginActivity.activity, StartupActivity.class));
                }
            } else {
                final String message = json.getString("message");
                if (message.contains("belum terdaftar")) {
                    // The token lookup is asynchronous; either listener shows this server message,
                    // saves the email and finishes LoginActivity.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(new GoogleSignInSuccessListener(this, message))
                            .addOnFailureListener(new GoogleSignInFailureListener(this, message));
                } else {
                    loginActivity.showError(message);
                }
            }
        } catch (JSONException e) {
            // Also reached when a key such as "results" or "token" is missing, since the JSON
            // getters throw.
            loginActivity.showError(e.getMessage());
        }
    }
}
