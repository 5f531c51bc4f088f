package com.travel.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import androidx.appcompat.app.AlertDialog;

import id.traveldata.android.R;

/**
 * Error messages in the app's error layout. With forceClose, closing the dialog also finishes the
 * activity that showed it.
 */
public class ErrorDialog {

    public interface ErrorDialogListener {
        void onPrimaryClick();

        void onSecondaryClick();
    }

    public static void showError(Context context, String message, boolean forceClose) {
        buildErrorDialog(context, message, forceClose, context.getString(R.string.close), null, null);
    }

    /**
     * The secondary button is the dialog's own negative button, the primary one the layout's button.
     */
    public static void showErrorWithButtons(Context context, String message, String secondaryLabel, String primaryLabel, ErrorDialogListener listener) {
        buildErrorDialog(context, message, false, primaryLabel, secondaryLabel, listener);
    }

    public static void buildErrorDialog(final Context context, String message, final boolean forceClose, String buttonLabel, Object secondaryLabel, final ErrorDialogListener listener) {
        View view = View.inflate(context, R.layout.dialog_error, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.error);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        MaterialButton button = view.findViewById(R.id.button);
        button.setText(buttonLabel);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context).setView(view).setCancelable(listener == null);
        if (secondaryLabel != null) {
            builder.setNegativeButton(secondaryLabel.toString(), (dialog, which) -> listener.onSecondaryClick());
        }
        final AlertDialog dialog = builder.create();
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onPrimaryClick();
            }
        });
        dialog.setOnDismissListener(d -> {
            if (forceClose && context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
        dialog.show();
    }
}
