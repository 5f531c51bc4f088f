/*
 * Builds a two-line list of the account's verification settings from the Account passed in the
 * "account" extra, with one row per setting. Each row is a map whose "title" and "value" keys fill
 * text1 and text2 of android's simple_list_item_2 through SimpleAdapter.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.Toolbar;

import com.w38s.BaseActivity;
import com.w38s.data.Account;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the security state of the account that SettingsActivity fetched and passed as "account".
 */
public class SecurityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must be started with this extra, because account is dereferenced below
        // without a null check.
        Account account = (Account) getIntent().getSerializableExtra("account");
        setContentView(R.layout.settings_security_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The order of the addRow calls sets the list positions; the tests read the phone row at
        // position 0 and the email row at position 1.
        Account.AccountVerification verification = account.getVerification();
        List<Map<String, String>> rows = new ArrayList<>();
        addRow(rows, R.string.acc_phone_verified, yesNo(verification.isPhoneVerified()));
        addRow(rows, R.string.acc_email_verified, yesNo(verification.isEmailVerified()));
        addRow(rows, R.string.acc_ktp_verified, yesNo(verification.isKtpVerified()));
        // For OTP login and order verification, an empty string shows "no". Any other value is
        // shown as received, not mapped to "yes".
        addRow(rows, R.string.acc_otp_login, verification.getOtp().isEmpty() ? getString(R.string.no) : verification.getOtp());
        addRow(rows, R.string.acc_login_notify, yesNo(verification.isLoginNotify()));
        addRow(rows, R.string.acc_order_verify, verification.getOrderVerifyPassword().isEmpty()
                ? getString(R.string.no) : verification.getOrderVerifyPassword());
        ((ListView) findViewById(R.id.list)).setAdapter(new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[] {"title", "value"},
                new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private String yesNo(boolean value) {
        return getString(value ? R.string.yes : R.string.no);
    }

    /**
     * The keys must match the from array given to SimpleAdapter, or that row's text views stay
     * empty.
     */
    private void addRow(List<Map<String, String>> rows, int title, String value) {
        Map<String, String> row = new HashMap<>();
        row.put("title", getString(title));
        row.put("value", value);
        rows.add(row);
    }
}
