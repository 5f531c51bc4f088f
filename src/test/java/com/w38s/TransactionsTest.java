/*
 * Robolectric tests drive the transactions list screen and the transaction details screen against
 * the StubServer inherited from StubTest. Before each test, user budi is signed in and the
 * server's products are saved into DataStore. The static helpers do several jobs: they reach into
 * the pager's tab fragments for their list and row count, open a details screen by id and wait for
 * it to settle, read the latest toast, pick drop-down entries, catch outgoing view links and fire
 * the swipe-to-refresh listener. Each test then edits server.list("transactions") or swaps its
 * handler, and polls the UI with waitFor until it reflects the change.
 */
package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.w38s.data.DataStore;

import backend.StubServer;

import id.traveldata.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TransactionsTest extends StubTest {

    /**
     * Both steps run before every test, so each screen starts with a signed-in user and an already
     * filled product store rather than waiting for a startup sync.
     */
    @Before
    public void session() throws Exception {
        signIn("budi");
        storeProducts(server);
    }

    /** The store as the startup screen's sync leaves it (its first context: that activity). */
    static void storeProducts(StubServer server) throws Exception {
        // The plain Activity is created but never resumed or destroyed here. It only supplies a
        // context to getInstance before saveProducts stores the server's "products" list.
        DataStore.getInstance(Robolectric.buildActivity(Activity.class).create().get()).saveProducts(server.list("products"));
    }

    /**
     * The fragment comes from the adapter's getItem for that position. When the fragment has no
     * view yet, the result is null, so callers use this inside waitFor polls rather than once.
     */
    static RecyclerView tab(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        View root = ((TransactionsActivity.TransactionsPagerAdapter) pager.getAdapter()).getItem(position).getView();
        return root == null ? null : root.findViewById(R.id.recyclerView);
    }

    static int rows(Activity activity, int position) {
        RecyclerView list = tab(activity, position);
        // -1 marks a tab whose view is not built yet. A check such as rows(a, 1) == 3 then simply
        // stays false until the tab exists.
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    static TransactionDetailsActivity details(int id) {
        TransactionDetailsActivity d = launch(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id));
        // The wait ends either when the screen finishes, as it does for an unknown id such as 99,
        // or when its swipeRefreshLayout becomes visible, which the tests treat as loaded.
        waitFor(() -> d.isFinishing() || d.findViewById(R.id.swipeRefreshLayout).getVisibility() == View.VISIBLE);
        return d;
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet. Otherwise the text is read from the
        // toast_text view inside the toast's own view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Picks an entry of a drop-down field as a tap on it does. */
    static void pick(AutoCompleteTextView field, int position) {
        field.showDropDown();
        // setListSelection is repeated until getListSelection reports the wanted position, so a
        // popup that does not take the selection on the first try is retried. performCompletion
        // then writes that entry into the field.
        waitFor(() -> {
            field.setListSelection(position);
            return field.getListSelection() == position;
        });
        field.performCompletion();
    }

    /** The link the activity opened outside the app. */
    static String opened(Activity activity) {
        // A one-element array lets the lambda hand back the intent it found, since a lambda may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // recorded start.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        return next[0].getDataString();
    }

    /** What the layout does when a pull ends past its threshold (its gesture animation does not run here). */
    static void pull(Object swipeRefresh) throws Exception {
        // The private mListener field is read by reflection and its onRefresh is called directly.
        // The parameter is Object because callers pass tab(...).getParent().getParent(), the
        // SwipeRefreshLayout around the list. If the library renamed the field, getDeclaredField
        // would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    @Test
    public void listPagesTabsRefreshesAndOpensDetails() throws Exception {
        TransactionsActivity a = launch(TransactionsActivity.class, new Intent());
        // The first page brings 5 rows. Scrolling to the last of them, position 4, makes the
        // screen load the next page, which raises the count to 7.
        waitFor(() -> rows(a, 0) >= 5);
        tab(a, 0).scrollToPosition(4);
        waitFor(() -> rows(a, 0) == 7);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> rows(a, 1) == 3);
        // The new transaction, id 9, is added only on the server. Tab 1 stays at 3 rows until the
        // pull reloads it, and then shows 4 with id 9 at position 0, which the click below opens.
        server.list("transactions").put(new JSONObject("{id: 9, username: budi, voucher_id: 12, phone: '081234567890', customer_id: '',"
                + " price: 25200, payment: balance, status: ok, sn: R9, date: '2026-03-04 10:00'}"));
        // Two getParent calls up from the list reach the SwipeRefreshLayout that wraps it, the
        // same view cast at the end of aPullWhileAPageLoadsIsDropped.
        pull(tab(a, 1).getParent().getParent());
        waitFor(() -> rows(a, 1) == 4);
        tab(a, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(9, nextStarted(a, TransactionDetailsActivity.class).getIntExtra("id", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        // The private sections map is read to keep the original "transactions" handler, so the
        // replacement below can hand every normal request to it.
        Field sections = StubServer.class.getDeclaredField("sections");
        sections.setAccessible(true);
        StubServer.Section list = ((Map<String, StubServer.Section>) sections.get(server)).get("transactions");
        AtomicInteger failed = new AtomicInteger();
        // the first ask for page 2 is refused, the second answer lacks the page count
        server.section("transactions", (c, q) -> {
            // Trace for page 2. On the first ask, failed is 0, so incrementAndGet gives 1 and Fail
            // is thrown. On the second ask, failed becomes 2 and an empty object is returned. From
            // the third ask on, the check above sees failed == 2 and delegates. Page 1 is always
            // delegated.
            if (!"2".equals(q.get("page")) || failed.get() == 2) return list.handle(c, q);
            if (failed.incrementAndGet() == 1) throw new StubServer.Fail("Coba lagi");
            return new JSONObject();
        });
        TransactionsActivity a = launch(TransactionsActivity.class, new Intent());
        waitFor(() -> rows(a, 0) == 5);
        View progress = a.findViewById(R.id.progressBar);
        tab(a, 0).scrollToPosition(4);
        // Waiting for the progress bar to go away as well ensures the screen has finished handling
        // the refusal before the next scroll.
        waitFor(() -> failed.get() == 1 && progress.getVisibility() == View.GONE);
        // Scrolling one pixel up and back down reaches the end of the list again. Each time, the
        // screen must ask for page 2 anew: the second ask gets the empty answer, and only the
        // third yields the 7 rows.
        tab(a, 0).scrollBy(0, -1);
        waitFor(() -> failed.get() == 2 && progress.getVisibility() == View.GONE);
        tab(a, 0).scrollBy(0, 1);
        waitFor(() -> rows(a, 0) == 7);
    }

    @Test
    public void aPullWhileAPageLoadsIsDropped() throws Exception {
        final TransactionsActivity a;
        // Holding the monitor keeps the first page request unanswered, so the pull below lands
        // while page 1 is still loading.
        synchronized (server) { // the server answers once the block ends
            a = launch(TransactionsActivity.class, new Intent());
            waitFor(() -> tab(a, 0) != null);
            pull(tab(a, 0).getParent().getParent());
        }
        // The list settles at the single first page of 5 rows after the block releases the server.
        waitFor(() -> rows(a, 0) == 5);
        View progress = a.findViewById(R.id.progressBar);
        // This time the pull is fired while page 2 is outstanding, marked by the visible progress
        // bar.
        synchronized (server) {
            tab(a, 0).scrollToPosition(4);
            waitFor(() -> progress.getVisibility() == View.VISIBLE);
            pull(tab(a, 0).getParent().getParent());
        }
        // Page 2 still arrives, giving 7 rows, and the progress bar hides afterwards.
        waitFor(() -> rows(a, 0) == 7 && progress.getVisibility() == View.GONE);
        tab(a, 0).scrollToPosition(0);
        waitFor(() -> tab(a, 0).findViewHolderForAdapterPosition(0) != null);
        // Row 0 still shows the first page's top entry, and the refresh indicator is not left
        // running. Together these show the pull made during the page load changed nothing.
        assertNotNull(withText(tab(a, 0).findViewHolderForAdapterPosition(0).itemView, "2026-03-02 16:05"));
        assertFalse(((SwipeRefreshLayout) tab(a, 0).getParent().getParent()).isRefreshing());
    }

    @Test
    public void tabsComeBackWhenTheScreenIsRecreated() {
        // setup() takes the activity through create, start, resume and visible. The controller is
        // kept so that recreate() rebuilds it from its saved state.
        ActivityController<TransactionsActivity> screen = Robolectric.buildActivity(TransactionsActivity.class, new Intent()).setup();
        waitFor(() -> rows(screen.get(), 0) == 5);
        screen.recreate();
        BadgeDrawable badge = ((BottomNavigationView) screen.get().findViewById(R.id.navigation_bottom)).getBadge(R.id.navb_favorite);
        // Both the restored tab's rows and the favorite badge on the bottom navigation must come
        // back after recreation. The badge number is expected to be 3.
        waitFor(() -> withText(screen.get().findViewById(R.id.pager), "2026-03-02 16:05") != null && badge.isVisible());
        assertEquals(3, badge.getNumber());
        // the restored tab's rows open their details as before
        View row = withText(screen.get().findViewById(R.id.pager), "2026-03-02 16:05");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        nextStarted(screen.get(), TransactionDetailsActivity.class);
    }

    @Test
    public void filterSheetRelaunchesWithTheFilter() {
        TransactionsActivity a = launch(TransactionsActivity.class, new Intent());
        waitFor(() -> a.searchView != null);
        a.searchView.performClick();
        // The filter sheet is shown as a dialog, so the most recent dialog is taken as the sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Text in the status field is taken as the sign that the sheet's content has loaded.
        waitFor(() -> ((TextView) sheet.findViewById(R.id.status)).getText().length() > 0);
        // Entry 1 of the product drop-down is the one that yields s_key "pulsa" in the relaunch
        // intent checked below.
        pick(sheet.findViewById(R.id.sProduk), 1);
        ((TextView) sheet.findViewById(R.id.sNomor)).setText("0812");
        ((TextView) sheet.findViewById(R.id.sDate1)).setText("01-02-2026");
        ((TextView) sheet.findViewById(R.id.sDate2)).setText("28-02-2026");
        sheet.findViewById(R.id.sButton1).performClick();
        // Applying the filter starts a new TransactionsActivity with the filter as extras instead
        // of filtering in place. Robolectric only records that start, hence the manual launch
        // below.
        Intent relaunch = nextStarted(a, TransactionsActivity.class);
        assertEquals("pulsa", relaunch.getStringExtra("s_key"));
        TransactionsActivity filtered = launch(TransactionsActivity.class, relaunch);
        waitFor(() -> rows(filtered, 0) == 1);
        assertNotNull(withText(tab(filtered, 0), "Telkomsel 25.000"));
        // The filtered list shows one row, and the badge inside searchView stays visible to mark
        // an active filter.
        assertEquals(View.VISIBLE, filtered.searchView.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void typedProductPicksTheSuggestionShown() {
        TransactionsActivity a = launch(TransactionsActivity.class, new Intent());
        waitFor(() -> a.searchView != null);
        a.searchView.performClick();
        AutoCompleteTextView product = ShadowDialog.getLatestDialog().findViewById(R.id.sProduk);
        waitFor(() -> product.getAdapter() != null);
        // Typing "Tok" narrows the suggestions to exactly one entry. Picking it sets s_key to
        // "pln".
        product.setText("Tok");
        waitFor(() -> product.getAdapter().getCount() == 1);
        pick(product, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.sButton1).performClick();
        assertEquals("pln", nextStarted(a, TransactionsActivity.class).getStringExtra("s_key"));
    }

    @Test
    public void detailsShowTheTransactionAndFollowItsStatus() throws Exception {
        // The entry for id 4 sits at index 3 of the server list, so edits through getJSONObject(3)
        // change what this screen sees when it polls. Status "ip" is shown as "Proses".
        TransactionDetailsActivity d = details(4);
        View root = d.getWindow().getDecorView();
        assertNotNull(withText(root, "Telkomsel 25.000"));
        assertNotNull(withText(root, "Proses"));
        server.list("transactions").getJSONObject(3).put("status", "ok");
        // Five seconds of main-looper time let the screen's status poll run. On seeing "ok", it
        // starts a fresh details screen and finishes itself.
        shadowOf(d.getMainLooper()).idleFor(Duration.ofSeconds(5));
        nextStarted(d, TransactionDetailsActivity.class);
        assertTrue(d.isFinishing());
        server.list("transactions").getJSONObject(3).put("status", "ip");
        TransactionDetailsActivity left = details(4);
        // A screen the user has left by back must stop following the status, even when the status
        // changes afterwards.
        left.onBackPressed();
        server.list("transactions").getJSONObject(3).put("status", "cl");
        shadowOf(left.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The real sleep gives any network answer still in flight time to arrive, and the idle
        // that follows runs its callback before the assertion.
        Thread.sleep(1500);
        shadowOf(left.getMainLooper()).idle();
        assertNull("a screen the user left came back", shadowOf(left).getNextStartedActivity());
        server.list("transactions").getJSONObject(3).put("status", "ip");
        ActivityController<TransactionDetailsActivity> gone = Robolectric.buildActivity(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", 4)).setup();
        waitFor(() -> withText(gone.get().getWindow().getDecorView(), "Proses") != null);
        // The same check is repeated for a screen that went all the way through destroy rather
        // than being left by back.
        gone.pause().stop().destroy();
        server.list("transactions").getJSONObject(3).put("status", "cl");
        shadowOf(gone.get().getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1500);
        shadowOf(gone.get().getMainLooper()).idle();
        assertNull("a destroyed screen kept polling", shadowOf(gone.get()).getNextStartedActivity());
    }

    @Test
    public void actionButtonAndBankTransferLinksOpen() {
        TransactionDetailsActivity d = details(5);
        // Transaction 5 has an action button that opens its link outside the app.
        click(d.getWindow().getDecorView(), "Cek Akun");
        assertEquals("https://m.mobilelegends.com/", opened(d));
        TransactionDetailsActivity bca = details(6);
        // The web view address ends with the transaction id, here 6.
        assertTrue(nextStarted(bca, WebViewActivity.class).getStringExtra("url").endsWith("/akun/riwayat-transaksi/view/6/webview"));
        TransactionDetailsActivity manual = details(7);
        // For transaction 7, the help button opens a wa.me link.
        manual.findViewById(R.id.help).performClick();
        assertTrue(opened(manual).startsWith("https://wa.me/"));
    }

    @Test
    public void copyAmountAndAccountThenCancel() throws Exception {
        TransactionDetailsActivity d = details(7);
        ClipboardManager clipboard = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard keeps only the latest clip, so the checks after these two clicks see what
        // the price click copied.
        d.findViewById(R.id.amount).performClick();
        d.findViewById(R.id.price).performClick();
        assertEquals("25200", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Jumlah transfer disalin", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.account).performClick();
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Nomor rekening disalin", ShadowToast.getTextOfLatestToast());
        // Cancel first asks for confirmation in an AlertDialog. Its positive button sends the
        // cancellation, after which the screen finishes, and reopening id 7 shows "Gagal".
        d.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(d::isFinishing);
        assertEquals("Transaksi #7 dibatalkan", toast());
        assertNotNull(withText(details(7).getWindow().getDecorView(), "Gagal"));
    }

    @Test
    public void refusalsAndUnknownTransactions() throws Exception {
        TransactionDetailsActivity d = details(7);
        // Index 6 is transaction 7. Setting it to "ok" on the server before cancelling makes the
        // server refuse, and the refusal is shown in a dialog rather than a toast.
        server.list("transactions").getJSONObject(6).put("status", "ok");
        d.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Transaksi #7 tidak dapat dibatalkan") != null);
        // Id 99 matches no transaction, so the screen finishes at once with a "not found" toast.
        assertTrue(details(99).isFinishing());
        assertEquals("Transaksi tidak ditemukan", toast());
    }
}
