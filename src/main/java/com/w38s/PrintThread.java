/*
 * Sends one receipt to the connected printer off the UI thread: a blank line, the receipt from
 * writePrintReceipt, the optional footer, a dashed end mark and a reset. Any IOException is handed
 * to PrintErrorRunnable on the UI thread.
 */
package com.w38s;

import com.travel.app.util.BluetoothPrinter.PrinterCommands;

import java.io.IOException;
import java.io.OutputStream;

class PrintThread extends Thread {
    final PrintClickListener printClickListener;
    final String header;
    final String footer;

    PrintThread(PrintClickListener printClickListener, String header, String footer) {
        this.printClickListener = printClickListener;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void run() {
        try {
            TransactionDetailsActivity activity = printClickListener.dialogListener.activity;

            // Reads the activity's socket at run time; PrintClickListener only starts this thread
            // when it is non-null.
            OutputStream outputStream = activity.socket.getOutputStream();
            outputStream.write("\n".getBytes());

            activity.writePrintReceipt(outputStream, header);

            outputStream.write("\n\n".getBytes());
            outputStream.write(PrinterCommands.ALIGN_CENTER);

            // An empty footer writes nothing, not even its spacing lines.
            if (!footer.isEmpty()) {
                outputStream.write(PrinterCommands.NOTE_STYLE);
                outputStream.write(footer.getBytes());
                outputStream.write(PrinterCommands.NORMAL_STYLE);
                outputStream.write("\n\n".getBytes());
            }

            outputStream.write(PrinterCommands.ALIGN_CENTER);
            outputStream.write("-----".getBytes());
            outputStream.write("\n\n".getBytes());

            // A reset closes the job, just as writePrintReceipt's output opens with one.
            outputStream.write(PrinterCommands.RESET);
        } catch (IOException e) {
            printClickListener.dialogListener.activity.runOnUiThread(new PrintErrorRunnable(this, e));
        }
    }
}
