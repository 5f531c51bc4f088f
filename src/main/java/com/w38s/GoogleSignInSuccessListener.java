/*
 * Runs when the Firebase token lookup started by GoogleSignInCallback succeeds: it stores the
 * returned device token, then, like the failure path, shows the server message, saves the
 * requested email and closes the login screen.
 */
package com.w38s;

import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;

class GoogleSignInSuccessListener implements OnSuccessListener<String> {
    

    final GoogleSignInCallback callback;
    final String message;

    GoogleSignInSuccessListener(GoogleSignInCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void onSuccess(String token) {
        callback.loginActivity.preferences.setFcmToken(token);
        Toast.makeText(callback.loginActivity.activity, this.message, Toast.LENGTH_SHORT).show();
        callback.loginActivity.preferences.setEmail(callback.email);
        callback.loginActivity.finish();
    }
}
