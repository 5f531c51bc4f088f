/*
 * Handles the close button of a bottom sheet: a cancelable sheet is dismissed, while a
 * non-cancelable one, which back and outside taps cannot close, instead hands the bridge's
 * activity to ExitActivity.exitApp.
 */
package com.travel.app.util;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.ExitActivity;

class CloseButtonListener implements View.OnClickListener
{
    final BottomSheetShowListener showListener;
    final BottomSheetDialog dialog;

    CloseButtonListener (BottomSheetShowListener showListener, BottomSheetDialog dialog) {
        this.showListener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick (View v) {
        if (showListener.task.cancelable) {
            dialog.dismiss();
        } else {
            ExitActivity.exitApp(showListener.task.bridge.activity);
        }
    }
}
