/*
 * Lets the user transfer balance to another username. The amount field is formatted with thousands
 * separators as it is typed, a button validates the form, and sendBalance posts it to the
 * send-balance endpoint. The button is enabled only while username, amount and password are
 * non-empty, and validation then checks minimum lengths. On success a toast appears and the screen
 * moves to BalanceActivity; errors appear in an ErrorDialog. The "slide" extra chooses the enter
 * and back animations.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBalanceActivity extends BaseActivity {
    TextView balanceView;
    EditText amountInput;
    LoadingDialog loadingDialog;

    /**
     * Reformats the amount after each edit using the Indonesian locale, whose grouping separator
     * is a dot: typing 1234567 shows 1.234.567.
     */
    private TextWatcher thousandsWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches while it rewrites the text, because setText would otherwise
                // call afterTextChanged again without end; it reattaches at the end.
                amountInput.removeTextChangedListener(this);

                try {
                    String originalString = s.toString().replaceAll("[^\\d]","");

                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    // An empty field, or a number too large for a long, makes parseLong throw; the
                    // exception is caught and the text is left as typed.
                    String formattedString = formatter.format(Long.parseLong(originalString));

                    amountInput.setText(formattedString);
                    // The cursor moves to the end because the inserted separators change the text
                    // length.
                    if(amountInput.getText() != null)
                        amountInput.setSelection(amountInput.getText().length());

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                amountInput.addTextChangedListener(this);
            }
        };
    }

    private void sendBalance(String to, String amount, String message, String password) {
        // The loading dialog is created once and reused across sends; it cannot be cancelled, so
        // it stays until a callback dismisses it.
        if(loadingDialog == null) {
            LoadingDialog.Builder dialogBuilder = new LoadingDialog.Builder(activity);
            dialogBuilder.setMessage(getString(R.string.processing));
            dialogBuilder.setCancelable(false);
            loadingDialog = dialogBuilder.create();
        }
        if(!loadingDialog.isShowing()) loadingDialog.show();
        Map<String, String> requests = preferences.getAuthParams();
        requests.put("receiver", to);
        requests.put("amount", amount);
        requests.put("note", message);
        requests.put("user_password", password);
        // Location is sent as empty strings.
        requests.put("latitude", "");
        requests.put("longitude", "");
        requests.put("submit", "send");
        new ApiClient(this).request(preferences.buildApiUrl("send-balance"), requests, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Both callbacks dismiss the dialog first, so it closes on every outcome.
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getBoolean("success")) {
                        CustomToast.makeToast(activity, jsonObject.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();

                        // A successful transfer opens the balance screen and finishes this one.
                        startActivity(new Intent(activity, BalanceActivity.class));
                        finish();
                    } else {
                        ErrorDialog.showError(activity, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the right-slide pair to reverse the left-slide entry set in onCreate, or no
        // animation when the screen was opened without sliding.
        if(getIntent().getBooleanExtra("slide", false)){
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }else{
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().getBooleanExtra("slide", false)){
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }else{
            overridePendingTransition(0, 0);
        }
        setContentView(R.layout.send_balance_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        balanceView = findViewById(R.id.balance);
        // The balance text comes from the stored balance_str preference, with the dot3 string as
        // the fallback.
        balanceView.setText(preferences.getPrefs().getString("balance_str", getString(R.string.dot3)));


        findViewById(R.id.topup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Top-up replaces this screen with the deposit screen.
                startActivity(new Intent(activity, DepositActivity.class));
                finish();
            }
        });

        TextInputEditText user = findViewById(R.id.user);
        amountInput = findViewById(R.id.amount);
        amountInput.requestFocus();
        amountInput.setSelection(0);
        // The amount field carries this formatter and also the form watcher below, so both run on
        // each change.
        amountInput.addTextChangedListener(thousandsWatcher());
        TextInputEditText password = findViewById(R.id.password);
        TextInputEditText message = findViewById(R.id.message);

        MaterialButton button = findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isFormInvalid = false;
                // Each field is checked separately, so every failing field shows its error at the
                // same time; the error is set on the TextInputLayout two parents above the input.
                if (user.getText() == null || user.getText().length() < 4) {
                    ((TextInputLayout) (user.getParent().getParent())).setError(getString(R.string.error_username_length));
                    isFormInvalid = true;
                }
                // The length check runs on the formatted text, so 100 passes and 1.000 counts as
                // five characters.
                if (amountInput.getText() == null || amountInput.getText().length() < 3) {
                    ((TextInputLayout) (amountInput.getParent().getParent())).setError(getString(R.string.error_transfer_amount));
                    isFormInvalid = true;
                }
                if (password.getText() == null || password.getText().length() < 6) {
                    ((TextInputLayout) (password.getParent().getParent())).setError(getString(R.string.password_length_helper));
                    isFormInvalid = true;
                }
                // Separators are stripped before sending, so 1.500.000 becomes 1500000; the note
                // is optional and is sent as an empty string when absent.
                String amount = amountInput.getText().toString().replaceAll("[^\\d]","");
                if (!isFormInvalid) sendBalance(user.getText().toString(), amount, message.getText() != null ? message.getText().toString() : "", password.getText().toString());
            }
        });

        // Enables the button only while username, amount and password all contain text; the note
        // is not required.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isFormFilled = user.getText() != null && user.getText().length() != 0;
                if (amountInput.getText() == null || amountInput.getText().length() == 0)
                    isFormFilled = false;
                if (password.getText() == null || password.getText().length() == 0)
                    isFormFilled = false;

                button.setEnabled(isFormFilled);
            }
        };
        user.addTextChangedListener(textWatcher);
        amountInput.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home action is always shown in the toolbar and behaves like Back, including its exit
        // animation.
        MenuItem homeItem = menu.add(R.string.home).setIcon(R.drawable.ic_home_white_24dp);
        homeItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        homeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onBackPressed();
                return true;
            }
        });
        return true;
    }
}
