/*
 * Lets the user save a 4 to 6 digit PIN after typing it twice, or clear a saved one, writing
 * either through preferences and then closing the screen. The clear button is shown only when a
 * PIN is already stored, and clearing stores an empty string.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.travel.app.util.CustomToast;
import com.w38s.BaseActivity;

import id.traveldata.android.R;

/**
 * Sets or clears the app PIN that StartupActivity asks for. It is kept on the device only.
 */
public class PinAppActivity extends BaseActivity {

    TextInputEditText pinInput, confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_app_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pinInput = findViewById(R.id.pin);
        confirmInput = findViewById(R.id.confirm_pin);
        findViewById(R.id.button).setOnClickListener(v -> save());

        View clearButton = findViewById(R.id.button2);
        // An empty stored PIN means none is set, so the clear button is hidden in that case.
        clearButton.setVisibility(preferences.getPinApp().isEmpty() ? View.GONE : View.VISIBLE);
        clearButton.setOnClickListener(v -> {
            preferences.setPinApp("");
            CustomToast.makeToast(activity, getString(R.string.acc_pin_app_cleared),
                    Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
            finish();
        });
    }

    private void save() {
        String pin = pinInput.getText().toString();
        PasswordActivity.setError(pinInput, null);
        PasswordActivity.setError(confirmInput, null);
        // String.matches must match the whole string, so "1234" and "123456" pass while "123",
        // "1234567" and "12a4" fail.
        if (!pin.matches("[0-9]{4,6}")) {
            PasswordActivity.setError(pinInput, getString(R.string.acc_pin_app_length));
            return;
        }
        // The confirmation is compared only after the format check passes, so at most one error
        // shows at a time.
        if (!pin.equals(confirmInput.getText().toString())) {
            PasswordActivity.setError(confirmInput, getString(R.string.acc_pin_mismatch));
            return;
        }
        preferences.setPinApp(pin);
        CustomToast.makeToast(activity, getString(R.string.acc_pin_app_saved),
                Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
        finish();
    }
}
