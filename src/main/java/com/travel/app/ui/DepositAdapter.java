/*
 * Lists deposits with the amount, a reference label, the payment method, a status badge and the
 * date, and opens the deposit detail screen when a row is tapped. Deposits are appended with
 * addDeposit. Each bind first resets the status view to the layout's defaults, then a switch on
 * the raw status string picks the text, colour and background. The Activity is used for resources
 * and for starting the detail screen.
 */
package com.travel.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.DepositDetailsActivity;
import com.w38s.data.Deposit;

import id.traveldata.android.R;

import java.util.ArrayList;

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder>
{
	private final Activity activity;
	private final ArrayList<Deposit> deposits;

	public DepositAdapter(Activity activity)
	{
		this.activity = activity;
		this.deposits = new ArrayList<>();
	}

	public void addDeposit(Deposit deposit)
	{
		deposits.add(deposit);
		// getItemCount already includes the new deposit, so this signals the insert at its index.
		notifyItemInserted(getItemCount() - 1);
	}

	@Override
	public void onBindViewHolder(DepositViewHolder holder, int position)
	{
		final Deposit deposit = deposits.get(position);

		// The amount always gets a "+" prefix.
		holder.amount.setText(String.format("+%s", deposit.getAmount()));
		// The id is appended after a fixed prefix, so id 42 shows "#TD-SAL00042".
		holder.note.setText("#TD-SAL000" + deposit.getId());
		holder.payment.setText(String.format("Deposit %s", deposit.getPayment()));

		String status = deposit.getStatus();

		// These defaults are applied on every bind because holders are recycled. The failure and
		// success cases below replace the text and its colour.
		holder.status.setText(status);
		holder.status.setTextColor(holder.statusColors);
		holder.status.setVisibility(View.VISIBLE);
		holder.icon.setVisibility(View.GONE);

		// Matching is exact and case-sensitive. "Refund", "CL" and "Cancel" all show "Gagal" in
		// the danger colour, and "Berhasil", "Sukses" and "OK" show "Berhasil" in the success
		// colour. Both groups remove the badge background.
		switch(status)
		{
			case "Refund":
			case "CL":
			case "Cancel":
				holder.status.setBackground(null);
				holder.status.setTextColor(activity.getResources().getColor(R.color.danger));
				holder.status.setText("Gagal");
				holder.status.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.GONE);
				holder.icon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_close_black_24dp));
				holder.icon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.danger)));
				holder.icon.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.bg_bordered_danger));
				break;
			case "Berhasil":
			case "Sukses":
			case "OK":
				holder.status.setBackground(null);
				holder.status.setTextColor(activity.getResources().getColor(R.color.success));
				holder.status.setText("Berhasil");
				holder.status.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.GONE);
				holder.icon.setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.success)));
				holder.icon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_check_black_24dp));
				holder.icon.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.bg_bordered_success));
				break;
			// The waiting statuses keep their raw text and only get a badge background.
			case "Menunggu Konfirmasi":
			case "IP":
				holder.status.setBackground(androidx.core.content.ContextCompat.getDrawable(activity,
						R.drawable.bg_status_default2));
				break;
			case "Menunggu Pembayaran":
			case "WP":
				holder.status.setBackground(androidx.core.content.ContextCompat.getDrawable(activity,
						R.drawable.bg_status_info));
				break;
			// Any unlisted status keeps its raw text with the default badge background.
			default:
				holder.status.setBackground(androidx.core.content.ContextCompat.getDrawable(holder.status.getContext(),
						R.drawable.bg_status_default));
				break;
		}

		holder.date.setText(deposit.getDate());

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only the deposit id is passed to the detail screen.
				Intent intent = new Intent(activity, DepositDetailsActivity.class);
				intent.putExtra("id", deposit.getId());

				activity.startActivity(intent);
			}
		});
	}

	@Override
	public DepositViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.deposit_list, parent, false);

		return new DepositViewHolder(view);
	}

	static class DepositViewHolder extends RecyclerView.ViewHolder
	{
		TextView amount, date, payment, note, status;
		ImageView icon;
		// The layout's own status text colours.
		ColorStateList statusColors;

		public DepositViewHolder(View itemView)
		{
			super(itemView);

			amount = itemView.findViewById(R.id.amount);
			payment = itemView.findViewById(R.id.payment);
			note = itemView.findViewById(R.id.note);
			status = itemView.findViewById(R.id.status);
			date = itemView.findViewById(R.id.date);
			icon = itemView.findViewById(R.id.icon);
			// This is read in the constructor, before any bind changes the colour.
			statusColors = status.getTextColors();
		}
	}

	@Override
	public int getItemCount()
	{
		return deposits.size();
	}
}
