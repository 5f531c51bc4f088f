/*
 * Shows the user's transactions in four tabs (all, then the ok, ip and cl statuses), each with its
 * own TransactionFilter in queries. selectedIndex tracks the current tab and picks which filter
 * the search sheet reads and writes. Applying or resetting a search re-sends this activity's own
 * intent with "s_" extras and finishes, so onCreate rebuilds the filters from those extras and
 * reopens the matching tab. Without a token or username the user is sent to LoginActivity. Tapping
 * a transaction opens its details, and its button starts a new order for the same product and
 * customer.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.data.CategoryItem;
import com.w38s.data.Transaction;
import com.w38s.data.TransactionFilter;
import com.travel.app.dialog.ProductOrderDialog;
import com.app.fragment.TransactionFragment;
import com.travel.app.ui.TransactionAdapter;
import com.travel.app.util.CustomToast;
import com.travel.app.util.NavigationMenus;

import id.traveldata.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class TransactionsActivity extends ContactPickerActivity {

    /**
     * Products loaded from preferences in onCreate; they fill the product dropdown of the search
     * sheet.
     */
    ArrayList<CategoryItem> products;
    /**
     * Exactly four filters, one per tab in pager order (0 all, 1 ok, 2 ip, 3 cl). Handlers change
     * them in place, then set them back.
     */
    ArrayList<TransactionFilter> queries;
    /**
     * Index of the current tab. It is also the index into queries and into the statuses array of
     * the search sheet, so it stays within 0..3.
     */
    int selectedIndex = 0;
    /**
     * Action view of the search menu item. It stays null until onCreateOptionsMenu runs, which is
     * why updateBadge checks it.
     */
    View searchView;

    /**
     * Turns a dd-MM-yyyy string into epoch milliseconds using the device locale. Any text that
     * does not parse, including an empty string, gives 0, which callers read as no date.
     */
    private long parseDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
                getResources().getConfiguration().locale);
        try {
            Date date = dateFormat.parse(dateString);
            return Objects.requireNonNull(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The badge is hidden only when name, number, from date and to date of the current tab's
     * filter are all empty. The product key and status do not affect it. The method runs when the
     * menu is built and on every tab change.
     */
    private void updateBadge() {
        if (searchView != null) {
            searchView.findViewById(R.id.badge).setVisibility(
                    queries.get(selectedIndex).getName().isEmpty()
                    && queries.get(selectedIndex).getSid().isEmpty()
                    && queries.get(selectedIndex).getFromDate().isEmpty()
                    && queries.get(selectedIndex).getToDate().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds a fresh bottom sheet each time the search view is tapped. The fields are bound and
     * filled only once the sheet is shown, so every edit goes to queries[selectedIndex].
     */
    private void showSearchDialog() {
        View sheetView = View.inflate(activity, R.layout.transactions_search_dialog, null);
        BottomSheetDialog searchDialog = new BottomSheetDialog(activity);
        searchDialog.setContentView(sheetView);
        searchDialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Peek height is set to the sheet's measured height, so the sheet opens showing
                // all of its content.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
            }
            AutoCompleteTextView productTextView = sheetView.findViewById(R.id.sProduk);
            TextInputEditText nomorTextView = sheetView.findViewById(R.id.sNomor);
            TextInputEditText fromDateTextView = sheetView.findViewById(R.id.sDate1);
            TextInputEditText toDateTextView = sheetView.findViewById(R.id.sDate2);
            AutoCompleteTextView statusTextView = sheetView.findViewById(R.id.status);

            // fill the fields from the current filter
            productTextView.setText(queries.get(selectedIndex).getName());
            // The fields are filled before the text watchers are added below, so this initial fill
            // does not write back into the filter.
            nomorTextView.setText(queries.get(selectedIndex).getSid());
            fromDateTextView.setText(queries.get(selectedIndex).getFromDate());
            toDateTextView.setText(queries.get(selectedIndex).getToDate());

            if (products.size() != 0) {
                // Slot 0 is the "all" entry, so list index i maps to products[i - 1]. A pick
                // from a dropdown filtered by typed text is looked up by its name in the full
                // list. Picking "all" stores an empty key.
                String[] productNames = new String[products.size() + 1];
                productNames[0] = getString(R.string.__all__);
                for (int i = 0; i < products.size(); i++) {
                    productNames[i + 1] = products.get(i).getName();
                }
                productTextView.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, productNames));
                productTextView.setOnItemClickListener((adapterView, view, position, id) -> {
                    // indexOf compares the picked string with every name. If two products share a
                    // name, the first of them wins.
                    int index = Arrays.asList(productNames).indexOf(adapterView.getItemAtPosition(position));
                    if (index == 0) {
                        TransactionFilter filter = queries.get(selectedIndex);
                        filter.setKey("");
                        queries.set(selectedIndex, filter);
                    } else {
                        TransactionFilter filter = queries.get(selectedIndex);
                        filter.setKey(products.get(index - 1).getId());
                        queries.set(selectedIndex, filter);
                    }
                });
            } else {
                ((LinearLayout) productTextView.getParent().getParent().getParent()).setVisibility(View.GONE);
            }
            // status init
            String[] statuses = {getString(R.string.all_trx),
                    getString(R.string.status_ok),
                    getString(R.string.status_ip),
                    getString(R.string.status_cl)};

            // The statuses array follows tab order, so the status field starts at the current
            // tab's status. For example, on tab 2 it shows the status_ip text.
            statusTextView.setText(statuses[selectedIndex]);

            TransactionFilter filter = queries.get(selectedIndex);
            // The shown status is also written into the filter, so applying without touching the
            // field keeps the current tab.
            filter.setStatus(statuses[selectedIndex]);
            queries.set(selectedIndex, filter);
            statusTextView.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, statuses));
            statusTextView.setOnItemClickListener((adapterView, view, index, id) -> {
                TransactionFilter tabFilter = queries.get(selectedIndex);
                // The picked status string is stored as is. After Apply, onCreate maps it back to
                // a tab index, so picking the ip status moves the search to tab 2.
                tabFilter.setStatus((String) adapterView.getItemAtPosition(index));
                queries.set(selectedIndex, tabFilter);
            });


            fromDateTextView.setOnClickListener(new DatePickerClickListener(fromDateTextView,
                    getResources().getString(R.string.from_date)));
            toDateTextView.setOnClickListener(new DatePickerClickListener(toDateTextView,
                    getResources().getString(R.string.to_date)));

            // Apply reuses the current intent, so other extras it carries are kept. It overwrites
            // the six filter extras, then restarts this activity and finishes the old one.
            sheetView.findViewById(R.id.sButton1).setOnClickListener(view -> {
                dialog.dismiss();

                Intent intent = getIntent();

                intent.putExtra("s_key", queries.get(selectedIndex).getKey());
                intent.putExtra("s_name", queries.get(selectedIndex).getName());
                intent.putExtra("s_sid", queries.get(selectedIndex).getSid());
                intent.putExtra("s_from_date", queries.get(selectedIndex).getFromDate());
                intent.putExtra("s_to_date", queries.get(selectedIndex).getToDate());
                intent.putExtra("s_status", queries.get(selectedIndex).getStatus());
                startActivity(intent);
                finish();
            });
            // Reset clears every text extra. It passes the tab index as a digit string in
            // s_status, which onCreate accepts for tabs 1 to 3, so the same tab reopens with an
            // empty filter. Index 0 ends in the all branch.
            sheetView.findViewById(R.id.sButton2).setOnClickListener(view -> {
                dialog.dismiss();

                Intent intent = getIntent();
                intent.putExtra("animation", "");
                intent.putExtra("s_key", "");
                intent.putExtra("s_name", "");
                intent.putExtra("s_sid", "");
                intent.putExtra("s_from_date", "");
                intent.putExtra("s_to_date", "");
                intent.putExtra("s_status", String.valueOf(selectedIndex));
                startActivity(intent);
                finish();
            });
            // These watchers copy each edit into the current tab's filter as it is typed. The
            // product key is set only by the dropdown click above.
            productTextView.addTextChangedListener(new FilterWatcher("s_name"));
            nomorTextView.addTextChangedListener(new FilterWatcher("s_sid"));
            statusTextView.addTextChangedListener(new FilterWatcher("s_status"));
            fromDateTextView.addTextChangedListener(new FilterWatcher("s_from_date"));
            toDateTextView.addTextChangedListener(new FilterWatcher("s_to_date"));
        });
        searchDialog.show();
    }

    /**
     * The transactions item is skipped because this screen is already showing. Any other item goes
     * to NavigationMenus.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_transaksi) {
            NavigationMenus.onNavigationItemSelected(activity, item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0, 0 turns off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);
        // finish is called before starting the login screen, and the return skips all view setup,
        // so nothing below runs for a logged-out user.
        if (preferences.getToken().isEmpty() || preferences.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        overridePendingTransition(0, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        products = preferences.getProducts();

        // One empty filter per tab. Only the slot chosen below gets the filter carried in the
        // intent.
        queries = new ArrayList<>();
        queries.add(new TransactionFilter());
        queries.add(new TransactionFilter());
        queries.add(new TransactionFilter());
        queries.add(new TransactionFilter());

        TransactionFilter query = new TransactionFilter();
        query.setKey(getIntent().getStringExtra("s_key"));
        query.setName(getIntent().getStringExtra("s_name"));
        query.setSid(getIntent().getStringExtra("s_sid"));
        query.setFromDate(getIntent().getStringExtra("s_from_date"));
        query.setToDate(getIntent().getStringExtra("s_to_date"));
        String statusExtra = getIntent().getStringExtra("s_status");
        // s_status can be a status label, from the Apply button, or a digit from 1 to 3, from the
        // Reset button. Any other value, or none, means the all tab. Only that branch sets the
        // status here; the other tabs get their status when the tab is selected.
        if (statusExtra != null) {
            if (statusExtra.equals(getString(R.string.status_ok)) || statusExtra.equals("1")) {
                selectedIndex = 1;
            } else if (statusExtra.equals(getString(R.string.status_ip)) || statusExtra.equals("2")) {
                selectedIndex = 2;
            } else if (statusExtra.equals(getString(R.string.status_cl)) || statusExtra.equals("3")) {
                selectedIndex = 3;
            } else {
                query.setStatus(getString(R.string.all_trx));
                selectedIndex = 0;
            }
        } else {
            query.setStatus(getString(R.string.all_trx));
            selectedIndex = 0;
        }
        // The filter from the intent goes to the tab it names. For example, s_status "2" puts it
        // in queries[2], and the other three stay empty.
        queries.set(selectedIndex, query);

        BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
        navigation.setItemIconTintList(null);

        // The badge belongs to the favorite item. It starts hidden with a three-character limit
        // and is handed to every tab fragment.
        BadgeDrawable badge = navigation.getOrCreateBadge(R.id.navb_favorite);
        badge.setVisible(false);
        badge.setMaxCharacterCount(3);

        Menu menu = navigation.getMenu();

        MenuItem transactionsItem = menu.findItem(R.id.navb_transaksi);
        transactionsItem.setIcon(R.drawable.nav_bottom_transactions_c);
        transactionsItem.setChecked(true);

        // The menu font is applied to every top-level item and to each item of any non-empty
        // submenu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }

            }
            applyFontToMenuItem(menuItem);
        }

        ViewPager viewPager = findViewById(R.id.pager);
        final TabLayout tabLayout = findViewById(R.id.tabs);

        // A single listener shared by all four tabs, including fragments the system restored.
        TransactionAdapter.TransactionListener listener = new TransactionAdapter.TransactionListener() {
            @Override
            public void onItemClick(View view, int position, Transaction transaction) {
                Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                intent.putExtra("id", transaction.getId());
                startActivity(intent);
            }

            @Override
            public void onButtonClick(View view, int position, Transaction transaction) {
                // The order dialog is filled with the tapped transaction's product, customer id
                // and phone number. Contact picks are handled by showContactPicker on this
                // activity.
                ProductOrderDialog.ProductOrderBuilder builder =
                        new ProductOrderDialog.ProductOrderBuilder(TransactionsActivity.this);
                builder.setProductId(transaction.getProductId());
                builder.setCustomerId(transaction.getCustomerId());
                builder.setPhoneNumber(transaction.getPhoneNumber());
                builder.setListener(new ProductOrderDialog.ProductOrderListener() {
                    @Override
                    public void onCustomerContactPick(TextInputEditText customerId) {
                        showContactPicker(customerId);
                    }

                    @Override
                    public void onMessage(String message) {
                        CustomToast.makeToast(activity, message,
                                Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }

                    @Override
                    public void onPhoneContactPick(TextInputEditText phoneNumber) {
                        showContactPicker(phoneNumber);
                    }

                    @Override
                    public void onOrderCreated(int tid) {
                        // A successful order closes this list and opens the details of the new
                        // transaction id.
                        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                        intent.putExtra("id", tid);
                        finish();
                        startActivity(intent);
                    }
                });
                builder.build().startOrder();
            }
        };

        // Tabs the system restored are shown in place of the new ones below, so they get the listener too.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TransactionFragment) ((TransactionFragment) fragment).setItemListener(listener);
        }

        // Each tab fragment gets its own filter object from queries. Later changes to that filter,
        // such as a status set on tab selection, change the same object the fragment holds.
        TransactionsPagerAdapter adapter = new TransactionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TransactionFragment("all", queries.get(0), badge,
                listener), getString(R.string.all_trx));
        adapter.addFragment(new TransactionFragment("ok", queries.get(1), badge,
                listener), getString(R.string.status_ok));
        adapter.addFragment(new TransactionFragment("ip", queries.get(2), badge,
                listener), getString(R.string.status_ip));
        adapter.addFragment(new TransactionFragment("cl", queries.get(3), badge,
                listener), getString(R.string.status_cl));
        viewPager.setAdapter(adapter);

        // The tabs are built from the adapter's page titles, one per fragment.
        tabLayout.setupWithViewPager(viewPager);

        // Tab 0 is already current after setAdapter, so only tabs 1 to 3 need an explicit jump.
        if (selectedIndex >= 1 && selectedIndex <= 3) {
            viewPager.setCurrentItem(selectedIndex);
        }

        // This listener is added after setCurrentItem, so the starting tab does not pass through
        // it. The starting selectedIndex comes from the intent instead.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab change re-aims the search sheet and the badge at that tab's filter.
                selectedIndex = tab.getPosition();
                switch (tab.getPosition()) {
                    // Any position other than 1 to 3 is treated as the all tab.
                    default: {
                        TransactionFilter filter = queries.get(0);
                        filter.setStatus(getString(R.string.all_trx));
                        queries.set(0, filter);
                        break;
                    }
                    case 1: {
                        TransactionFilter filter = queries.get(1);
                        filter.setStatus(getString(R.string.status_ok));
                        queries.set(1, filter);
                        break;
                    }
                    case 2: {
                        TransactionFilter filter = queries.get(2);
                        filter.setStatus(getString(R.string.status_ip));
                        queries.set(2, filter);
                        break;
                    }
                    case 3: {
                        TransactionFilter filter = queries.get(3);
                        filter.setStatus(getString(R.string.status_cl));
                        queries.set(3, filter);
                        break;
                    }
                }
    
                // The badge now reflects the newly selected tab's filter.
                updateBadge();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // apply the typeface to the tab titles
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        // Child 0 of the TabLayout is the strip that holds one view per tab. Each TextView inside
        // a tab view gets the bold typeface.
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item always sits on the toolbar and uses a custom view holding the badge.
        MenuItem searchItem = menu.add(R.string.search);
        searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView = View.inflate(activity, R.layout.search_menu_item, null);
        // Called once searchView exists, so the badge matches the filter the intent restored.
        updateBadge();
        searchItem.setActionView(searchView);
        searchView.setOnClickListener(view -> showSearchDialog());
        return true;
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by tab position. addFragment must
     * add both together so positions stay aligned.
     */
    static class TransactionsPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();

        TransactionsPagerAdapter(FragmentManager fm) {
            // resume only the visible fragment
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        void addFragment(Fragment fragment, String pageTitle) {
            fragments.add(fragment);
            pageTitles.add(pageTitle);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }
    }

    /**
     * One instance per date field. dateLabel tells the from-date picker apart from the to-date
     * picker by comparing it with the from_date string.
     */
    class DatePickerClickListener implements View.OnClickListener {

        TextInputEditText dateField;
        String dateLabel;

        DatePickerClickListener(TextInputEditText dateField, String dateLabel) {
            this.dateField = dateField;
            this.dateLabel = dateLabel;
        }

        @Override
        public void onClick(View view) {
            final CalendarView calendar = new CalendarView(activity);
            // Dates after today cannot be picked.
            calendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
            if (dateLabel.equals(getResources().getString(R.string.from_date))) {
                if (!queries.get(selectedIndex).getFromDate().isEmpty()) {
                    long defaultDate = parseDate(queries.get(selectedIndex).getFromDate());
                    if (defaultDate != 0) {
                        calendar.setDate(defaultDate);
                    }
                }
            } else {
                // The to-date picker cannot go earlier than the stored from date. When the from
                // date is empty or does not parse, parseDate gives 0 and no minimum is set.
                long minTime = parseDate(queries.get(selectedIndex).getFromDate());
                if (minTime != 0) {
                    calendar.setMinDate(minTime);
                }
                if (!queries.get(selectedIndex).getToDate().isEmpty()) {
                    long defaultDate = parseDate(queries.get(selectedIndex).getToDate());
                    if (defaultDate != 0) {
                        calendar.setDate(defaultDate);
                    }
                }
            }
            // The field is emptied only once the calendar has read the stored dates.
            dateField.setText("");
            // Picking a day fills the field and dismisses the dialog. Closing the dialog without a
            // pick leaves the field empty, and its watcher then clears that date in the filter.
            final Dialog datePickerDialog = new MaterialAlertDialogBuilder(activity).setTitle(dateLabel).setView(calendar).create();
            datePickerDialog.setOnShowListener(dialogInterface ->
                    calendar.setOnDateChangeListener((calendarView, year, month, dayOfMonth) -> {
                        String dayString = String.valueOf(dayOfMonth);
                        // CalendarView months start at 0, so 1 is added to get the calendar month
                        // number.
                        String monthString = String.valueOf(month + 1);
                        String yearString = String.valueOf(year);

                        // Zero-padding keeps the text in the dd-MM-yyyy form that parseDate reads.
                        // For example, dayOfMonth = 7 and month = 0 give "07-01-" followed by the year.
                        if (dayString.length() == 1) dayString = "0" + dayString;
                        if (monthString.length() == 1) monthString = "0" + monthString;

                        String dateString = dayString + "-" + monthString + "-" + yearString;

                        // This setText fires the field's FilterWatcher, which stores the new date
                        // in the current tab's filter.
                        dateField.setText(dateString);
                        dialogInterface.dismiss();
                    }));

            datePickerDialog.show();
        }
    }

    /**
     * Maps one search field, named by its intent-extra key, to the matching setter on the current
     * tab's filter. Only afterTextChanged does any work.
     */
    class FilterWatcher implements TextWatcher {

        String filterKey;

        FilterWatcher(String filterKey) {
            this.filterKey = filterKey;
        }


        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (filterKey) {
                case "s_name":
                    // The "all" label from the product dropdown is stored as an empty name. That
                    // keeps the badge hidden and sends an empty s_name on Apply.
                    if (editable.toString().equals(getResources().getString(R.string.__all__))) {
                        TransactionFilter filter = queries.get(selectedIndex);
                        filter.setName("");
                        queries.set(selectedIndex, filter);
                    } else {
                        TransactionFilter filter = queries.get(selectedIndex);
                        filter.setName(editable.toString());
                        queries.set(selectedIndex, filter);
                    }
                    break;
                case "s_sid":
                    // filter is declared in this case and reused by the two cases below, since all
                    // switch cases share one scope.
                    TransactionFilter filter = queries.get(selectedIndex);
                    filter.setSid(editable.toString());
                    queries.set(selectedIndex, filter);
                    break;
                case "s_from_date":
                    filter = queries.get(selectedIndex);
                    filter.setFromDate(editable.toString());
                    queries.set(selectedIndex, filter);
                    break;
                case "s_to_date":
                    filter = queries.get(selectedIndex);
                    filter.setToDate(editable.toString());
                    queries.set(selectedIndex, filter);
                    break;
            }
        }
    }
}
