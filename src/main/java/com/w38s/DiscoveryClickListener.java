/*
 * Starts a Bluetooth scan when the print dialog's search button is pressed, with a
 * DiscoveryReceiver reporting started, found and finished events back to the dialog.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoveryClickListener implements View.OnClickListener {
    final DialogShowListener dialogListener;
    final Button scanButton;

    DiscoveryClickListener(DialogShowListener dialogListener, Button scanButton) {
        this.dialogListener = dialogListener;
        this.scanButton = scanButton;
    }

    @Override
    public void onClick(View v) {
        BroadcastReceiver receiver = new DiscoveryReceiver(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the scan starts, so the started broadcast that disables the button is
        // not missed.
        dialogListener.activity.registerReceiver(receiver, filter);

        // A scan already running is cancelled so the new one starts fresh.
        if (dialogListener.activity.printer.getAdapter().isDiscovering()) {
            dialogListener.activity.printer.getAdapter().cancelDiscovery();
        }

        dialogListener.activity.printer.getAdapter().startDiscovery();
    }
}
