/*
 * Shows category groups as rows with a Picasso image and a name, can replace one position with an
 * 'Other' tile, and narrows the rows by name through getFilter. The filter swaps the items
 * reference on the main thread and calls notifyDataSetChanged. From then on getItem, getItemCount
 * and onBindViewHolder all read whichever list the last filter published. Click callbacks report
 * positions in that current list, so callers should look them up through getItem. A listener must
 * be set with setItemListener before rows are tapped.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.data.CategoryGroup;
import com.travel.app.util.RoundedTransformation;

import de.hdodenhof.circleimageview.CircleImageView;

import id.traveldata.android.R;

import java.util.ArrayList;

public class FilterableProductAdapter extends RecyclerView.Adapter<FilterableProductAdapter.ProductViewHolder>
        implements Filterable {
    /**
     * Unfiltered source for every search. It starts as the very list passed in, not a copy, and
     * the filter never changes it.
     */
    private final ArrayList<CategoryGroup> allItems;
    /**
     * Rows currently shown: either allItems itself (before any query, or after an empty one) or a
     * new list of matches.
     */
    private ArrayList<CategoryGroup> items;

    private final boolean isSubcategory;
    /**
     * Index of the 'Other' tile, where 0 means no tile, so the tile can never be the first row.
     */
    private final int otherPosition;
    private final boolean circleImages;

    /**
     * For example, with 5 items an otherPosition of 5 or more falls back to 0 and every item is
     * shown, while 3 puts the tile at row 3.
     */
    public FilterableProductAdapter(ArrayList<CategoryGroup> items, int otherPosition, boolean circleImages, boolean isSubcategory) {
        this.allItems = items;
        this.items = items;

        if (otherPosition < items.size()) { // the 'Other' tile is shown only when its position lies inside the list
            this.otherPosition = otherPosition;
        } else this.otherPosition = 0;

        this.circleImages = circleImages;
        this.isSubcategory = isSubcategory;
    }

    public CategoryGroup getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Looks up both image views and the title by id, so whichever of the two layouts is inflated
     * must contain all three ids.
     */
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
        // isSubcategory only picks the row layout; binding is the same for both.
        View product =
                inflater.inflate((isSubcategory ? R.layout.subcategory_listview : R.layout.home_list_item_product),
                        parent, false);

        return new ProductViewHolder(product);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {
        // The tile appears only while the current list is long enough to reach otherPosition,
        // since getItemCount caps rows at the list size.
        if (otherPosition != 0 && position == otherPosition) {
            holder.circleImage.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            // The tile's image is a local drawable, so no placeholder or error image is set for
            // it.
            Picasso.get().load(R.drawable.ic_other_category).into(holder.circleImage);

            holder.title.setText(R.string.other);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onOtherClick(position);
                }
            });
        } else {
            // The placeholder shows while loading, and the error drawable replaces it if the URL
            // fails to load.
            RequestCreator imageRequest = Picasso.get().load(items.get(position).getImageUrl());
            imageRequest.placeholder(R.drawable.image_default_c);
            imageRequest.error(R.drawable.image_broken_c);

            // Both image views get a visibility on every bind, because a recycled holder may last
            // have shown the tile, a circle or a rounded image.
            if (circleImages) {
                holder.circleImage.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
                imageRequest.into(holder.circleImage);
            } else {
                // The rounded branch always builds RoundedTransformation with these two fixed
                // arguments.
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
        // With 'Other' enabled, rows end at that tile. For example, 10 items with otherPosition 7
        // give 8 rows: items 0–6, then 'Other' at 7, and items 7–9 are not listed. A filtered
        // list of 7 items or fewer shows just its items.
        if (items == null) return 0;
        else if (otherPosition == 0) return items.size();
        else return Math.min(otherPosition + 1, items.size());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread and only builds a list; it never touches
                // items.
                ArrayList<CategoryGroup> filtered = new ArrayList<>();
                String query = charSequence.toString();

                // An empty query returns allItems itself, so the adapter goes back to showing the
                // original list.
                if (query.isEmpty()) {
                    filtered = allItems;
                } else {
                    for (CategoryGroup item : allItems) {
                        // Case-insensitive substring match in the default locale; for example the
                        // query "bUs" keeps a group named "City Bus".
                        if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                            filtered.add(item);
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread, so the swap and the notify happen together. All rows
                // are rebound because the filtered set can differ anywhere.
                items = (ArrayList<CategoryGroup>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
