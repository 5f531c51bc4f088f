package com.travel.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import id.traveldata.android.R;

/**
 * Horizontal product strip. Item 0 shows a count badge, and the item at visibleLimit - 1 shows a
 * "view more" button when totalCount exceeds visibleLimit.
 */
public class HorizontalLoadMoreAdapter extends ProductListAdapter
{
	private LinearLayout.LayoutParams itemLayoutParams;
	private int totalCount = 0;
	private int visibleLimit = 10;

	public HorizontalLoadMoreAdapter(Context context)
	{
		super(context);
	}

	@Override
	public void onBindViewHolder(ProductListAdapter.ProductViewHolder holder, final int position)
	{
		// The width is fixed only after setContainerWidth(). Otherwise the layout's own params are
		// kept.
		if(itemLayoutParams != null)
		{
			((HorizontalViewHolder) holder).itemLayout.setLayoutParams(itemLayoutParams);
		}

		// With totalCount 25 and visibleLimit 10, item 0 shows "25" and item 9 shows the button. If
		// visibleLimit is 1, this branch takes position 0, so the button never appears. The casts
		// hold because onCreateViewHolder always returns a HorizontalViewHolder.
		if(position == 0)
		{
			((HorizontalViewHolder) holder).count.setText(String.valueOf(totalCount));
			((HorizontalViewHolder) holder).leftLayout.setVisibility(View.VISIBLE);
			((HorizontalViewHolder) holder).rightLayout.setVisibility(View.GONE);
		}
		// the last slot within the limit shows the "view more" button when there are more items
		else if(totalCount > visibleLimit && position == visibleLimit - 1)
		{
			((HorizontalViewHolder) holder).viewMore.setColorFilter(Color.WHITE);
			((HorizontalViewHolder) holder).viewMore.setOnClickListener(new View.OnClickListener()
			{
				// The listener must have been set through setLoadMoreListener(), or this cast
				// fails.
				@Override
				public void onClick(View view)
				{
					((LoadMoreListener) HorizontalLoadMoreAdapter.this.getListener()).onLoadMore(position);
				}
			});

			((HorizontalViewHolder) holder).leftLayout.setVisibility(View.GONE);
			((HorizontalViewHolder) holder).rightLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			((HorizontalViewHolder) holder).leftLayout.setVisibility(View.GONE);
			((HorizontalViewHolder) holder).rightLayout.setVisibility(View.GONE);
		}

		// The base class binds the product data after the side panels are set.
		super.onBindViewHolder(holder, position);
	}

	@Override
	public ProductListAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.product_list_horizontal, parent, false);

		return new HorizontalViewHolder(view);
	}

	/**
	 * Takes effect on the next bind.
	 */
	public void setTotalCount(int totalCount)
	{
		this.totalCount = totalCount;
	}

	public void setContainerWidth(int width)
	{
		itemLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	class HorizontalViewHolder extends ProductViewHolder
	{
		TextView count;
		LinearLayout leftLayout, itemLayout, rightLayout;
		FloatingActionButton viewMore;

		HorizontalViewHolder(View itemView)
		{
			super(itemView);

			leftLayout = itemView.findViewById(R.id.leftLayout);
			count = itemView.findViewById(R.id.count);
			itemLayout = itemView.findViewById(R.id.itemLayout);
			rightLayout = itemView.findViewById(R.id.rightLayout);
			viewMore = itemView.findViewById(R.id.viewMore);
		}
	}

	public void setLoadMoreListener(LoadMoreListener listener)
	{
		super.setListener(listener);
	}

	/**
	 * Defaults to 10.
	 */
	public void setVisibleLimit(int visibleLimit)
	{
		this.visibleLimit = visibleLimit;
	}

	public interface LoadMoreListener extends ProductListener
	{
		void onLoadMore(int position);
	}
}
