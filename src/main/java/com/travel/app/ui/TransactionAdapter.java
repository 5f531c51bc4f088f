/*
 * Lists Transaction entries, each row showing a voucher, a contact value, the payment, the date
 * and a status coloured by keywords found in it. addItem and clear both call notifyDataSetChanged,
 * so every visible row is rebound after each change. Row taps and button taps are forwarded to the
 * listener with the bound position and item. The listener is checked at tap time, so setListener
 * can be called at any point.
 */
package com.travel.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.w38s.data.Transaction;

import id.traveldata.android.R;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionItemViewHolder>
{
    /**
     * Owned by the adapter and changed only through addItem and clear.
     */
    private final ArrayList<Transaction> items = new ArrayList<>();
    private TransactionListener listener;

    public interface TransactionListener {
        void onItemClick(View view, int position, Transaction item);
        void onButtonClick(View view, int position, Transaction item);
    }

    public TransactionAdapter() {
    }

    public void addItem(Transaction item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the list, and the adapter shows no rows until items are added again.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionItemViewHolder holder, int position) {
        // The first row copies its bottom margin into its top margin, so the space above it
        // matches the space below it.
        if (position == 0) {
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams)
                holder.itemView.getLayoutParams();
            layoutParams.topMargin = layoutParams.bottomMargin;
        }

        final Transaction item = items.get(position);
        holder.voucher.setText(item.getVoucher());

        // An empty phone number falls back to the name. getPhoneNumber must not return null, or
        // the call to isEmpty throws.
        if (item.getPhoneNumber().isEmpty()) {
            holder.phoneNumber.setText(item.getName());
        } else {
            holder.phoneNumber.setText(item.getPhoneNumber());
        }

        holder.payment.setText(item.getPayment());
        holder.date.setText(item.getDate());

        String statusText = item.getStatus();
        // Matching uses a lower-cased copy, while statusText keeps the original casing for
        // display.
        String status = item.getStatus().toLowerCase();
        Context context = holder.status.getContext();

        // The checks run in this order and the first match wins, on substrings anywhere in the
        // status. For example, "Sukses" becomes "sukses", matches none of the earlier keywords and
        // gets the success colour. A status containing both "wp" and "ok" gets the warning colour.
        if (status.contains("menunggu") || status.contains("waiting") || status.contains("wp")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.warning));
        } else if (status.contains("proses") || status.contains("ip")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.info));
        } else if (status.contains("gagal") || status.contains("rf") || status.contains("cl")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.danger));
        } else if (status.contains("ok") || status.contains("berhasil") || status.contains("sukses")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.success));
        } else {
            // Any status that matches no keyword gets the dark colour.
            holder.status.setTextColor(context.getResources().getColor(R.color.dark));
        }

        holder.status.setText(statusText);

        // Both handlers capture position and item at bind time, and a rebind replaces them.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onButtonClick(view, position, item);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(view, position, item);
                }
            }
        });
    }

    @NonNull
    @Override
    public TransactionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.transactions_list_item, parent, false);
        return new TransactionItemViewHolder(view);
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TransactionItemViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView voucher;
        private final TextView phoneNumber;
        private final TextView payment;
        private final TextView date;
        private final TextView status;
        private final MaterialButton button;

        TransactionItemViewHolder(@NonNull View view) {
            super(view);

            voucher = view.findViewById(R.id.voucher);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            payment = view.findViewById(R.id.payment);
            date = view.findViewById(R.id.date);
            status = view.findViewById(R.id.status);
            button = view.findViewById(R.id.button);
        }
    }
}
