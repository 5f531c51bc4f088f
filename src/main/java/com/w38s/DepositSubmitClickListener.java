/*
 * Forwards a tap on the sheet's submit button to DepositActivity.submitDeposit, passing the sheet
 * so that a successful deposit can close it.
 */
package com.w38s;

import android.view.View;

class DepositSubmitClickListener implements View.OnClickListener {
	final DepositSheetShowListener sheetListener;

	DepositSubmitClickListener(DepositSheetShowListener listener) {
		sheetListener = listener;
	}

	@Override
	public void onClick(View v) {
		sheetListener.depositActivity.submitDeposit(sheetListener.sheet);
	}
}
