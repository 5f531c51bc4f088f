/*
 * Tests the product details screen for one voucher id: its labels, the buy button opening
 * OrderDialog, the favourite star writing to the local database, and the review and buyer sheets
 * that load more rows as they are scrolled. Each test launches details by id, then waits for a
 * count label filled from the server ("6" reviews, "7" sold) before touching the screen.
 */
package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.travel.app.dialog.OrderDialog;
import com.travel.app.ui.ProductTransactionAdapter;
import com.travel.app.util.DatabaseHelper;
import com.w38s.data.Customer;
import com.w38s.data.DataStore;

import id.traveldata.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProductTest extends StubTest {

    @Before
    public void cacheStartupData() throws Exception {
        signIn("budi");
        DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveProducts(server.list("products"));
        store.savePayments(server.list("payments"));
    }

    /**
     * Reads the text view inside the latest toast's custom view, so it expects the toast to be
     * built from a layout holding R.id.toast_text.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Waits for the sheet's first page, then scrolls it to the bottom as the user does. */
    private static void scrollToBottom(View list) {
        // The latest dialog is taken as the sheet, so this must run right after the sheet opens.
        NestedScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.nestedScrollView);
        // Five rows make the first page; scrolling before they arrive would have nothing to load
        // beyond.
        waitFor(() -> ((RecyclerView) list).getAdapter().getItemCount() == 5);
        // The largest scroll offset is content height minus viewport height; for example, 1200
        // minus 800 gives 400, which brings the last row into view.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    private Activity details(int id) {
        return launch(ProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", id));
    }

    @Test
    public void detailsShowTheVoucherAndBuyOpensTheOrder() {
        Activity a = details(11);
        waitFor(() -> "6".contentEquals(((TextView) a.findViewById(R.id.review)).getText()));
        assertEquals("Telkomsel 10.000", ((TextView) a.findViewById(R.id.voucher)).getText().toString());
        assertEquals("Rp 10.500", ((TextView) a.findViewById(R.id.price)).getText().toString());
        assertEquals("Pulsa", ((TextView) a.findViewById(R.id.productName)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.carouselView).getVisibility());
        a.findViewById(R.id.buttonBuy).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof OrderDialog);
        assertNotNull(d.findViewById(R.id.phoneNumber));
    }

    @Test
    public void starAddsAndRemovesTheFavourite() {
        Activity a = details(11);
        waitFor(() -> "6".contentEquals(((TextView) a.findViewById(R.id.review)).getText()));
        SQLiteDatabase db = new DatabaseHelper(a).getReadableDatabase();
        a.findViewById(R.id.buttonFavorite).performClick();
        assertEquals("Ditambahkan ke favorit", toast());
        // A favourite row is keyed by voucher, product and provider together.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=11 AND product_id='pulsa' AND provider_id=1"));
        a.findViewById(R.id.buttonFavorite).performClick();
        assertEquals("Dihapus dari favorit", toast());
        // Counting the whole table shows that the second click removed the row and left nothing
        // behind.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "favorites"));
    }

    @Test
    public void reviewsLoadPageByPage() {
        Activity a = details(11);
        waitFor(() -> "6".contentEquals(((TextView) a.findViewById(R.id.review)).getText()));
        a.findViewById(R.id.layoutReview).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        scrollToBottom(sheet);
        // The sixth review lies beyond a five-row first page, so its text appears only after the
        // next page loads.
        waitFor(() -> withText(sheet, "Cepat masuk, mantap (6)") != null);
        assertNotNull(withText(sheet, "Tamu"));
    }

    @Test
    public void buyersLoadPageByPage() throws Exception {
        // Replaces the transactions with seven for voucher 11, of which only the first belongs to
        // the signed-in user; the phones run from 08125550001 to 08125550007.
        server.db.put("transactions", new JSONArray());
        for (int i = 1; i <= 7; i++) {
            server.list("transactions").put(new JSONObject().put("id", i).put("username", i == 1 ? "budi" : "")
                    .put("voucher_id", 11).put("phone", "0812555000" + i)
                    .put("customer_id", "").put("date", "0" + i + "-02-2026"));
        }
        Activity a = details(11);
        waitFor(() -> "7".contentEquals(((TextView) a.findViewById(R.id.sold)).getText()));
        a.findViewById(R.id.layoutSold).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        scrollToBottom(sheet);
        // The seventh phone is on the second page, so its arrival proves that the next page
        // loaded.
        waitFor(() -> withText(sheet, "08125550007") != null);
        assertNotNull(withText(sheet, "Budi Santoso"));

        // A detached adapter holding a guest customer and a user customer, both with empty
        // customer ids, is handed to ContentTest.assertReboundLooksFresh with the sheet's list.
        ProductTransactionAdapter adapter = new ProductTransactionAdapter();
        Customer guest = new Customer(), user = new Customer();
        user.setIsUser(true);
        guest.setCustomerId("");
        user.setCustomerId("");
        adapter.addItem(guest);
        adapter.addItem(user);
        ContentTest.assertReboundLooksFresh(adapter, (RecyclerView) sheet);
    }

    @Test
    public void unknownOrMissingVoucherClosesWithTheMessage() {
        Activity a = details(999);
        waitFor(a::isFinishing);
        assertEquals("Produk tidak ditemukan", toast());
        // Without an id extra, the screen is already finishing when setup returns, so no wait is
        // needed, unlike the unknown id above.
        Activity b = launch(ProductDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class));
        assertTrue(b.isFinishing());
        assertEquals("Terjadi kesalahan", toast());
    }
}
