/*
 * Reacts to scan broadcasts for the print dialog: it locks the search button and shows progress
 * while scanning, adds each new device to the shared device and name lists, and restores the
 * button and removes itself when the scan ends.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DiscoveryReceiver extends BroadcastReceiver {
    final DiscoveryClickListener clickListener;

    DiscoveryReceiver(DiscoveryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            clickListener.scanButton.setEnabled(false);
            clickListener.dialogListener.activity.progressBar.setVisibility(View.VISIBLE);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Found devices already listed, matched by address, are skipped, so repeated
            // broadcasts for the same printer add one entry.
            if (device != null && !clickListener.dialogListener.activity.containsAddress(clickListener.dialogListener.devices, device.getAddress())) {
                // The field may have been disabled when no paired devices existed.
                clickListener.dialogListener.activity.deviceLayout.setEnabled(true);
                clickListener.dialogListener.devices.add(device);
                // Unnamed devices show their address; adding to both lists here keeps their
                // indices aligned for the item click in showDeviceDialog.
                clickListener.dialogListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
                clickListener.dialogListener.deviceView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, clickListener.dialogListener.deviceNames));
                if (clickListener.dialogListener.deviceNames.size() > 0) {
                    clickListener.dialogListener.deviceView.setDropDownHeight((int) new BigDecimal(String.valueOf(((float) clickListener.dialogListener.dialogView.getHeight()) / 2d)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            clickListener.dialogListener.activity.progressBar.setVisibility(View.GONE);
            clickListener.scanButton.setEnabled(true);
            // Unregistering here ends this receiver's life; each search press registers a new one.
            clickListener.dialogListener.activity.unregisterReceiver(this);
        }
    }
}
