/*
 * Shows category groups as a vertical list, where each row has a title and its own 4-column grid
 * of the group's options. Each bind builds a fresh FilterableProductAdapter for that grid, and a
 * tap on a grid item is passed up to the single OnCategoryClickListener. The last row drops the
 * bottom margin of its grid.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.CategoryGroup;

import id.traveldata.android.R;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>
{
	/**
	 * This is the caller's list, so changes to it show up on the next bind.
	 */
	private final ArrayList<CategoryGroup> categories;
	private OnCategoryClickListener listener;

	public interface OnCategoryClickListener
	{
		void onClick(CategoryGroup item);
	}

	public CategoryAdapter(ArrayList<CategoryGroup> categories)
	{
		this.categories = categories;
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, int position)
	{
		holder.title.setText(categories.get(position).getTitle());

		// A new inner adapter and layout manager are created on every bind, so a recycled row
		// never shows a previous group's options.
		final FilterableProductAdapter adapter = new FilterableProductAdapter(categories.get(position).getOptions(), 0, false, false);

		holder.recyclerView.setLayoutManager(new GridLayoutManager(holder.recyclerView.getContext(), 4));
		holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
		holder.recyclerView.setAdapter(adapter);
		adapter.setItemListener(new FilterableProductAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(int idx)
			{
				// setOnCategoryClickListener must have been called before any grid item is tapped,
				// because the listener is used here without a check.
				listener.onClick(adapter.getItem(idx));
			}

			// Other clicks in the grid are ignored.
			@Override
			public void onOtherClick(int idx)
			{

			}
		});

		// The cast requires the grid's parent to be a LinearLayout.
		if(position == getItemCount() - 1)
		{
			((LinearLayout.LayoutParams) holder.recyclerView.getLayoutParams()).bottomMargin = 0;
		}
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.home_all_category_item, parent, false);
		return new CategoryViewHolder(view);
	}

	static class CategoryViewHolder extends RecyclerView.ViewHolder
	{
		TextView title;
		RecyclerView recyclerView;

		CategoryViewHolder(View itemView)
		{
			super(itemView);

			title = itemView.findViewById(R.id.title);

			recyclerView = itemView.findViewById(R.id.recyclerView);
		}
	}

	@Override
	public int getItemCount()
	{
		return categories.size();
	}

	/**
	 * A later call replaces the listener. Grids bound earlier read the field when clicked, so they
	 * use the new one.
	 */
	public void setOnCategoryClickListener(OnCategoryClickListener listener)
	{
		this.listener = listener;
	}
}
