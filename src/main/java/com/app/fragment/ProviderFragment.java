package com.app.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.w38s.data.ProductModel;
import com.travel.app.ui.VoucherAdapter;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Searchable list of products that can be sorted by price. Taps, search text and sort changes are
 * reported through ProviderListener.
 */
public class ProviderFragment extends Fragment {

    public interface ProviderListener {

        void onItemClick(int position, ProductModel product);

        void onSearch(String key);

        /**
         * Called after a sort has cleared every item's selection and sort order, and before the
         * adapter receives the reordered list.
         */
        void onDataChanged();

    }

    private ProviderListener listener;

    private Context context;
    private ArrayList<ProductModel> products;

    private VoucherAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;

    /**
     * The one the system uses when it restores the fragment. onCreateView then takes the products
     * from the arguments the other constructor saved. The listener is the activity's to set again;
     * until then taps, searches and sorts report to no one.
     */
    public ProviderFragment() {
    }

    /**
     * The products passed in are changed in place: each is deselected when the view is built.
     */
    public ProviderFragment(Context context, ArrayList<ProductModel> products) {

        this.context = context;
        this.products = products;

        final Bundle arguments = new Bundle();
        arguments.putSerializable("products", products);
        setArguments(arguments);

    }

    /**
     * Returns null until onCreateView has run; the same applies to getRecyclerView.
     */
    public VoucherAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setListener(ProviderListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The view and adapter are created once and reused, so the search text, sort order and
        // items survive when the view is recreated.
        if (rootView != null) {
            return rootView;
        }

        // Restored by the system: see the constructor without arguments.
        if (products == null) {
            context = getContext();
            products = (ArrayList<ProductModel>) getArguments().getSerializable("products");
        }

        adapter = new VoucherAdapter();
        rootView = inflater.inflate(R.layout.order_provider_fragment, container, false);

        final EditText search = rootView.findViewById(R.id.search);
        final ImageButton closeButton = rootView.findViewById(R.id.close);
        final MaterialButton sortButton = rootView.findViewById(R.id.button);
        final PopupMenu popupMenu = new PopupMenu(context, sortButton);
        final Menu menu = popupMenu.getMenu();

        final MenuItem lowestFirst = menu.add("Harga Termurah");
        final MenuItem highestFirst = menu.add("Harga Termahal");

        lowestFirst.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                final ArrayList<ProductModel> items = adapter.getItems();

                if (items.size() > 0) {

                    // Every item loses its selection and sort order before reordering. items.set
                    // writes the same object back to its slot.
                    for (int i = 0; i < items.size(); i++) {
                        final ProductModel product = items.get(i);
                        product.setSelected(false);
                        product.setSortOrder(0);
                        items.set(i, product);
                    }

                    // Lowest price first. For example, prices 25000, 5000 and 10000 end up as
                    // 5000, 10000, 25000.
                    Collections.sort(items, new Comparator<ProductModel>() {
                        @Override
                        public int compare(ProductModel data1, ProductModel data2) {
                            return data1.getPrice() - data2.getPrice();
                        }
                    });

                    if (listener != null) listener.onDataChanged();
                    adapter.setItems(items);

                }
                return true;
            }
        });

        highestFirst.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                final ArrayList<ProductModel> items = adapter.getItems();

                if (items.size() > 0) {

                    for (int i = 0; i < items.size(); i++) {
                        final ProductModel product = items.get(i);
                        product.setSelected(false);
                        product.setSortOrder(0);
                        items.set(i, product);
                    }

                    // Highest price first: the reverse of the comparator in the other menu item.
                    Collections.sort(items, new Comparator<ProductModel>() {
                        @Override
                        public int compare(ProductModel data1, ProductModel data2) {
                            return data2.getPrice() - data1.getPrice();
                        }
                    });

                    if (listener != null) listener.onDataChanged();
                    adapter.setItems(items);

                }

                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // The arrow points down while the menu is closed and up while it is open, as set
                // in the click handler below.
                sortButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null, ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_drop_down_24),
                        null);
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_drop_up_24), null);
                popupMenu.show();

            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter.setListener(new VoucherAdapter.VoucherListener() {

            @Override
            public void onItemClick(int position) {

                if (listener != null) {
                    listener.onItemClick(position, adapter.getItem(position));
                }

            }

            @Override
            public boolean onItemLongClick(int position, String text) {

                final ProductModel product = adapter.getItem(position);
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                // Copies only when a clipboard service exists and the text is non-empty. Returning
                // false leaves the long press unhandled.
                if (clipboard != null && !text.isEmpty()) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(product.getName(), text));
                    Toast.makeText(context, R.string.description_copied, Toast.LENGTH_SHORT).show();
                    return true;
                }

                return false;

            }

        });

        recyclerView.setAdapter(adapter);

        // Every product starts deselected before it is added, so the list opens with nothing
        // selected.
        for (int i = 0; i < products.size(); i++) {
            final ProductModel product = products.get(i);
            product.setSelected(false);
            adapter.addItem(product);
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int index, int count, int after) {
                /* DO NOTHING */
            }

            @Override
            public void onTextChanged(CharSequence text, int index, int before, int count) {
                /* DO NOTHING */
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (listener != null) listener.onSearch(editable.toString());
                adapter.getFilter().filter(editable.toString());

                // The clear button is visible only while there is text. Clearing through it runs
                // this method again, which hides the button and re-filters with empty text.
                if (editable.length() == 0) {
                    closeButton.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                }

            }

        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search.setText("");
            }
        });

        return rootView;

    }

}
