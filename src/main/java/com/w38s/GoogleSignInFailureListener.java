/*
 * Runs when the Firebase token lookup started by GoogleSignInCallback fails: it shows the server
 * message as a short toast, saves the requested email to preferences and closes the login screen,
 * without storing any token.
 */
package com.w38s;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class GoogleSignInFailureListener implements OnFailureListener {
    
    final GoogleSignInCallback callback;
    final String message;

    GoogleSignInFailureListener(GoogleSignInCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void onFailure(Exception e) {

        Toast.makeText(callback.loginActivity.activity, this.message, Toast.LENGTH_SHORT).show();
        callback.loginActivity.preferences.setEmail(callback.email);
        callback.loginActivity.finish();
    }

}
