/*
 * Binds product models to card rows in a RecyclerView. Each bind picks the grid or list sub-layout
 * from viewMode, fills the paired views of both, and loads the image into both image views when
 * images are on. The buy label comes from the stored button label for the product and voucher.
 * Items are added, inserted or removed one at a time with matching change notifications,
 * setShowImages rebinds everything after a settings change, and clicks are reported by position
 * through ProductListener.
 */
package com.travel.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.data.DataStore;
import com.w38s.data.ProductModel;

import id.traveldata.android.R;

import java.util.ArrayList;

/**
 * Product list whose rows hold both a grid and a list sub-layout, with only one of them visible.
 * imagesShown decides whether images are shown, and viewMode decides which sub-layout is used.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductViewHolder>
{
    /**
     * Owned by the adapter and changed only through addItem, insertItem and removeItem, each of
     * which sends the matching notification.
     */
    private final ArrayList<ProductModel> items = new ArrayList<>();
    /**
     * The shared data store, read for the image and layout settings, the button labels and the
     * product names.
     */
    private final DataStore prefs;
    private boolean imagesShown;
    /**
     * Only the exact value "grid" selects the grid sub-layout. Any other value falls back to the
     * list sub-layout, even while images are shown.
     */
    private String viewMode;
    /**
     * Stays set after setShowImages switches modes, so returning to grid reuses the size measured
     * earlier.
     */
    private LinearLayout.LayoutParams gridLayoutParams;
    /**
     * Null until setListener is called; rows bound before then get no click handlers.
     */
    private ProductListener listener;

    public ProductListAdapter(Context context) {
        prefs = DataStore.getInstance(context);
        boolean showImages = prefs.isShowImages();
        // Assigns imagesShown from the image setting. With images off, viewMode is forced to "list"
        // whatever layout is stored.
        viewMode = (imagesShown = showImages) ? prefs.getProductLayout() : "list";
    }

    public void addItem(@NonNull ProductModel item) {
        items.add(item);
        // The new item is always last, so after the add its index is the size minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    public ProductModel getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return items.get(position);
    }

    public ProductListener getListener() {
        return listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductViewHolder holder, final int position) {
        ProductModel item = items.get(position);

        if (viewMode.equals("grid")) {
            // Before layout the image area has no width, so the first grid bind waits until after
            // layout. The params built there are then reused for every later grid row, giving all
            // rows the same square size.
            if (gridLayoutParams == null) {
                // Make the image area square once its width is known
                holder.card.post(new Runnable() {
                    @Override
                    public void run() {
                        // Height is set to the measured width: a 320 px wide area becomes 320 px
                        // tall.
                        gridLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
                        // Each row bound while the params are still null posts its own runnable,
                        // so each row builds params from its own width, and the field keeps those
                        // of the runnable that runs last.
                        holder.imageLayout.setLayoutParams(gridLayoutParams);
                    }
                });
            } else {
                holder.imageLayout.setLayoutParams(gridLayoutParams);
            }

            // Both sub-layouts exist in every row, so one is shown and the other hidden on every
            // bind; a recycled holder would otherwise keep the visibility from its previous mode.
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        } else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        // One label serves both text buy buttons, whichever of them is visible.
        final String text = prefs.getButtonLabel(item.getProductId(), item.getVoucher());
        holder.buyButton.setText(text);
        holder.buyButton2.setText(text);

        // Both images are reset to the default first, so a recycled holder never shows the
        // previous product's picture while the new one loads.
        if (imagesShown) {
            final Context context = holder.image.getContext();
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));
            holder.image2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_default));

            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);

            final String imageUrl = item.getImageUrl();
            // One load fills both image views, so the grid and list sub-layouts always show the
            // same bitmap or the same broken image. The holder keeps its one target, since
            // Picasso holds targets only weakly, and a load into it cancels the row's earlier one.
            if (holder.target == null) holder.target = new Target() {
                @Override
                public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
                    // A failed load leaves the broken-image drawable in both views instead of the
                    // default.
                    holder.image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                    holder.image2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_broken));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(bitmap);
                    holder.image2.setImageBitmap(bitmap);
                }
            };
            // The callbacks arrive later on the main thread, after the defaults above are already
            // in place.
            Picasso.get().load(imageUrl).into(holder.target);

            // With images shown, the image buy button replaces the second text buy button. Without
            // images, the text button is shown instead.
            holder.buyImageButton.setVisibility(View.VISIBLE);
            holder.buyButton2.setVisibility(View.GONE);
        } else {
            // The image views are hidden, not cleared, so they keep whatever they showed last
            // until images are turned on and the row is rebound.
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);

            holder.buyImageButton.setVisibility(View.GONE);
            holder.buyButton2.setVisibility(View.VISIBLE);
        }

        holder.provider.setText(item.getProvider());

        // getProductById must return a product for every id in this list; its name is read
        // directly.
        holder.product.setText(prefs.getProductById(item.getProductId()).getName());
        holder.voucher.setText(item.getVoucher());

        holder.price.setText(item.getPriceStr());

        holder.provider2.setText(item.getProvider());
        holder.voucher2.setText(item.getVoucher());
        holder.price2.setText(item.getPriceStr());

        // Any non-zero shipping code shows the shipping icon in both sub-layouts.
        if (item.getShippingCode() != 0) {
            holder.shippingIcon.setVisibility(View.VISIBLE);
            holder.shipping2Icon.setVisibility(View.VISIBLE);
        } else {
            holder.shippingIcon.setVisibility(View.GONE);
            holder.shipping2Icon.setVisibility(View.GONE);
        }

        // Handlers are attached only if a listener is set at bind time. Every buy control reports
        // the same onBuyClick.
        if (listener != null) {
            // setOnClickListener replaces any handler left from the holder's earlier row, so each
            // tap reports the position of this bind.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuyClick(position);
                }
            });
            holder.buyImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuyClick(position);
                }
            });
            holder.buyButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBuyClick(position);
                }
            });
        }
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.product_list, parent, false);
        return new ProductViewHolder(view);
    }

    /**
     * Click handlers capture the position at bind time, so the rows after the removed one are
     * rebound to refresh it.
     */
    public void removeItem(int index) {
        // Throws for an index outside the list before any notification is sent.
        items.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index,items.size());
    }

    /**
     * position must be between 0 and the current size, inclusive. As in removeItem, the rows
     * after the new one are rebound to refresh their click handlers' positions.
     */
    public void insertItem(int position,ProductModel item) {
        items.add(position, item);
        notifyItemInserted(position);
        // The second argument is a count of rows after the new one: inserting at 2 into a list
        // that now has 6 items gives 6 - 2 - 1 = 3, rebinding rows 3 to 5; inserting at the end
        // gives 0.
        notifyItemRangeChanged(position + 1, items.size() - position - 1);
    }

    public void setListener(ProductListener listener) {
        // Takes effect only for rows bound afterwards; rows already on screen keep their earlier
        // handlers until they are rebound.
        this.listener = listener;
    }

    /**
     * Re-reads the stored layout on every call and rebinds all rows, because both modes change
     * visibility in every row.
     */
    public void setShowImages(boolean showImages) {
        this.viewMode = showImages ? prefs.getProductLayout() : "list";
        // viewMode and imagesShown are both updated before the notification, so the rebind sees a
        // matching pair.
        this.imagesShown = showImages;
        notifyDataSetChanged();
    }

    /**
     * Both callbacks get the position captured at bind time, and getItem turns it back into the
     * model.
     */
    public interface ProductListener {
        void onBuyClick(int position);
        void onItemClick(int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Paired fields (price and price2, voucher and voucher2, and so on) receive the same data, so
     * whichever sub-layout is visible shows it.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder
    {
        MaterialCardView card;
        LinearLayout gridLayout;
        RelativeLayout listLayout;
        RelativeLayout imageLayout;

        ImageView image;
        ImageView image2;
        ImageView shippingIcon;
        ImageView shipping2Icon;
        TextView voucher;
        TextView provider;
        TextView product;
        TextView price;
        TextView voucher2;
        TextView provider2;
        TextView price2;
        MaterialButton buyButton;
        ImageButton buyImageButton;
        MaterialButton buyButton2;
        /**
         * The row's reusable Picasso target, created on its first bind with images on and then
         * kept for the holder's lifetime.
         */
        Target target;

        /**
         * Looks up every view once, so binds only set data; an id missing from product_list leaves
         * its field null.
         */
        ProductViewHolder(@NonNull View view) {
            super(view);

            card = view.findViewById(R.id.materialCardView);
            gridLayout = view.findViewById(R.id.grid);
            listLayout = view.findViewById(R.id.list);
            imageLayout = view.findViewById(R.id.imageLayout);
            image = view.findViewById(R.id.image);
            image2 = view.findViewById(R.id.image2);
            shippingIcon = view.findViewById(R.id.shipping);
            shipping2Icon = view.findViewById(R.id.shipping2);
            voucher = view.findViewById(R.id.voucher);
            provider = view.findViewById(R.id.provider);
            product = view.findViewById(R.id.product);
            price = view.findViewById(R.id.price);
            voucher2 = view.findViewById(R.id.voucher2);
            provider2 = view.findViewById(R.id.provider2);
            price2 = view.findViewById(R.id.price2);
            buyButton = view.findViewById(R.id.buttonBuy);
            buyImageButton = view.findViewById(R.id.buttonBuy2);
            buyButton2 = view.findViewById(R.id.buttonBuy3);
        }
    }
}
