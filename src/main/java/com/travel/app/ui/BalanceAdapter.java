/*
 * Shows a list of balance entries, each as a signed and coloured amount, a credit or debit chip,
 * the running balance, an info line and a date. Callers append entries with addItem, and
 * onBindViewHolder turns each entry's debit and credit strings into the row's sign, colour and
 * chip label. Rows alternate between white and a light tint by position.
 */
package com.travel.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.BalanceEntry;

import id.traveldata.android.R;

import java.util.ArrayList;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder>
{
	private final ArrayList<BalanceEntry> items;

	public BalanceAdapter()
	{
		items = new ArrayList<>();
	}

	/**
	 * Appends one entry and rebinds every row rather than only the new one.
	 */
	public void addItem(BalanceEntry item)
	{
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(BalanceViewHolder holder, int position)
	{
		// The context comes from a bound view, so string and colour resources resolve against the
		// list's own context.
		Context context = holder.amount.getContext();
		String debit = items.get(position).getDebit();
		String credit = items.get(position).getCredit();

		// Even positions are white and odd ones tinted. Both branches set the row and the chip, so
		// a recycled holder never keeps the colour of its last position, and the chip's fill
		// always matches its row.
		if(position % 2 == 0)
		{
			holder.itemView.setBackgroundColor(Color.WHITE);
			holder.chip.setChipBackgroundColor(ColorStateList.valueOf(Color.WHITE));
		}
		else
		{
			holder.itemView.setBackgroundColor(Color.parseColor("#eff6ff"));
			holder.chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#eff6ff")));
		}

		// Amounts are compared as strings, so only an exact "0" counts as zero. Debit "0" and
		// credit "50000" shows "+50000" in the success colour with the credit label. Any other
		// pair, including both "0", takes the debit branch, so "0"/"0" shows "-0".
		if(debit.equals("0") && !credit.equals("0"))
		{
			int color = context.getResources().getColor(R.color.success);
			holder.amount.setText("+" + credit);
			holder.amount.setTextColor(color);
			holder.chip.setText(context.getResources().getString(R.string.credit));
			holder.chip.setTextColor(color);
			holder.chip.setChipStrokeColor(ColorStateList.valueOf(color));
		}
		else
		{
			int color = context.getResources().getColor(R.color.danger);
			holder.amount.setText("-" + debit);
			holder.amount.setTextColor(color);
			holder.chip.setText(context.getResources().getString(R.string.debit));
			holder.chip.setTextColor(color);
			holder.chip.setChipStrokeColor(ColorStateList.valueOf(color));
		}

		// The balance label and value are joined with ": ".
		holder.balance.setText(context.getString(R.string.balance) + ": " + items.get(position).getBalance());
		holder.info.setText(items.get(position).getInfo());
		holder.date.setText(items.get(position).getDate());
	}

	@Override
	public BalanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.balance_list_item, parent, false);
		return new BalanceViewHolder(view);
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	static class BalanceViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView info;
		private final TextView amount;
		private final TextView date;
		private final com.google.android.material.chip.Chip chip;
		private final TextView balance;

		BalanceViewHolder(View itemView)
		{
			super(itemView);

			info = itemView.findViewById(R.id.info);
			amount = itemView.findViewById(R.id.amount);
			date = itemView.findViewById(R.id.date);
			balance = itemView.findViewById(R.id.balance);
			chip = itemView.findViewById(R.id.chip);
		}
	}


}
