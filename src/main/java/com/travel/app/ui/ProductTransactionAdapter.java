/*
 * Lists Customer entries appended through addItem, one row each with a user label and icon, a
 * contact value and a date. Unregistered customers show as a guest with a black tint and a help
 * icon. Registered ones show their name with the user icon.
 */
package com.travel.app.ui;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.Customer;

import id.traveldata.android.R;

import java.util.ArrayList;

public class ProductTransactionAdapter extends RecyclerView.Adapter<ProductTransactionAdapter.ProductTransactionViewHolder>
{
    /**
     * Owned by the adapter; addItem is the only way rows enter it.
     */
    private final ArrayList<Customer> items = new ArrayList<>();

    public void addItem(Customer item) {
        items.add(item);
        // Reports only the new last row as inserted, so existing rows are not rebound.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductTransactionViewHolder holder, int position) {
        Customer item = items.get(position);

        // Both branches set the tint, the icon and the user text, since a recycled holder keeps
        // whatever the previous customer's row set.
        if (!item.isRegistered()) {
            // Resources.getColor resolves the colour resource against the row's context before it
            // is wrapped as a single-colour tint list.
            ColorStateList colors = ColorStateList.valueOf(
                holder.left.getContext()
                    .getResources()
                    .getColor(R.color.black));
            holder.left.setBackgroundTintList(colors);
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(),
                R.drawable.ic_help_outline_black_24dp));

            holder.user.setText(holder.user.getContext()
                .getString(R.string.guest));
        } else {
            // The layout's own look, which a recycled guest row no longer has.
            holder.left.setBackgroundTintList(null);
            holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(),
                R.drawable.user_circle));
            holder.user.setText(item.getName());
        }

        // A non-empty customer id takes priority over the phone number. getCustomerId must not
        // return null, because an empty string is what means "no customer id".
        if (item.getCustomerId().isEmpty()) {
            holder.phoneNumber.setText(item.getPhoneNumber());
        } else {
            holder.phoneNumber.setText(item.getCustomerId());
        }

        // The date is shown exactly as the Customer supplies it, with no formatting here.
        holder.date.setText(item.getDate());
    }

    @NonNull
    @Override
    public ProductTransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.product_transactions_list, parent, false);
        return new ProductTransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up its five views once, at inflation.
     */
    static class ProductTransactionViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout left;
        ImageView icon;
        TextView user;
        TextView phoneNumber;
        TextView date;

        ProductTransactionViewHolder(@NonNull View view) {
            super(view);

            left = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            user = view.findViewById(R.id.user);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            date = view.findViewById(R.id.date);
        }
    }
}
