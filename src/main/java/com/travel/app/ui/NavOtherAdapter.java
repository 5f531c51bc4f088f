/*
 * Binds NavOtherItem entries to rows with a Picasso-loaded icon and a title, and reports taps by
 * position to an optional listener. The constructor keeps the list by reference and the adapter
 * has no notify helpers, so callers that change the list must notify the adapter themselves.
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

import id.traveldata.android.R;

import java.util.ArrayList;

public class NavOtherAdapter extends RecyclerView.Adapter<NavOtherAdapter.NavOtherViewHolder> {
    private final ArrayList<NavOtherItem> items;

    public NavOtherAdapter(ArrayList<NavOtherItem> items) {
        this.items = items;
    }

    static class NavOtherViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;

        public NavOtherViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
        }
    }

    @Override
    public NavOtherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View navOther = inflater.inflate(R.layout.nav_other_list, parent, false);
        return new NavOtherViewHolder(navOther);
    }

    @Override
    public void onBindViewHolder(NavOtherViewHolder holder, final int position) {
        NavOtherItem item = items.get(position);

        // A placeholder shows while the icon loads, and the broken-image drawable shows if loading
        // fails.
        RequestCreator imageRequest = Picasso.get().load(item.imageUrl);
        imageRequest.placeholder(R.drawable.image_default_c);
        imageRequest.error(R.drawable.image_broken_c);
        imageRequest.into(holder.icon);

        holder.title.setText(item.title);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping before setListener has been called does nothing; the position is the one
                // captured at bind time.
                if (listener != null) listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Plain holder of public fields; the adapter binds only imageUrl and title.
     */
    public static class NavOtherItem {
        public String imageUrl;
        public String title;
        public String subtitle;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
