/*
 * Shows a horizontal row of chips, each with a label and an icon whose drawable resource id is the
 * ChipItem id. The first chip is styled as primary, and the rest are plain with no left margin.
 * The first chip's left margin is saved during its bind and reused as the last chip's right
 * margin, so the row has equal padding at both ends. Taps report the chip's position to one
 * listener.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.List;

public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipViewHolder>
{
	private final List<ChipItem> chips;
	/**
	 * This is 0 until position 0 has been bound. If the last chip is bound before the first, it
	 * gets a right margin of 0.
	 */
	private int firstLeftMargin;

	private OnChipClickListener listener;

	public interface OnChipClickListener
	{
		void onChipClick(int pos);
	}

	public ChipAdapter()
	{
		chips = new ArrayList<>();
	}

	/**
	 * Signals an insert at the new last index only. The previous last chip is not rebound, so it
	 * keeps any right margin it already had.
	 */
	public void addChip(ChipItem chip)
	{
		chips.add(chip);
		notifyItemInserted(chips.size() - 1);
	}

	public ChipItem getChip(int index)
	{
		return chips.get(index);
	}

	@Override
	public void onBindViewHolder(ChipViewHolder holder, final int position)
	{
		ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.chip.getLayoutParams();

		// When there is only one chip, position 0 is also the last one, so its right margin ends
		// up equal to its own left margin.
		if(position==0)
		{
			firstLeftMargin = layoutParams.leftMargin;
			holder.chip.setChipBackgroundColorResource(R.color.colorPrimary);
			holder.chip.setTextColor(holder.chip.getContext().getResources().getColor(R.color.white));
			holder.chip.setChipIconTintResource(R.color.white);
		}
		else
		{
			layoutParams.leftMargin = 0;
			holder.chip.setChipBackgroundColorResource(R.color.chipColor);
			holder.chip.setTextColor(holder.chip.getContext().getResources().getColor(R.color.black));
			holder.chip.setChipIconTintResource(R.color.textInWhite);
		}

		// mirror the first chip's left margin on the right of the last chip
		if(position == chips.size() - 1)
		{
			layoutParams.rightMargin = firstLeftMargin;
		}

		holder.chip.setText(chips.get(position).getLabel());
		// The ChipItem id must be a valid drawable resource id, because it is passed straight to
		// getDrawable.
		holder.chip.setChipIcon(androidx.core.content.ContextCompat.getDrawable(holder.chip.getContext(), chips.get(position).getId()));
		holder.chip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is captured at bind time. setListener must have been called before
				// any chip is tapped.
				ChipAdapter.this.listener.onChipClick(position);
			}
		});
	}

	@Override
	public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.chip_list, parent, false);
		return new ChipViewHolder(view);
	}

	static class ChipViewHolder extends RecyclerView.ViewHolder
	{
		Chip chip;

		public ChipViewHolder(View itemView)
		{
			super(itemView);

			// The cast requires the root of chip_list to be a Chip.
			this.chip = (Chip) itemView;
		}
	}

	public void setListener(OnChipClickListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getItemCount()
	{
		return chips.size();
	}

	/**
	 * The id field holds a drawable resource id, which is used for the chip icon.
	 */
	public static class ChipItem {
		private int id;
		private String label;

		public int getId()
		{
			return id;
		}

		public String getLabel()
		{
			return label;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}
	}
}
