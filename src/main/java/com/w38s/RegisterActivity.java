package com.w38s;

import android.os.Bundle;

import c.c.a.b.h.d_2;
import c.c.a.b.h.e_2;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Opens the registration flow and closes itself straight away on every path.
 */
public class RegisterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No enter animation, since this screen finishes at once.
        overridePendingTransition(0, 0);

        // With a stored token, a fresh one is fetched and saved first. Registration opens whether
        // the fetch succeeds or fails.
        if(!preferences.getFcmToken().isEmpty()) {
            FirebaseMessaging.d().e()
                    .f(new e_2<String>() {
                        @Override
                        public void d(String fcmToken) {
                            preferences.setFcmToken(fcmToken);
                            preferences.openRegister("");
                            finish();
                        }
                    })
                    .d(new d_2() {
                        @Override
                        public void c(Exception e) {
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
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
