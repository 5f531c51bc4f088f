/*
 * Shows a list of PriceItem rows, each with a title, an optional subtitle, two prices, a status
 * and a button. Callers append rows with addItem. A tap on an available row's button reports that
 * row's position, which getItem turns back into the PriceItem. The priceFirst and subtitleVisible
 * flags are read on every bind, so a change to them shows only on rows bound afterwards. The
 * currency given to the constructor is fixed, and it is passed with each title to DataStore to get
 * the button label.
 */
package com.travel.app.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.w38s.data.DataStore;
import com.w38s.data.PriceItem;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.List;

public class PriceListAdapter extends RecyclerView.Adapter<PriceListAdapter.PriceViewHolder>
{
    /**
     * Owned by the adapter and only appended to; the positions passed to the listener index into
     * it.
     */
    private final List<PriceItem> items = new ArrayList<>();
    private final String currency;
    private PriceListener listener;

    public interface PriceListener {
        void onPriceSelected(int position);
    }

    private boolean priceFirst;
    private boolean subtitleVisible;

    public PriceListAdapter(String currency) {
        this.currency = currency;
    }

    public void addItem(@NonNull PriceItem item) {
        items.add(item);

        // The new item is last, so with three rows already present it is reported as inserted at
        // index 3.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public PriceItem getItem(int position) {
        return items.get(position);
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public void onBindViewHolder(@NonNull final PriceViewHolder holder, final int position) {
        // The first row copies its bottom margin into its top margin, so the space above it
        // matches the space below it. Other rows have none, as in the layout.
        if (position == 0) {
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams)
                holder.itemView.getLayoutParams();
            layoutParams.topMargin = layoutParams.bottomMargin;
        } else {
            ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).topMargin = 0;
        }

        PriceItem item = items.get(position);
        holder.title.setText(item.getTitle());

        if (subtitleVisible) {
            holder.subtitle.setText(item.getSubtitle());
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        holder.price.setText(item.getPrice());
        holder.price2.setText(item.getResellerPrice());

        // Whichever price is not emphasised gets #d2d2d2 and the other gets black. Both colours
        // are set on each bind because a recycled holder keeps the colours of its previous row.
        if (priceFirst) {
            holder.price.setTextColor(Color.parseColor("#d2d2d2"));
            holder.price2.setTextColor(Color.BLACK);
        } else {
            holder.price2.setTextColor(Color.parseColor("#d2d2d2"));
            holder.price.setTextColor(Color.BLACK);
        }

        // The label is looked up in DataStore on every bind, keyed by this adapter's currency and
        // the item's title.
        holder.button.setText(DataStore.getInstance(holder.button.getContext()).getButtonLabel(currency,item.getTitle()));

        // Only available items get a click handler, and their button is enabled again since
        // holders are recycled. That handler calls the listener without a null check, so
        // setListener must be called before such a row can be tapped.
        if (item.isAvailable()) {
            holder.status.setText(R.string.available);
            holder.button.setEnabled(true);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the value captured when the row was bound; it is not read again
                    // when the tap happens.
                    listener.onPriceSelected(position);
                }
            });
        } else {
            holder.status.setText(R.string.empty);
            holder.button.setEnabled(false);
        }
    }

    @NonNull
    @Override
    public PriceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.price_list_item, parent, false);
        return new PriceViewHolder(view);
    }

    public void setListener(PriceListener listener) {
        this.listener = listener;
    }

    public void setPriceFirst(boolean priceFirst) {
        this.priceFirst = priceFirst;
    }

    public void setSubtitleVisible(boolean visible) {
        subtitleVisible = visible;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds its child views once, when the row is inflated, so binds only set their contents.
     */
    static class PriceViewHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView subtitle;
        TextView status;
        TextView price;
        TextView price2;
        MaterialButton button;

        public PriceViewHolder(@NonNull View view) {
            super(view);

            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            status = view.findViewById(R.id.status);
            price = view.findViewById(R.id.price);
            price2 = view.findViewById(R.id.price2);
            button = view.findViewById(R.id.button);
        }
    }
}
