/*
 * Drives the price-list screen and the quick-order dialog against the stub server, signed in as a
 * stored user whose products and payments are cached before each test. Tests find rows by their
 * visible text through row and pick the order dialog out of all shown dialogs through orderDialog.
 * After acting, they check both the screen and the server's lists, such as the new transaction and
 * the user's balance.
 */
package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.travel.app.dialog.OrderDialog;
import com.travel.app.ui.PriceListAdapter;
import com.w38s.data.DataStore;

import id.traveldata.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PriceListTest extends StubTest {

    @Before
    public void cacheStartupData() throws Exception {
        signIn("budi");
        // The lists are copied from the server as they stand now, so a test that edits them later
        // must save them again.
        DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveProducts(server.list("products"));
        store.savePayments(server.list("payments"));
    }

    /** The price-list row showing the voucher name. */
    private static View row(Activity activity, String voucher) {
        View list = activity.findViewById(R.id.recyclerView);
        // The list fills only after the screen loads, so the row is awaited. The label's
        // grandparent is taken as the row.
        waitFor(() -> withText(list, voucher) != null);
        return (View) withText(list, voucher).getParent().getParent();
    }

    /** The quick-order dialog among the shown ones (Home shows its own dialogs too). */
    private static Dialog orderDialog() {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            // Every shown dialog is scanned and the last one that is still showing wins, so an
            // order dialog that has closed but is still in the shown list is passed over.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof OrderDialog && d.isShowing()) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void priceListOrdersARowAndOpensItsDetails() throws Exception {
        // Disables the second payment method and caches the payments again, because setup cached
        // them before this change.
        server.list("payments").getJSONObject(1).put("disabled", true);
        DataStore.getInstance(RuntimeEnvironment.getApplication()).savePayments(server.list("payments"));
        Activity a = launch(PriceListActivity.class, new Intent());
        View row = row(a, "Telkomsel 10.000");
        assertNotNull(withText(row, "Rp 10.500"));
        assertNotNull(withText(row, "Tersedia"));
        click(row, "Beli");
        Dialog numberStep = orderDialog();
        TextView phone = numberStep.findViewById(R.id.phoneNumber);
        Shadows.shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ((View) phone.getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals(Intent.ACTION_PICK, Shadows.shadowOf(a).getNextStartedActivity().getAction());
        phone.setText("081299990000");
        numberStep.findViewById(R.id.next).performClick();
        // The dialog moves to its payment step in place, so it is fetched again until its buy
        // button exists.
        waitFor(() -> orderDialog().findViewById(R.id.buttonBuy) != null);
        orderDialog().findViewById(R.id.selectedPaymentLayout).performClick();
        Dialog methods = ShadowDialog.getLatestDialog();
        // One row is bound at position 1, the disabled method, and then at position 0; it must
        // come back enabled, as a recycled row would.
        assertTrue(bindAt(methods.findViewById(R.id.recyclerView), 1, 0).itemView.isEnabled());
        methods.dismiss();
        orderDialog().findViewById(R.id.buttonBuy).performClick();
        Intent details = nextStarted(a, TransactionDetailsActivity.class);
        JSONArray trx = server.list("transactions");
        assertEquals(trx.getJSONObject(trx.length() - 1).getInt("id"), details.getIntExtra("id", 0));
        assertEquals("081299990000", trx.getJSONObject(trx.length() - 1).getString("phone"));
        // The price comes off the balance: 500000 minus 10500 leaves 489500.
        assertEquals(500000 - 10500, server.findUser("budi").getInt("balance"));
    }

    @Test
    public void emptyVoucherCannotBeOrdered() throws Exception {
        JSONArray vouchers = server.list("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            // Only voucher 12 is flagged, and nothing is cached again, so the "Kosong" label and
            // the disabled "Beli" button must come from the server's voucher list.
            if (vouchers.getJSONObject(i).getInt("id") == 12) vouchers.getJSONObject(i).put("empty", true);
        }
        Activity a = launch(PriceListActivity.class, new Intent());
        View row = row(a, "Telkomsel 25.000");
        assertNotNull(withText(row, "Kosong"));
        assertFalse(withText(row, "Beli").isEnabled());

        PriceListAdapter prices = ((PriceListActivity) a).adapter;
        int empty = 0;
        while (prices.getItem(empty).isAvailable()) empty++;
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // One row is bound at the empty item and then at an available one: position 0 when the
        // empty item comes later, since the loop proved the earlier items available, otherwise
        // position 1. The button must end enabled.
        assertTrue(bindAt(list, empty, empty == 0 ? 1 : 0).itemView.findViewById(R.id.button).isEnabled());
        int count = prices.getItemCount();
        // A copy of the first item must be reported as inserted at the old end; with 5 items, that
        // is position 5.
        assertEquals(count, insertedAt(prices, () -> prices.addItem(prices.getItem(0))));
    }

    @Test
    public void unknownCategoryShowsTheError() {
        // An empty product list leaves nothing to show, so the screen must open a dialog with the
        // no-data message.
        DataStore.getInstance(RuntimeEnvironment.getApplication()).saveProducts(new JSONArray());
        launch(PriceListActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tidak ada data yang ditampilkan."));
    }

    @Test
    public void anEmptyFirstCategoryListsTheNextOne() {
        // The providers section answers with an empty first category and a second category holding
        // one entry; the screen must move on and list the second category's voucher.
        server.section("providers", (c, args) -> new JSONObject().put("success", true).put("results", new JSONObject()
                .put("pulsa", new JSONArray()).put("pln", new JSONArray().put(new JSONArray().put(0).put("● Tampilkan Semua")))));
        row(launch(PriceListActivity.class, new Intent()), "Token PLN 20.000");
    }

    @Test
    public void voucherLinkOpensTheDialogForThatVoucher() {
        launch(HomeActivity.class, new Intent().putExtra("voucher_id", 11));
        Dialog numberStep = orderDialog();
        ((TextView) numberStep.findViewById(R.id.phoneNumber)).setText("081299990000");
        numberStep.findViewById(R.id.next).performClick();
        waitFor(() -> withText(orderDialog().getWindow().getDecorView(), "Telkomsel 10.000") != null);
    }

    @Test
    public void buyAgainFillsTheDialogWithTheTransaction() throws Exception {
        // A past transaction with a customer number and an empty phone; "Beli Lagi" must copy the
        // number into the dialog and, after the number step, show the voucher.
        server.list("transactions").put(new JSONObject().put("id", 7).put("username", "budi").put("voucher_id", 31)
                .put("phone", "").put("customer_id", "14234567890").put("price", 20800).put("payment", "balance")
                .put("status", "ok").put("sn", "").put("quantity", 1).put("date", "2026-01-02 09:00"));
        Activity a = launch(TransactionsActivity.class, new Intent());
        waitFor(() -> withText(a.getWindow().getDecorView(), "Beli Lagi") != null);
        click(a.getWindow().getDecorView(), "Beli Lagi");
        Dialog numberStep = orderDialog();
        assertEquals("14234567890", ((TextView) numberStep.findViewById(R.id.customerId)).getText().toString());
        numberStep.findViewById(R.id.next).performClick();
        waitFor(() -> withText(orderDialog().getWindow().getDecorView(), "Token PLN 20.000") != null);
    }
}
