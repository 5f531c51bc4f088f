/*
 * Finishes a bottom sheet once its dialog is on screen: it sets the sheet's peek height to the
 * inflated content's height and wires the close button to a CloseButtonListener, which reads the
 * owning task's cancelable flag.
 */
package com.travel.app.util;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.traveldata.android.R;

class BottomSheetShowListener implements DialogInterface.OnShowListener
{
    final BottomSheetTask task;
    final View view;
    final ImageButton closeButton;

    BottomSheetShowListener (BottomSheetTask task, View view, ImageButton closeButton) {
        this.task = task;
        this.view = view;
        this.closeButton = closeButton;
    }

    @Override
    public void onShow (DialogInterface dialog) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
        // Looks up the material library's sheet container inside the dialog; if it is absent, the
        // peek height keeps its default and only the close button is wired.
        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
        closeButton.setOnClickListener(new CloseButtonListener(this, sheetDialog));
    }
}
