/*
 * Shows vouchers as expandable cards, with a header holding name and price and a body holding the
 * HTML description. The body slides open while a voucher is highlighted. Products arrive one at a
 * time through addItem into both the full list and the shown list, and getFilter or setItems later
 * replace the shown list. getItem, setItem and the last-item methods all act on the shown list. A
 * count on the last shown product widens its bottom margin. setLastItemValue sets it, and
 * resetLastItem or any filtering clears it; filtering also clears highlights. Header taps and long
 * presses on the body go to a listener that must be set first.
 */
package com.travel.app.ui;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.w38s.data.ProductModel;

import id.traveldata.android.R;

import java.util.ArrayList;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> implements Filterable {
    /**
     * Full set kept for filtering; only addItem fills it.
     */
    private final ArrayList<ProductModel> allItems = new ArrayList<>();
    /**
     * Starts as its own empty list that grows in step with allItems, until a filter result or
     * setItems replaces it.
     */
    private ArrayList<ProductModel> items = new ArrayList<>();

    /**
     * Adds to both lists so that later filtering can find the new product, once while an empty
     * filter has made them the same list.
     */
    public void addItem(ProductModel item) {
        allItems.add(item);
        // An empty query leaves both fields holding one list, and adding to it a second time would
        // list the product twice.
        if (items != allItems) items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public ProductModel getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the live shown list, not a copy.
     */
    public ArrayList<ProductModel> getItems() {
        return this.items;
    }

    static class VoucherViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout header;
        private final TextView name;
        private final TextView price;
        private final LinearLayout body;
        private final TextView description;

        VoucherViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            header = view.findViewById(R.id.header);
            body = view.findViewById(R.id.body);
            description = view.findViewById(R.id.description);
        }
    }

    @Override
    public VoucherViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new VoucherViewHolder(inflater.inflate(R.layout.order_list_voucher, parent, false));
    }

    @Override
    public void onBindViewHolder(final VoucherViewHolder holder, final int position) {
        // The params come from inflating against the RecyclerView parent, so they are
        // RecyclerView.LayoutParams and can be edited in place.
        ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams)
                holder.itemView.getLayoutParams();
        // The right margin is the base for the bottom margin, so with a count of zero the bottom
        // margin equals it.
        int defaultMargin = params.rightMargin;

        ProductModel voucher = items.get(position);

        // Removes one outer paragraph wrapper: "<p>Valid 30 days</p>" (length 20) becomes
        // substring(3, 16), which is "Valid 30 days". The result is written back to the model, so
        // later binds see the stripped text and skip this step.
        if (voucher.getDescription().startsWith("<p>")
                && voucher.getDescription().endsWith("</p>")) {
            voucher.setDescription(voucher.getDescription().substring(3,
                    voucher.getDescription().length() - 4));
        }

        holder.name.setText(voucher.getName());
        holder.price.setText(voucher.getPriceStr());

        // FROM_HTML_MODE_LEGACY exists from API 24 (N); older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.description.setText(Html.fromHtml(voucher.getDescription(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.description.setText(Html.fromHtml(voucher.getDescription()));
        }

        // The root of order_list_voucher is cast to MaterialCardView, so that layout's root must
        // be one.
        MaterialCardView cardView = (MaterialCardView) holder.itemView;
        // A highlighted card replays the slide-up on every bind. An unhighlighted card collapses
        // only if its body is still open, so a card that is already closed is left as it is.
        if (voucher.isHighlighted()) {
            cardView.setCardBackgroundColor(Color.parseColor("#e5f5fc"));
            cardView.setStrokeColor(holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
            cardView.setStrokeWidth(3);

            holder.body.setVisibility(View.VISIBLE);
            holder.body.startAnimation(AnimationUtils.loadAnimation(holder.body.getContext(), R.anim.slide_up));
        } else if (holder.body.getVisibility() == View.VISIBLE) {
            cardView.setCardBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
            cardView.setStrokeColor(holder.itemView.getContext().getResources().getColor(R.color.strokeColor));
            cardView.setStrokeWidth(0);

            holder.body.setVisibility(View.GONE);
            holder.body.startAnimation(AnimationUtils.loadAnimation(holder.body.getContext(), R.anim.slide_down));
        }

        // For example, with a right margin of 16 and a count of 120, the bottom margin becomes
        // 136.
        if (voucher.getCount() > 0) {
            params.bottomMargin = defaultMargin + voucher.getCount();
        } else {
            params.bottomMargin = defaultMargin;
        }

        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time and indexes the shown list.
                listener.onItemClick(position);
            }
        });

        holder.body.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The listener's result decides whether the long press is consumed. The text
                // passed is the rendered description without HTML tags, trimmed.
                return listener.onItemLongClick(position, holder.description.getText().toString().trim());
            }
        });
    }

    private VoucherListener listener;

    public interface VoucherListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position, String description);
    }

    /**
     * Replaces only the shown list and leaves allItems unchanged, so the next filter works from
     * allItems again.
     */
    public void setItems(ArrayList<ProductModel> vouchers) {
        this.items = vouchers;
        notifyDataSetChanged();
    }

    /**
     * Needs a non-empty shown list; on an empty one get(-1) throws.
     */
    public void setLastItemValue(int value) {
        items.get(items.size() - 1).setCount(value);
        notifyItemChanged(items.size() - 1);
    }

    public void setListener(VoucherListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds only when the count was positive; a zero count needs no change. An empty list throws
     * on get(-1).
     */
    public void resetLastItem() {
        ProductModel lastItem = items.get(items.size() - 1);
        if (lastItem.getCount() > 0) {
            lastItem.setCount(0);
            notifyItemChanged(items.size() - 1);
        }
    }

    /**
     * Replaces the slot in the shown list only; allItems keeps the old object unless both fields
     * currently hold the same list.
     */
    public void setItem(int position, ProductModel item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<ProductModel> filtered = new ArrayList<>();
                String query = charSequence.toString();

                // An empty query resets every product and returns allItems itself, which makes
                // items and allItems one list again.
                if (query.isEmpty()) {
                    for (int i = 0; i < allItems.size(); i++) {
                        ProductModel voucher = allItems.get(i);
                        // The setters change the product objects themselves, so the cleared
                        // highlight and count show in every list that holds them.
                        voucher.setHighlighted(false);
                        voucher.setCount(0);
                        allItems.set(i, voucher);
                    }

                    filtered = allItems;
                } else {
                    for (ProductModel item : allItems) {
                        // Case-insensitive substring match in the default locale. Only matching
                        // products are reset; the others keep their highlight and count.
                        if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                            item.setHighlighted(false);
                            item.setCount(0);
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
                // Runs on the main thread: the swap is followed by a full rebind, since the shown
                // set can change anywhere.
                items = (ArrayList<ProductModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
