/*
 * Handles the print button: closes the dialog, takes price, header and footer from the form, saves
 * header and footer for next time, and prints on a PrintThread when a socket is connected.
 */
package com.w38s;

import android.view.View;

class PrintClickListener implements View.OnClickListener {
    final DialogShowListener dialogListener;

    PrintClickListener(DialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        // Dismissed by hand because this listener replaces the dialog's own button handling.
        dialogListener.dialog.dismiss();

        // An empty price field falls back to the transaction amount; the result fills {HARGA} in
        // receipt rows.
        if (dialogListener.priceInput.getText() != null && !dialogListener.priceInput.getText().toString().isEmpty()) {
            dialogListener.activity.price = dialogListener.priceInput.getText().toString();
        } else {
            dialogListener.activity.price = dialogListener.activity.transaction.getAmount();
        }

        String savedHeader = "";
        if (dialogListener.headerInput.getText() != null && !dialogListener.headerInput.getText().toString().isEmpty()) {
            // The header is cut to 32 characters, the footer below to 160; blank fields are
            // neither saved nor cleared and reach PrintThread as empty strings.
            savedHeader = dialogListener.headerInput.getText().length() > 32 ? dialogListener.headerInput.getText().toString().substring(0, 32) : dialogListener.headerInput.getText().toString();
            (!savedHeader.isEmpty() ? dialogListener.activity.preferences.getPrefs().edit().putString("print_header", savedHeader) : dialogListener.activity.preferences.getPrefs().edit().remove("print_header")).apply();
        }

        String savedFooter = "";
        if (dialogListener.footerInput.getText() != null && !dialogListener.footerInput.getText().toString().isEmpty()) {
            savedFooter = dialogListener.footerInput.getText().length() > 160 ? dialogListener.footerInput.getText().toString().substring(0, 160) : dialogListener.footerInput.getText().toString();
            (!savedFooter.isEmpty() ? dialogListener.activity.preferences.getPrefs().edit().putString("print_footer", savedFooter) : dialogListener.activity.preferences.getPrefs().edit().remove("print_footer")).apply();
        }

        // With no socket nothing is printed, though the values above are still stored.
        if (dialogListener.activity.socket != null) {
            new PrintThread(this, savedHeader, savedFooter).start();
        }
    }
}
