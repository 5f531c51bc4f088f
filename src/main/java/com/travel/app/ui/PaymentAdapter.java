/*
 * Lists payment methods by name and shows the divider view only on the first row. Disabled methods
 * are grayed out, show an extra icon and take no taps. The list and the click listener both come
 * from the constructor and are never replaced, so enabled taps always reach that one listener with
 * the row's index in the list.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.PaymentMethod;

import id.traveldata.android.R;

import java.util.List;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder> {
    private final List<PaymentMethod> items;
    /**
     * Called without a null check, so a non-null listener is required.
     */
    private final ItemClickListener listener;

    public PaymentAdapter(List<PaymentMethod> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final ImageView icon;

        PaymentViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            name = view.findViewById(R.id.name);
            icon = view.findViewById(R.id.icon);
        }
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.order_payment_list, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, final int position) {
        // Visibility is set in both branches because one holder can be reused for the first row
        // and for later rows.
        if (position == 0) holder.divider.setVisibility(View.VISIBLE);
        else holder.divider.setVisibility(View.GONE);

        // The name is set before the enabled check, so disabled rows still show their method name.
        holder.name.setText(items.get(position).getName());

        // Disabled rows are set not enabled and get no click listener. Enabled rows are enabled
        // again, since holders are recycled, and get black text with the icon hidden.
        if (items.get(position).isDisabled()) {
            holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.gray));
            holder.icon.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        } else {
            holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.black));
            holder.icon.setVisibility(View.GONE);
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one captured when the row was bound.
                    listener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The list is kept by reference, so a caller that changes it must notify the adapter
        // itself.
        return items.size();
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
