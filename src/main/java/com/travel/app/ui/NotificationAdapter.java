/*
 * Shows notifications as rows. Each row takes its icon and icon background from the leading text
 * of the title, a gray or white color from the read flag, and title, date and message text. The
 * adapter owns its list and changes it only through addItem, setItem and clearItems. Each of these
 * sends the matching notify call, so RecyclerView stays in step. getItem and the click callback
 * use positions in that same list, so a clicked position can be passed straight to getItem or
 * setItem.
 */
package com.travel.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.Notification;

import id.traveldata.android.R;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Created empty and never replaced, so the list reference stays the same for the adapter's
     * lifetime.
     */
    private final ArrayList<Notification> items = new ArrayList<>();

    public void addItem(Notification item) {
        items.add(item);
        // The new item is already in the list when the notify call runs, so it sits at the last
        // index.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Every row is rebound because the whole list is gone.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size-1, as ArrayList.get does.
     */
    public Notification getItem(int position) {
        return items.get(position);
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title, date, message;
        /**
         * Only this area receives the click listener; taps elsewhere on the row are not handled
         * here.
         */
        RelativeLayout header;

        NotificationViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            message = view.findViewById(R.id.message);
            header = view.findViewById(R.id.header);
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View notifications = inflater.inflate(R.layout.notifications_list, parent, false);
        return new NotificationViewHolder(notifications);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, final int position) {
        Notification item = items.get(position);
        Context context = holder.itemView.getContext();

        // icon and background are chosen by the prefix of the title
        Drawable icon, background;
        // Branches are tested top to bottom and the first match wins, so "Status res" must stay
        // ahead of the shorter "Stat", which would otherwise catch those titles too. Matching is
        // case-sensitive, and a null title would throw here.
        if (item.getTitle().startsWith("Ad")) {
            icon = ContextCompat.getDrawable(context, R.drawable.admx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Transaksi Di")) {
            icon = ContextCompat.getDrawable(context, R.drawable.admx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_danger);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Pembelian Ga")) {
            icon = ContextCompat.getDrawable(context, R.drawable.voucherx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_danger);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Pembelian Be")) {
            icon = ContextCompat.getDrawable(context, R.drawable.voucherx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Kamu")) {
            icon = ContextCompat.getDrawable(context, R.drawable.storex);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Saldo Dik")) {
            icon = ContextCompat.getDrawable(context, R.drawable.min);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_danger);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Saldo Dit")) {
            icon = ContextCompat.getDrawable(context, R.drawable.plus);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Pember")) {
            icon = ContextCompat.getDrawable(context, R.drawable.usernamex);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Status res")) {
            icon = ContextCompat.getDrawable(context, R.drawable.storex);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_danger);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Stat")) {
            icon = ContextCompat.getDrawable(context, R.drawable.produkx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Pemba")) {
            icon = ContextCompat.getDrawable(context, R.drawable.paymentx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else if (item.getTitle().startsWith("Um") || item.getTitle().startsWith("Me") || item.getTitle().startsWith("SP")) {
            icon = ContextCompat.getDrawable(context, R.drawable.srvx);
            holder.icon.setImageDrawable(icon);
            background = ContextCompat.getDrawable(context, R.drawable.n_primary);
            holder.icon.setBackground(background);
        } else {
            // Titles that match no prefix fall back to the important flag; both fallbacks use the
            // primary background.
            if (item.isImportant()) {
                icon = ContextCompat.getDrawable(context, R.drawable.admx);
                holder.icon.setImageDrawable(icon);
                background = ContextCompat.getDrawable(context, R.drawable.n_primary);
                holder.icon.setBackground(background);
            } else {
                icon = ContextCompat.getDrawable(context, R.drawable.ic_notifications_none_black_24dp);
                holder.icon.setImageDrawable(icon);
                background = ContextCompat.getDrawable(context, R.drawable.n_primary);
                holder.icon.setBackground(background);
            }
        }

        // Both branches set a color, because a recycled holder would otherwise keep the previous
        // row's background.
        if (item.isRead()) holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.gray));
        else holder.itemView.setBackgroundColor(Color.WHITE);

        holder.title.setText(item.getTitle());
        holder.date.setText(item.getDate());
        holder.message.setText(item.getMessage());

        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the header view and the position captured at bind time; taps
                // before setListener do nothing.
                if (listener != null) listener.onItemClick(view, position);
            }
        });
    }

    private NotificationClickListener listener;

    public interface NotificationClickListener {
        void onItemClick(View v, int position);
    }

    public void setListener(NotificationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the item in place and rebinds just that row. The position must already exist, since
     * ArrayList.set throws otherwise.
     */
    public void setItem(Notification notification, int position) {
        items.set(position, notification);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
