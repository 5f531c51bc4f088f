/*
 * Runs when the deposit bottom sheet appears. It sets the sheet's peek height to the form's
 * height, so the collapsed sheet is as tall as the form. Only then does it attach
 * DepositSubmitClickListener to the form's button, giving that listener both the activity and this
 * sheet.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.traveldata.android.R;

class DepositSheetShowListener implements DialogInterface.OnShowListener {
	final DepositActivity depositActivity;
	final View view;
	final BottomSheetDialog sheet;

	DepositSheetShowListener(DepositActivity activity, View contentView, BottomSheetDialog bottomSheet) {
		depositActivity = activity;
		view = contentView;
		sheet = bottomSheet;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			BottomSheetBehavior<?> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
			bottomSheetBehavior.setPeekHeight(view.getHeight());
		}
		view.findViewById(R.id.button).setOnClickListener(new DepositSubmitClickListener(this));
	}
}
