/*
 * Acts as a redirect for a deposit id. If the id extra is missing (read as 0), it shows an error
 * toast and goes back. Otherwise it finishes itself and asks DataStore to open the deposit's view
 * path, built from that id, with the l2r animation. copyText copies either the deposit amount or
 * the account number, chosen by the clicked view's tag, and confirms with a toast.
 */
package com.w38s;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.w38s.data.DataStore;
import com.w38s.data.Deposit;
import com.travel.app.util.CustomToast;

import id.traveldata.android.R;

public class DepositDetailsActivity extends BaseActivity {
	Menu optionsMenu;
	Deposit depositItem;
	androidx.collection.ArrayMap<String, String> accountData;

	public void copyText(View view) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null && depositItem != null) {
			// Any other tag, or a null accountData, copies nothing.
			if (view.getTag().toString().equals("amount")) {
				ClipData clip = ClipData.newPlainText(getString(R.string.transfer_amount), String.valueOf(depositItem.getAmount()));
				clipboard.setPrimaryClip(clip);
				Toast.makeText(activity, R.string.transfer_amount_copied, Toast.LENGTH_SHORT).show();
			} else if (view.getTag().toString().equals("account_number") && accountData != null) {
				ClipData clip = ClipData.newPlainText(getString(R.string.account_name2), String.valueOf(accountData.get("account")));
				clipboard.setPrimaryClip(clip);
				Toast.makeText(activity, R.string.account_number_copied, Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.optionsMenu = menu;
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getIntExtra("id", 0) == 0) {
			CustomToast.makeToast(activity, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
			onBackPressed();
			return;
		}
		finish();
		DataStore.getInstance(activity).openUrlWithAnimation("akun/deposit/view/" + getIntent().getIntExtra("id", 0), "l2r");
	}
}
