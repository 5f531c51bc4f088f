/*
 * Wraps the default Bluetooth adapter for a receipt printer. start reports through the listener
 * whether Bluetooth is missing, off or ready, and getPairedDevices lists bonded devices. connect
 * opens an RFCOMM socket on a background thread, keeps it for disconnect once it succeeds, and
 * release stops any running discovery. The listener must be set before start or connect, since
 * both call it directly.
 */
package com.travel.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A serial (SPP) Bluetooth connection to an ESC/POS receipt printer. onConnecting is called on the
 * caller's thread; onConnected and onConnectFailed come from the connecting thread.
 */
public class BluetoothPrinter {

    /**
     * The service UUID passed when the RFCOMM socket is created; the printer must offer this
     * service for connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface PrinterListener {
        void onConnectFailed(BluetoothDevice device, IOException e);

        void onAdapterReady(BluetoothAdapter adapter);

        void onRequestEnable();

        void onBluetoothUnsupported();

        void onConnecting();

        void onConnected(BluetoothSocket socket);
    }

    /** ESC/POS command bytes for the receipt layout. */
    public static class PrinterCommands {
        public static final byte[] RESET = {0x1B, 0x40};
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        public static final byte[] HEADER_STYLE = {0x1B, 0x21, 0x30};
        public static final byte[] TITLE_STYLE = {0x1B, 0x21, 0x08};
        public static final byte[] NORMAL_STYLE = {0x1B, 0x21, 0x00};
        public static final byte[] NOTE_STYLE = {0x1B, 0x21, 0x01};
        public static final byte[] VALUE_STYLE = {0x1B, 0x45, 0x01};
        public static final byte[] VALUE_STYLE_END = {0x1B, 0x45, 0x00};
    }

    /**
     * Null on devices without Bluetooth; start reports this case, and getPairedDevices expects an
     * adapter to be present.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PrinterListener listener;
    /**
     * Written by the connect thread and read by disconnect on the caller's thread.
     */
    private BluetoothSocket socket;

    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void start() {
        // Exactly one callback fires per call, checked in this order: no adapter, adapter off,
        // adapter ready.
        if (adapter == null) {
            listener.onBluetoothUnsupported();
        } else if (!adapter.isEnabled()) {
            listener.onRequestEnable();
        } else {
            listener.onAdapterReady(adapter);
        }
    }

    public ArrayList<BluetoothDevice> getPairedDevices() {
        // Copies the bonded set into a new list, so callers can index or change it without
        // touching the adapter's set.
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public void connect(final BluetoothDevice device) {
        listener.onConnecting();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // connect blocks until the link is up or fails, which is why this runs on its
                    // own thread.
                    s.connect();
                    // The socket is stored only after connect succeeds, so a failed attempt leaves
                    // any earlier socket in place.
                    socket = s;
                    listener.onConnected(s);
                } catch (IOException e) {
                    listener.onConnectFailed(device, e);
                }
            }
        }).start();
    }

    public void disconnect() {
        if (socket != null) {
            try {
                // Close errors are ignored and the field is cleared either way, so a second
                // disconnect call does nothing.
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public void release() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }
}
