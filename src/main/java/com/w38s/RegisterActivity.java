/*
 * Passes straight through to the registration screen with no transition animation, sometimes
 * refreshing the stored Firebase messaging token first.
 */
package com.w38s;

import android.os.Bundle;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.messaging.FirebaseMessaging;

public class RegisterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        // A new token is fetched only when one is already stored. Whether the fetch succeeds or
        // fails, registration opens and this activity finishes, so it never stays on screen.
        if(!preferences.getFcmToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String fcmToken) {
                            preferences.setFcmToken(fcmToken);
                            preferences.openRegister("");
                            finish();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            preferences.openRegister("");
                            finish();
                        }
                    });
        } else {
            preferences.openRegister("");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back closes with a fade, unlike the entry, which has no animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
