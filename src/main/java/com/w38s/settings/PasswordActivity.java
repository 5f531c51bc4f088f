/*
 * Reads the old, new and confirmed passwords, checks them on the device, then posts the old and
 * new ones with the auth params to the change-password path. submit clears every field error
 * first, marks all failing fields in one pass and sends only when none failed. send and setError
 * are static and package-visible, so another settings screen can reuse the same error display,
 * loading dialog and result handling.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.BaseActivity;
import com.w38s.data.DataStore;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account password: the server checks the old one before storing the new one.
 */
public class PasswordActivity extends BaseActivity {

    /**
     * Assigned in onCreate after setContentView, so submit can only run once the layout is built.
     */
    TextInputEditText oldInput, newInput, confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_password_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        oldInput = findViewById(R.id.old_password);
        newInput = findViewById(R.id.new_password);
        confirmInput = findViewById(R.id.confirm_password);
        findViewById(R.id.button).setOnClickListener(v -> submit());
    }

    /**
     * Relies on each edit text's grandparent being a TextInputLayout; a different nesting makes
     * the cast throw ClassCastException. Passing null clears the message.
     */
    static void setError(TextInputEditText input, String error) {
        ((TextInputLayout) input.getParent().getParent()).setError(error);
    }

    private void submit() {
        String oldPassword = oldInput.getText().toString();
        String newPassword = newInput.getText().toString();
        boolean hasError = false;
        // Clearing all three errors first keeps an old message from staying on a field that is now
        // valid.
        setError(oldInput, null);
        setError(newInput, null);
        setError(confirmInput, null);
        // Lengths from 5 to 32 pass: a 4-character password fails here and a 32-character one
        // passes.
        if (oldPassword.length() < 5 || oldPassword.length() > 32) {
            setError(oldInput, getString(R.string.password_length_helper));
            hasError = true;
        }
        if (newPassword.length() < 5 || newPassword.length() > 32) {
            setError(newInput, getString(R.string.password_length_helper));
            hasError = true;
        } else if (!newPassword.equals(confirmInput.getText().toString())) {
            setError(confirmInput, getString(R.string.acc_password_mismatch));
            hasError = true;
        }
        // Returning only after every check has run lets all failing fields show their errors at
        // once rather than one at a time.
        if (hasError)
            return;

        // The map from getAuthParams gets the two passwords added and then goes out as the request
        // parameters.
        Map<String, String> params = preferences.getAuthParams();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        send(this, "change-password", params);
    }

    /**
     * Posts one settings request; success shows the server's message and closes the screen,
     * a refusal or a transport error shows the error dialog.
     */
    static void send(final BaseActivity activity, String path, Map<String, String> params) {
        // A non-cancelable dialog cannot be dismissed by the back key while the request runs; both
        // callbacks dismiss it before anything else.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog loading = builder.create();
        loading.show();

        new ApiClient(activity).request(DataStore.getInstance(activity).buildApiUrl(path), params, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String error) {
                loading.dismiss();
                ErrorDialog.showError(activity, error, false);
            }

            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject response = new JSONObject(body);
                    // getBoolean and getString throw JSONException when the key is missing or has
                    // the wrong type, and that lands in the catch below, which shows the parser's
                    // message.
                    if (response.getBoolean("success")) {
                        CustomToast.makeToast(activity, response.getString("message"),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        // finish runs only on success, so a refused request leaves the form open
                        // for another try.
                        activity.finish();
                    } else {
                        ErrorDialog.showError(activity, response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }
        });
    }
}
