/*
 * Exposes methods that scripts in a WebView page can call, because each method carries
 * @JavascriptInterface. The navigation methods build an explicit Intent for a screen, put their
 * ids in it as extras and start it from the held activity. The dialog and toast methods post their
 * work to the UI thread, because these calls arrive on a background thread. The bottom sheet path
 * hands off to BottomSheetTask, and the activity field is package-visible so the sheet helpers can
 * inflate views and show dialogs against it.
 */
package com.travel.app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.LoginActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.data.DataStore;

import id.traveldata.android.R;

import org.json.JSONArray;

public class WebAppBridge {
    /**
     * Package-visible so that BottomSheetTask and CloseButtonListener can reach the hosting
     * activity through the bridge.
     */
    final Activity activity;
    private final DataStore prefs;

    /**
     * Instantiate the interface and set the context.
     */
    public WebAppBridge(Activity activity) {
        this.activity = activity;
        // The DataStore is obtained once for each bridge, and openURL relies on it to resolve and
        // open links.
        prefs = DataStore.getInstance(activity);
    }

    /**
     * Blog single post page.
     */
    @JavascriptInterface
    public void blogSinglePostPage (int id) {
        Intent intent = new Intent(activity, BlogSinglePostActivity.class);
        // The id travels as an int extra under "id", so the receiving screen must read it as an
        // int, unlike orderPage, whose "id" extra is a String.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * Deposit details page.
     */
    @JavascriptInterface
    public void depositDetailsPage (int id) {
        Intent intent = new Intent(activity, DepositDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * Get app package name.
     */
    @JavascriptInterface
    public String getAppPackageName () {
        // Returned as a fixed literal rather than read from the package manager, so it changes
        // only when this line is edited.
        return "id.example.android";
    }

    /**
     * Get app version code.
     */
    @JavascriptInterface
    public int getAppVersionCode () {
        // Like the package name, a fixed literal that scripts receive as-is; the same holds for
        // the version name below.
        return 210429;
    }

    /**
     * Get app version name.
     */
    @JavascriptInterface
    public String getAppVersionName () {
        return "21.04.29";
    }

    /**
     * Get favorites data.
     */
    @JavascriptInterface
    public String getFavorites () {
        JSONArray data = new JSONArray();
        // Opens a fresh readable database on each call and closes both the cursor and the database
        // before returning, so no handle outlives the call.
        SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        // Rows come back in ascending last_order, with ties broken by descending id, and only
        // voucher_id is read from each row.
        Cursor c = db.rawQuery("select * from favorites order by last_order, id desc", null);
        int count = c.getCount();
        // With an empty table the count is zero, so the loop never reads the cursor and the result
        // is the string []; two rows with voucher ids 3 and 7, in that order, give [3,7].
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            data.put(c.getInt(c.getColumnIndex("voucher_id")));
            c.moveToNext();
        }
        c.close();
        db.close();
        return data.toString();
    }

    /**
     * Login page.
     */
    @JavascriptInterface
    public void loginPage () {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Open link.
     */
    @JavascriptInterface
    public void openURL (String url) {
        // DataStore first makes the incoming link absolute and then opens it; this method only
        // chains the two calls.
        prefs.openUrl(prefs.toAbsoluteUrl(url));
    }

    /**
     * Order page.
     */
    @JavascriptInterface
    public void orderPage (String voucher_id) {
        // The overloads all start the same screen and add extras cumulatively: the voucher id as a
        // String under "id", then provider_id as an int, then phone, then customer_id. A screen
        // started by a shorter overload finds the later extras absent.
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("id", voucher_id);
        activity.startActivity(intent);
    }

    /**
     * Order page with provider id.
     */
    @JavascriptInterface
    public void orderPage (String voucher_id, int provider_id) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("id", voucher_id);
        intent.putExtra("provider_id", provider_id);
        activity.startActivity(intent);
    }

    /**
     * Order page with provider id and phone number.
     */
    @JavascriptInterface
    public void orderPage (String voucher_id, int provider_id, String phone) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("id", voucher_id);
        intent.putExtra("provider_id", provider_id);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    /**
     * Order page with provider id, phone number and customer id.
     */
    @JavascriptInterface
    public void orderPage (String voucher_id, int provider_id, String phone, String customer_id) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("id", voucher_id);
        intent.putExtra("provider_id", provider_id);
        intent.putExtra("phone", phone);
        intent.putExtra("customer_id", customer_id);
        activity.startActivity(intent);
    }

    /**
     * Product details page.
     */
    @JavascriptInterface
    public void productDetailsPage (int id) {
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * Show a common alert.
     */
    @JavascriptInterface
    public void showAlert (final String title, final String message) {
        // The builder and the dialog must be created on the UI thread, so the work is posted
        // there. Because the dialog is non-cancelable, only the close button, whose handler is
        // empty and which dismisses the dialog by default, can close it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialAlertDialogBuilder(activity).setTitle(title).setCancelable(false).setMessage(message).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    /**
     * Show an alert styled by type.
     */
    @JavascriptInterface
    public void showAlert (final String title, final String message, final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reuses the error-dialog layout but hides its own footer and button, so the
                // builder's positive button is the only way out.
                final View view = View.inflate(activity, R.layout.dialog_error, null);
                RelativeLayout header = view.findViewById(R.id.header);
                ((TextView) view.findViewById(R.id.title)).setText(title);
                view.findViewById(R.id.footer).setVisibility(View.GONE);
                ImageView icon = view.findViewById(R.id.icon);
                // The type picks the header colour and icon; any other string, for example
                // "notice", falls through to the info styling.
                switch (type) {
                    case "success":
                        header.setBackgroundColor(activity.getResources().getColor(R.color.success));
                        icon.setImageResource(R.drawable.ic_check_black_24dp);
                        break;
                    case "warning":
                        header.setBackgroundColor(activity.getResources().getColor(R.color.warning));
                        icon.setImageResource(R.drawable.ic_warning_black_24dp);
                        break;
                    case "error":
                        header.setBackgroundColor(activity.getResources().getColor(R.color.danger));
                        icon.setImageResource(R.drawable.ic_close_black_24dp);
                        break;
                    default:
                        header.setBackgroundColor(activity.getResources().getColor(R.color.info));
                        icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
                        break;
                }
                ((TextView) view.findViewById(R.id.message)).setText(message);
                view.findViewById(R.id.button).setVisibility(View.GONE);
                new MaterialAlertDialogBuilder(activity).setView(view).setCancelable(false).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    /**
     * Show a bottom sheet with html content.
     */
    @JavascriptInterface
    public void showBottomSheetDialog (String title, String content) {
        // Defaults to a cancelable sheet, which back, an outside tap or the close button can
        // dismiss.
        this.showBottomSheetDialog(title, content, true);
    }

    /**
     * Show a bottom sheet with html content.
     */
    @JavascriptInterface
    public void showBottomSheetDialog (String title, String content, boolean cancelable) {
        // Deferred to BottomSheetTask on the UI thread, where views may be inflated and dialogs
        // shown.
        activity.runOnUiThread(new BottomSheetTask(this, title, content, cancelable));
    }

    /**
     * Show a toast message.
     */
    @JavascriptInterface
    public void showToast (String type, final String message) {
        // The type string is mapped here, off the UI thread, to a CustomToast constant, and an
        // unknown string such as "notice" gets the default type. The resulting value is captured
        // by the posted runnable.
        int type_id;
        switch (type) {
            case "success":
                type_id = CustomToast.TYPE_SUCCESS;
                break;
            case "error":
                type_id = CustomToast.TYPE_ERROR;
                break;
            case "warning":
                type_id = CustomToast.TYPE_WARNING;
                break;
            case "info":
                type_id = CustomToast.TYPE_INFO;
                break;
            default:
                type_id = CustomToast.TYPE_DEFAULT;
                break;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, type_id).show();
            }
        });
    }

    /**
     * Transaction details page.
     */
    @JavascriptInterface
    public void transactionDetailsPage (int id) {
        // Same pattern as the other detail pages: an int "id" extra on an explicit intent.
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }
}
