/*
 * Builds and shows a Material alert dialog from the error layout, with a fixed error title, the
 * given message and the footer hidden. Both public helpers lead into buildErrorDialog. showError
 * gives a single close button and no listener. showErrorWithButtons gives two labelled buttons
 * wired to a listener and never finishes the activity.
 */
package com.travel.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.appcompat.app.AlertDialog;

import id.traveldata.android.R;

/**
 * Error messages in the app's error layout. With forceClose, closing the dialog also finishes the
 * activity that showed it.
 */
public class ErrorDialog {

    /**
     * Receives the button clicks of dialogs built by showErrorWithButtons; the dialog closes after
     * either callback runs.
     */
    public interface ErrorDialogListener {
        void onPrimaryClick();

        void onSecondaryClick();
    }

    public static void showError(Context context, String message, boolean forceClose) {
        // There is no listener, so the dialog stays cancelable and back or an outside tap also
        // closes it; with forceClose, any of these finishes the activity.
        buildErrorDialog(context, message, forceClose, context.getString(R.string.close), null, null);
    }

    /**
     * The secondary button is the dialog's negative button, the primary one its positive button.
     */
    public static void showErrorWithButtons(Context context, String message, String secondaryLabel, String primaryLabel, ErrorDialogListener listener) {
        buildErrorDialog(context, message, false, secondaryLabel, primaryLabel, listener);
    }

    public static void buildErrorDialog(final Context context, String message, final boolean forceClose, String secondaryLabel, Object primaryLabel, final ErrorDialogListener listener) {
        View view = View.inflate(context, R.layout.dialog_error, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.error);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        view.findViewById(R.id.footer).setVisibility(View.GONE);
        // The dialog is cancelable only when no listener is given, so a dialog with callbacks can
        // be left only through its buttons.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context).setView(view).setCancelable(listener == null);
        if (secondaryLabel != null) {
            builder.setNegativeButton(secondaryLabel, (dialog, which) -> {
                if (listener != null) {
                    listener.onSecondaryClick();
                }
            });
        }
        if (primaryLabel != null) {
            builder.setPositiveButton(primaryLabel.toString(), (dialog, which) -> listener.onPrimaryClick());
        }
        AlertDialog dialog = builder.create();
        // The dismiss listener runs however the dialog closes, by a button or by cancelling, so
        // forceClose finishes the activity in every case; a context that is not an Activity is
        // left alone.
        dialog.setOnDismissListener(d -> {
            if (forceClose && context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
        dialog.show();
    }
}
