/*
 * Lists Testimonial entries appended through addItem, each row showing who wrote it, the phone
 * number, the message and the date. Unregistered writers appear as a guest with a black tint and a
 * help icon. Registered ones appear with their name and the user icon.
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

import com.w38s.data.Testimonial;

import id.traveldata.android.R;

import java.util.ArrayList;

public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.TestimonialViewHolder>
{
    /**
     * Owned by the adapter; addItem is the only way rows enter it.
     */
    private final ArrayList<Testimonial> items = new ArrayList<>();

    public void addItem(Testimonial item) {
        items.add(item);
        // Reports just the new last row as inserted, so rows already on screen are not rebound.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull TestimonialViewHolder holder, int position) {
        Testimonial item = items.get(position);

        // Every bind sets the tint, the icon and the user text in both branches, because a
        // recycled holder still carries the previous testimonial's values.
        if (!item.isRegistered()) {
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

        // The phone number, message and date are shown as the Testimonial supplies them, with no
        // fallback when one is empty.
        holder.phoneNumber.setText(item.getPhoneNumber());
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
    }

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, since RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.testimonial_list, parent, false);
        return new TestimonialViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up its six views once, at inflation, so binds only set their contents.
     */
    static class TestimonialViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout left;
        ImageView icon;
        TextView user;
        TextView message;
        TextView phoneNumber;
        TextView date;

        TestimonialViewHolder(@NonNull View view) {
            super(view);

            left = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            user = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            date = view.findViewById(R.id.date);
        }
    }
}
