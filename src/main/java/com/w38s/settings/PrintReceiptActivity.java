/*
 * Loads the saved receipt header and footer into two text fields. On the button, it writes the
 * trimmed text back to shared preferences under "print_header" and "print_footer", shows a success
 * toast and closes the screen.
 */
package com.w38s.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.travel.app.util.CustomToast;
import com.w38s.BaseActivity;

import id.traveldata.android.R;

/**
 * Edits the receipt header and footer that the print and share dialogs start from. An empty field
 * removes the saved value, so the receipt falls back to its defaults.
 */
public class PrintReceiptActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_receipt_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final TextInputEditText header = findViewById(R.id.header);
        final TextInputEditText footer = findViewById(R.id.footer);
        // A missing key reads as an empty field, which matches how the save step treats an empty
        // field.
        header.setText(preferences.getPrefs().getString("print_header", ""));
        footer.setText(preferences.getPrefs().getString("print_footer", ""));

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getText can be null on an EditText, so null is read as empty. Trimming makes a
                // field of only spaces count as empty, so that key is removed.
                String headerText = header.getText() == null ? "" : header.getText().toString().trim();
                String footerText = footer.getText() == null ? "" : footer.getText().toString().trim();
                SharedPreferences.Editor editor = preferences.getPrefs().edit();
                // Removing the key instead of storing "" means that any later getString call
                // returns its own default value.
                if (headerText.isEmpty()) {
                    editor.remove("print_header");
                } else {
                    editor.putString("print_header", headerText);
                }
                if (footerText.isEmpty()) {
                    editor.remove("print_footer");
                } else {
                    editor.putString("print_footer", footerText);
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so anything that reads them after finish already sees the new
                // values.
                editor.apply();
                CustomToast.makeToast(activity, getString(R.string.receipt_settings_saved), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
