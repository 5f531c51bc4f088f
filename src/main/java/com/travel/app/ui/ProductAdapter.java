/*
 * Shows category items with a Picasso image and a name, and can cut the list at a fixed 'Other'
 * tile. Unlike the filterable variant, the list is never swapped. The bound checked in the
 * constructor therefore holds for getItemCount and for binding. Taps on items and on the tile go
 * to separate listener methods, and a listener must be set before rows are tapped.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.data.CategoryItem;
import com.travel.app.util.RoundedTransformation;

import de.hdodenhof.circleimageview.CircleImageView;

import id.traveldata.android.R;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private final ArrayList<CategoryItem> items;
    private final int otherPosition;
    private final boolean circleImages;

    /**
     * An otherPosition of 0, or one at or past the end, turns the tile off; for example 6 items
     * with otherPosition 6 show all 6 items.
     */
    public ProductAdapter(ArrayList<CategoryItem> items, int otherPosition, boolean circleImages) {
        this.items = items;

        if (otherPosition < items.size()) { // the 'Other' tile is shown only when its position lies inside the list
            this.otherPosition = otherPosition;
        } else this.otherPosition = 0;

        this.circleImages = circleImages;
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        CircleImageView circleImage;
        ImageView image;
        TextView title;

        ProductViewHolder(View view) {
            super(view);
            circleImage = view.findViewById(R.id.imageView);
            image = view.findViewById(R.id.imageView2);
            title = view.findViewById(R.id.product);
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View product = inflater.inflate(R.layout.home_list_item_product, parent, false);
        return new ProductViewHolder(product);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {
        // The 'Other' row replaces the item that would sit at otherPosition; it is not inserted
        // next to it.
        if (otherPosition != 0 && position == otherPosition) {
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            Picasso.get().load(R.drawable.ic_other_category).into(holder.circleImage);

            holder.title.setText(R.string.other);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onOtherClick(position);
                }
            });
        } else {
            // A placeholder shows while loading, and the error drawable shows if the URL fails.
            RequestCreator imageRequest = Picasso.get().load(items.get(position).getImageUrl());
            imageRequest.placeholder(R.drawable.image_default_c);
            imageRequest.error(R.drawable.image_broken_c);

            // Both image views get a visibility on every bind, so a recycled holder never shows
            // the wrong one.
            if (circleImages) {
                holder.circleImage.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                imageRequest.into(holder.circleImage);
            } else {
                int radius = 15;
                int margin = 0;

                holder.circleImage.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                imageRequest.transform(new RoundedTransformation(radius, margin)).into(holder.image);
            }

            holder.title.setText(items.get(position).getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time and indexes items directly.
                    itemListener.onItemClick(position);
                }
            });
        }
    }

    private ItemClickListener itemListener;

    public interface ItemClickListener {
        void onItemClick(int position);

        void onOtherClick(int position);
    }

    public void setItemListener(ItemClickListener listener) {
        this.itemListener = listener;
    }

    @Override
    public int getItemCount() {
        // The constructor keeps otherPosition below items.size(), so otherPosition + 1 never
        // exceeds the list length. For example, 10 items with otherPosition 4 give 5 rows: items
        // 0–3, then the tile.
        if (items == null) return 0;
        else if (otherPosition == 0) return items.size();
        else return otherPosition + 1;
    }
}
