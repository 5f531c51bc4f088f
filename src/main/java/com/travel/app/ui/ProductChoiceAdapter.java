/*
 * Shows BestProduct entries as cards, where an entry with a null title becomes a "more" card
 * instead of a product card. The first card's left margin, and the right margin of the last card
 * or of the "more" card, are widened to the sum of the left and right margins. The height of a
 * measured product card is kept in itemHeight and given to the "more" card. Clicks reach the
 * listener only if setListener was called before the row was bound.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.data.BestProduct;

import id.traveldata.android.R;

import java.util.List;

public class ProductChoiceAdapter extends RecyclerView.Adapter<ProductChoiceAdapter.ProductChoiceViewHolder>
{
    /**
     * Zero until a product card has been measured; the posted runnable below fills it in.
     */
    private int itemHeight = 0;
    /**
     * Set once the wider right margin has been given to a card, so only the first card bound as
     * last or as "more" gets it.
     */
    private boolean marginsApplied = false;
    private final List<BestProduct> items;
    private ProductChoiceListener listener;

    public interface ProductChoiceListener {
        void onMoreClick();
        void onItemClick(int position);
    }

    public ProductChoiceAdapter(List<BestProduct> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductChoiceViewHolder holder, final int position) {
        final BestProduct item = items.get(position);
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams)
            holder.itemView.getLayoutParams();
        
        if (itemHeight == 0) {
            // Remember the height of a regular item for the "more" card. A "more" card bound
            // before that takes the height once the regular items before it have been measured.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later through post on the main thread rather than during the bind, so
                    // the row can be measured before getHeight is read.
                    if (item.getTitle() != null) {
                        itemHeight = holder.itemView.getHeight();
                    } else {
                        layoutParams.height = itemHeight;
                        holder.itemView.setLayoutParams(layoutParams);
                    }
                }
            });
        }

        final String title = item.getTitle();

        // An entry without a title is the trailing "more" card
        if (title == null) {
            if (!marginsApplied) {
                layoutParams.height = itemHeight;
                // With a left margin of 8 and a right margin of 8, the right margin becomes 16.
                layoutParams.rightMargin = layoutParams.leftMargin + layoutParams.rightMargin;
                holder.itemView.setLayoutParams(layoutParams);
                marginsApplied = true;
            }

            holder.more.setVisibility(View.VISIBLE);
            holder.item.setVisibility(View.GONE);

            // No handler is attached while the listener is still null at bind time, so setListener
            // must come before binding for taps to register.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onMoreClick();
                    }
                });
            }
        } else {
            if (position == 0) {
                // The first card's left margin becomes the sum of both margins; for example, 8 and
                // 8 give 16.
                layoutParams.leftMargin = layoutParams.leftMargin + layoutParams.rightMargin;
            }
            // Only the last position gets the summed right margin, and only if no card has taken
            // it yet. Every other product card has its right margin set to 0.
            if (!marginsApplied && position == items.size() - 1) {
                layoutParams.rightMargin = layoutParams.leftMargin + layoutParams.rightMargin;
                marginsApplied = true;
            } else {
                layoutParams.rightMargin = 0;
            }

            holder.more.setVisibility(View.GONE);
            holder.item.setVisibility(View.VISIBLE);

            // Picasso loads the banner asynchronously. It shows the preload drawable until the
            // image arrives and the broken drawable if loading fails.
            final RequestCreator bannerRequest = Picasso.get().load(item.getBannerUrl());
            bannerRequest.placeholder(R.drawable.preload_best_product);
            bannerRequest.error(R.drawable.broken_best_product);
            bannerRequest.into(holder.image);

            holder.title.setText(title);
            holder.description.setText(item.getDescription());

            // The icon gets an error drawable but, unlike the banner, no placeholder drawable
            // while it loads.
            RequestCreator iconRequest = Picasso.get().load(item.getProduct().getImageUrl());
            iconRequest.error(R.drawable.image_broken);
            iconRequest.into(holder.icon);
            holder.rating.setRating(item.getProduct().getRating());
            holder.summaryTitle.setText(item.getProduct().getTitle());
            // The count is wrapped in parentheses, so 12 shows as "(12)".
            holder.count.setText(String.format("(%s)",
                item.getProduct().getCount()));

            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(position);
                    }
                });
            }
        }
    }

    @NonNull
    @Override
    public ProductChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.product_choices_list, parent, false);
        return new ProductChoiceViewHolder(view);
    }

    public void setListener(ProductChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds both the "more" layout and the product layout; each bind shows one of them and hides
     * the other.
     */
    static class ProductChoiceViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout more;
        LinearLayout item;
        ImageView image;
        ImageView icon;
        TextView title;
        TextView description;
        RatingBar rating;
        TextView summaryTitle;
        TextView count;
        
        ProductChoiceViewHolder(@NonNull View view) {
            super(view);

            more = view.findViewById(R.id.more);
            item = view.findViewById(R.id.item);
            image = view.findViewById(R.id.image);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            rating = view.findViewById(R.id.rating);
            summaryTitle = view.findViewById(R.id.summary_title);
            count = view.findViewById(R.id.count);
        }
    }
}
