/*
 * Handles bottom navigation taps: four items start fixed activities, and the account item opens a
 * bottom sheet grid of extra links defined by JSON stored under other_menu. Each link in that
 * sheet is either a known keyword, which starts an activity or asks to log out, or is passed to
 * DataStore.openUrl. The sheet's tap handler is attached when the dialog shows, alongside the peek
 * height, and a tap dismisses the sheet before acting.
 */
package com.travel.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.DepositActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;
import com.w38s.PriceListActivity;
import com.w38s.SettingsActivity;
import com.w38s.TransactionsActivity;
import com.w38s.data.DataStore;
import com.travel.app.dialog.LogoutDialog;
import com.travel.app.ui.NavOtherAdapter;

import id.traveldata.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationMenus {


    /**
     * Shows nothing when other_menu is absent or holds an empty array. Malformed JSON, or an entry
     * missing title, icon or link, throws JSONException to the caller before any dialog is
     * created.
     */
    private static void showOtherMenu(final Context context) throws JSONException {
        String other_menu = DataStore.getInstance(context).getStorage().get("other_menu", null);
        if (other_menu == null) return;

        View view = View.inflate(context, R.layout.nav_other_dialog, null);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.others);

        JSONArray jsonArray = new JSONArray(other_menu);
        if(jsonArray.length() == 0) return;

        // Example: the entry {title: Top up, icon: ..., link: deposit} becomes an item whose
        // subtitle is deposit, so tapping it starts DepositActivity.
        final ArrayList<NavOtherAdapter.NavOtherItem> items = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject itemJson = jsonArray.getJSONObject(i);

            NavOtherAdapter.NavOtherItem item = new NavOtherAdapter.NavOtherItem();
            item.title = itemJson.getString("title");
            item.imageUrl = itemJson.getString("icon");
            item.subtitle = itemJson.getString("link");
            items.add(item);
        }

        // The adapter and the items list are final so the show and click listeners below can read
        // them; a click position indexes items in the same order as the JSON array.
        final NavOtherAdapter adapter = new NavOtherAdapter(items);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // The peek height matches the inflated content, so the whole grid is visible
                    // when the sheet opens.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }

                adapter.setListener(new NavOtherAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Dismissed before acting, so the sheet is gone whether an activity, the
                        // logout confirmation or a link follows.
                        dialog.dismiss();

                        // "subtitle" holds the item's link
                        String link = items.get(position).subtitle;

                        // Matching is exact and case-sensitive, and several spellings lead to the
                        // same screen; for example, trx, transaksi and transactions all open
                        // TransactionsActivity.
                        switch (link) {
                            case "account":
                            case "akun":
                                context.startActivity(new Intent(context, AccountActivity.class));
                                break;
                            case "balance":
                                context.startActivity(new Intent(context, BalanceActivity.class));
                                break;
                            case "deposit":
                                context.startActivity(new Intent(context, DepositActivity.class));
                                break;
                            case "trx":
                            case "transaksi":
                            case "transactions":
                                context.startActivity(new Intent(context, TransactionsActivity.class));
                                break;
                            case "settings":
                                context.startActivity(new Intent(context, SettingsActivity.class));
                                break;
                            case "exit":
                                // exit does not sign out directly; it asks LogoutDialog to show
                                // its confirmation.
                                LogoutDialog.showLogoutConfirm(context);
                                break;
                            default:
                                // anything else is opened as a link
                                DataStore.getInstance(context).openUrl(items.get(position).subtitle);
                                break;
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * The first four items open an activity. navb_akun opens the "others" sheet instead and leaves
     * the intent null, so nothing else launches. Unknown ids do nothing.
     */
    public static void onNavigationItemSelected(Context context, MenuItem item) {
        Intent intent = null;
        // navb_saldo opens PriceListActivity and navb_favorite opens NotificationsActivity; the
        // target comes from this switch, not from the id names.
        switch (item.getItemId()) {
            case R.id.navb_home:
                intent = new Intent(context, HomeActivity.class);
            break;
            case R.id.navb_saldo:
                intent = new Intent(context, PriceListActivity.class);
            break;
            case R.id.navb_transaksi:
                intent = new Intent(context, TransactionsActivity.class);
            break;
            case R.id.navb_favorite:
                intent = new Intent(context, NotificationsActivity.class);
            break;
            case R.id.navb_akun:
                try {
                    showOtherMenu(context);
                } catch (JSONException e) {
                    // A JSON error is only printed, so the tap then shows no sheet and launches
                    // nothing.
                    e.printStackTrace();
                }
                break;
        }
        if (intent != null) context.startActivity(intent);
    }
}
