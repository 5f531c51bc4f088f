/*
 * Runs on the UI thread after a failed print write: it restarts the printer helper and shows the
 * exception message as an error toast.
 */
package com.w38s;

import android.widget.Toast;

import com.travel.app.util.CustomToast;

import java.io.IOException;

class PrintErrorRunnable implements Runnable {
    final PrintThread printThread;
    final IOException exception;

    PrintErrorRunnable(PrintThread printThread, IOException exception) {
        this.printThread = printThread;
        this.exception = exception;
    }

    @Override
    public void run() {
        TransactionDetailsActivity activity = printThread.printClickListener.dialogListener.activity;

        // Disconnect, release, then start again, resetting the printer helper before the next
        // attempt.
        activity.printer.disconnect();
        activity.printer.release();
        activity.printer.start();

        CustomToast.makeToast(activity.activity, exception.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
    }
}
