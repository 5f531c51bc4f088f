/*
 * Wires up the Bluetooth print dialog once it is on screen. onShow sizes the device drop-down,
 * hands the neutral button to DiscoveryClickListener and the positive button to
 * PrintClickListener, and stores that positive button on the activity, where the printer callbacks
 * enable or disable it. The fields only carry the dialog's widgets and the device lists from
 * showDeviceDialog to those helpers.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class DialogShowListener implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    /**
     * Parallel to devices: entry i names devices entry i, and DiscoveryReceiver appends to both
     * together.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceView;
    final View dialogView;
    final AlertDialog dialog;
    final ArrayList devices;

    final TextInputEditText priceInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    DialogShowListener(TransactionDetailsActivity activity, ArrayList deviceNames, AutoCompleteTextView deviceView, View dialogView, AlertDialog dialog, ArrayList devices, TextInputEditText priceInput, TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceView = deviceView;
        this.dialogView = dialogView;
        this.dialog = dialog;
        this.devices = devices;
        this.priceInput = priceInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // With more than three devices the drop-down is capped at half the dialog height, e.g. 801
        // px gives 400.5, rounded to 400.50, cast to 400.
        if (deviceNames.size() > 3) {
            deviceView.setDropDownHeight((int) new BigDecimal(String.valueOf(((float) dialogView.getHeight()) / 2d)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        final Button scanButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        scanButton.setOnClickListener(new DiscoveryClickListener(this, scanButton));

        activity.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Print stays disabled until onConnected sets a socket.
        if (activity.socket == null) {
            activity.printButton.setEnabled(false);
        }
        activity.printButton.setOnClickListener(new PrintClickListener(this));
    }
}
