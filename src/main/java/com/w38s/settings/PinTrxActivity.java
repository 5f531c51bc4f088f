/*
 * Validates a new six-digit transaction PIN and the account password on the form. If both pass, it
 * adds them to the stored auth parameters and hands them to PasswordActivity.send under the
 * "change-pin" action. Nothing is sent while either field fails its check.
 */
package com.w38s.settings;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.BaseActivity;

import id.traveldata.android.R;

import java.util.Map;

/**
 * Sets the account's transaction PIN on the server, confirmed with the account password.
 */
public class PinTrxActivity extends BaseActivity {

    TextInputEditText pinInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_trx_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pinInput = findViewById(R.id.pin);
        passwordInput = findViewById(R.id.password);
        findViewById(R.id.button).setOnClickListener(v -> submit());
    }

    /**
     * Both checks run before the early return, so a form with two bad fields shows both errors on
     * one tap instead of one per tap.
     */
    private void submit() {
        String pin = pinInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean hasError = false;
        // Clearing first keeps an error from an earlier tap from staying on a field that is now
        // valid.
        PasswordActivity.setError(pinInput, null);
        PasswordActivity.setError(passwordInput, null);
        // String.matches must match the whole text, so "12345" and "1234567" fail as well as any
        // text with a non-digit.
        if (!pin.matches("[0-9]{6}")) {
            PasswordActivity.setError(pinInput, getString(R.string.acc_pin_trx_length));
            hasError = true;
        }
        // Lengths 5 through 32 pass, so a 4-character password fails and a 5-character one passes.
        if (password.length() < 5 || password.length() > 32) {
            PasswordActivity.setError(passwordInput, getString(R.string.password_length_helper));
            hasError = true;
        }
        if (hasError)
            return;

        Map<String, String> params = preferences.getAuthParams();
        params.put("pin", pin);
        params.put("password", password);
        PasswordActivity.send(this, "change-pin", params);
    }
}
