/*
 * Robolectric tests of the home screen and the screens it opens, run against the server field
 * inherited from StubTest, whose db and lists are filled before a screen loads. Most tests call
 * openHome, which calls signIn, follows the launcher path through StartupActivity, and returns the
 * HomeActivity once a known product row is shown. The tap helpers click and then idle the main
 * looper, so that posted work is done before the next nextStarted or ShadowDialog.getLatestDialog
 * check. addLongSection, strip and viewMore build on each other to reach the paged product list.
 */
package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.travel.app.ui.FilterableProductAdapter;
import com.travel.app.ui.ProductListAdapter;
import com.w38s.data.CategoryGroup;
import com.w38s.data.ProductModel;

import id.traveldata.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HomeTest extends StubTest {

    /** Signs in and starts the app as its launcher does, up to the home screen with its products shown. */
    private HomeActivity openHome() throws Exception {
        signIn("budi");
        // The package manager's launch intent is the one a launcher sends, so StartupActivity
        // starts as it does at app start.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity startup = launch(StartupActivity.class, start);
        // StartupActivity must start HomeActivity next, and that captured intent is then launched
        // itself.
        HomeActivity home = launch(HomeActivity.class, nextStarted(startup, HomeActivity.class));
        // This product row is the sign that home data arrived and was bound, and the callers rely
        // on it being present.
        waitFor(() -> withText(root(home), "Telkomsel 10.000") != null);
        return home;
    }

    /**
     * The decor view is the top of the window's view tree, so text searches cover everything in
     * the window.
     */
    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Taps the row or tile showing the text (the click listener sits on an ancestor). */
    private static void tap(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no view with text " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idling runs what the click posted, such as starting an activity or showing a dialog,
        // before the caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeShowsAccountBadgeSectionsAndPolicy() throws Exception {
        // The policy text feeds the policy dialog, and the empty transactions give the "0 Trx"
        // tile. The one unread notification belongs to the signed-in user, so the favorite tab's
        // badge counts 1.
        server.db.put("privacy_policy", "<p>Data Anda aman</p>");
        server.db.put("transactions", new JSONArray());
        server.db.put("notifications", new JSONArray().put(new JSONObject().put("id", 1).put("username", "budi").put("is_already_read", false)));
        HomeActivity home = openHome();
        assertEquals("Rp500.000", ((TextView) home.findViewById(R.id.balance)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.button).getVisibility());
        BadgeDrawable badge = ((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getBadge(R.id.navb_favorite);
        assertTrue(badge.isVisible());
        assertEquals(1, badge.getNumber());
        for (String text : new String[]{"Pulsa", "Lainnya", "Telkomsel", "Pilihan Terbaik"})
            assertNotNull(text, withText(root(home), text));
        // The title's parent holds that section's own RecyclerView, which picks the right list
        // among several sections.
        RecyclerView best = ((View) withText(root(home), "Pilihan Terbaik").getParent()).findViewById(R.id.recyclerView);
        // Layout settles during the 100 ms of idling, and then the first two cards must share one
        // height.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(best.getChildAt(0).getHeight(), best.getChildAt(1).getHeight());
        // The carousel's pages live in its first child, a RecyclerView. The card of page 1 must
        // start PriceListActivity.
        RecyclerView banners = (RecyclerView) ((ViewGroup) home.findViewById(R.id.carouselView)).getChildAt(0);
        banners.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.materialCardView).performClick();
        nextStarted(home, PriceListActivity.class);
        tap(root(home), "Token listrik tanpa antre");
        assertEquals("pln", nextStarted(home, OrderActivity.class).getStringExtra("id"));
        // "0 Trx" comes from the empty transactions list seeded above.
        tap(root(home), "0 Trx");
        nextStarted(home, TransactionsActivity.class);
        // The policy dialog is still the latest one, because show_privacy_policy has not yet been
        // set to false.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertNotNull(withText(root(policy), "Kebijakan Privasi"));
        // the page's stylesheet fails to load: the policy text stays
        WebView text = policy.findViewById(R.id.webView);
        // The error goes straight to the WebViewClient the dialog installed, for a request outside
        // the main frame with a host lookup failure. The WebView must stay visible.
        Shadows.shadowOf(text).getWebViewClient().onReceivedError(text, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, text.getVisibility());
        tap(root(policy), "Tutup");
        assertFalse(policy.isShowing());
        // Closing must store show_privacy_policy as false, and the default of true makes a missing
        // key fail this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("show_privacy_policy", true));

        // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter.
        // Reflection reaches it, so a refresh runs without a swipe gesture, and this breaks if the
        // library renames the field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // A refresh must start a new HomeActivity and finish this one. The second of idling lets
        // both happen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        nextStarted(home, HomeActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void bannersKeepTheirSizeAndMarginsWhenRebound() throws Exception {
        HomeActivity home = openHome();
        RecyclerView banners = (RecyclerView) ((ViewGroup) home.findViewById(R.id.carouselView)).getChildAt(0);
        // the last page comes back as the first one, then the first one is bound again
        RecyclerView.ViewHolder page = banners.findViewHolderForAdapterPosition(1);
        // Binding position 0 twice into the holder of position 1 acts like a recycled page being
        // rebound. Sizes and margins must not scale or add up again.
        banners.getAdapter().bindViewHolder(page, 0);
        banners.getAdapter().bindViewHolder(page, 0);
        ViewGroup.MarginLayoutParams card = (ViewGroup.MarginLayoutParams) page.itemView.findViewById(R.id.materialCardView).getLayoutParams();
        // 280 x 120 dp and 8 dp margins (doubled at the row's start) at density 1.5
        assertEquals(420, card.width);
        assertEquals(180, card.height);
        assertEquals(24, card.leftMargin);
        assertEquals(12, card.rightMargin);
    }

    @Test
    public void categoryTabsComeBackWhenTheScreenIsRecreated() throws Exception {
        // The app is prepared through OrderTest.startApp rather than openHome, and HomeActivity is
        // built directly through a controller with an empty intent.
        OrderTest.startApp(this);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        waitFor(() -> withText(root(home.get()), "Hiburan") != null);
        // recreate destroys and rebuilds the activity, and the category tab text must appear again
        // in the new instance.
        home.recreate();
        waitFor(() -> withText(root(home.get()), "Hiburan") != null);
    }

    @Test
    public void categoryTilesOpenSheetsAndOrderScreens() throws Exception {
        HomeActivity home = openHome();
        // "Lainnya" opens a sheet of category groups. Choosing "Voucher Game" there starts
        // OrderActivity with key "game".
        tap(root(home), "Lainnya");
        Dialog groups = ShadowDialog.getLatestDialog();
        assertNotNull(withText(root(groups), "Pulsa & Data"));
        tap(root(groups), "Voucher Game");
        assertEquals("game", nextStarted(home, OrderActivity.class).getStringExtra("key"));

        // "Hiburan" opens a nested sheet, which must be dismissed when an entry is chosen, before
        // the order screen starts.
        tap(root(home), "Hiburan");
        Dialog nested = ShadowDialog.getLatestDialog();
        assertNotNull(withText(root(nested), "Game"));
        tap(root(nested), "Voucher Game");
        assertFalse(nested.isShowing());
        assertEquals("game", nextStarted(home, OrderActivity.class).getStringExtra("key"));

        // A provider tile passes both the product key and the provider's id, here 1, to the order
        // screen.
        tap(root(home), "Telkomsel");
        Intent order = nextStarted(home, OrderActivity.class);
        assertEquals("pulsa", order.getStringExtra("key"));
        assertEquals(1, order.getIntExtra("provider_id", 0));
    }

    @Test
    public void subcategoryListFiltersByTypedName() throws Exception {
        HomeActivity home = openHome();
        tap(root(home), "Prabayar");
        // SubcategoryActivity is launched from the captured intent, so its own views exist and can
        // be searched.
        SubcategoryActivity sub = launch(SubcategoryActivity.class, nextStarted(home, SubcategoryActivity.class));
        ((EditText) sub.findViewById(R.id.search)).setText("pln");
        // "Pulsa" disappearing shows that the filter for "pln" has run and dropped non-matching
        // names.
        waitFor(() -> withText(root(sub), "Pulsa") == null);
        tap(root(sub), "Token PLN");
        assertEquals("pln", nextStarted(sub, OrderActivity.class).getStringExtra("key"));

        // The grid adapter is built directly over three titled groups, which checks filtering
        // without a screen.
        ArrayList<CategoryGroup> groups = new ArrayList<>();
        for (String title : new String[]{"Pulsa", "Tagihan", "Game"}) {
            groups.add(new CategoryGroup());
            groups.get(groups.size() - 1).setTitle(title);
        }
        FilterableProductAdapter grid = new FilterableProductAdapter(groups, 2, false, false);
        // Filter.filter works on a worker thread and publishes its result later, so the result is
        // awaited. "game" must match "Game" and leave one item.
        grid.getFilter().filter("game");
        waitFor(() -> grid.getItem(0).getName().equals("Game"));
        assertEquals(1, grid.getItemCount());
    }

    /** Twelve more vouchers in a horizontal home section "Semua Paket". */
    private void addLongSection() throws Exception {
        JSONArray ids = new JSONArray();
        // Ids 100 to 111 make twelve vouchers, each priced at id × 100 (id 105 gives 10500), under
        // provider 1 and product pulsa. Their ids, in order, become the section's data.
        for (int id = 100; id < 112; id++) {
            server.list("vouchers").put(new JSONObject().put("id", id).put("code", "P" + id).put("name", "Paket " + id)
                    .put("price", id * 100).put("provider_id", 1).put("product_id", "pulsa").put("image_thumbnail", "/images/v" + id + ".png"));
            ids.put(id);
        }
        // Appending to main_page puts the section after the existing ones, titled "Semua Paket"
        // and laid out horizontally.
        server.list("main_page").put(new JSONObject().put("id", "product").put("title", "Semua Paket").put("orientation", "horizontal").put("data", ids));
    }

    /** The cards of that section, once all ten are there. */
    private static RecyclerView strip(HomeActivity home) {
        waitFor(() -> withText(root(home), "Paket 100") != null);
        // The title's third ancestor is the section container, which also holds the section's
        // RecyclerView.
        View section = (View) withText(root(home), "Semua Paket").getParent().getParent().getParent();
        RecyclerView cards = section.findViewById(R.id.recyclerView);
        // Twelve vouchers exist but the strip holds ten cards. Waiting for that count means the
        // section is fully bound.
        waitFor(() -> cards.getAdapter().getItemCount() == 10);
        return cards;
    }

    /** The section's load-more button (on its 10th card) opens the whole list. */
    private ProductChoicesActivity viewMore(HomeActivity home) {
        RecyclerView cards = strip(home);
        // findViewHolderForAdapterPosition returns null for positions not laid out, so position 9
        // is scrolled into layout first.
        cards.scrollToPosition(9);
        waitFor(() -> cards.findViewHolderForAdapterPosition(9) != null);
        cards.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.viewMore).performClick();
        return launch(ProductChoicesActivity.class, nextStarted(home, ProductChoicesActivity.class));
    }

    /**
     * Unlike the text version, this clicks the view with the id directly, without looking for an
     * ancestor that has a listener.
     */
    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View image(View root, String voucher) {
        // A missing text makes row null, and the getId call below then throws a
        // NullPointerException.
        View row = withText(root, voucher);
        while (row.getId() != R.id.materialCardView) row = (View) row.getParent();
        return row.findViewById(R.id.image2);
    }

    @Test
    public void viewMoreListsProductsPageByPage() throws Exception {
        addLongSection();
        ProductChoicesActivity list = viewMore(openHome());
        // The first page holds Paket 100 to 109, ten items, and Paket 110 must wait for the next
        // page.
        waitFor(() -> withText(root(list), "Paket 109") != null);
        assertNull(withText(root(list), "Paket 110"));
        assertEquals(View.GONE, list.findViewById(R.id.shimmer).getVisibility());
        NestedScrollView scroll = list.findViewById(R.id.nestedScrollView);
        // Scrolling to the content's bottom (child height minus viewport height) must load the
        // next page, which brings Paket 110 and 111.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> withText(root(list), "Paket 111") != null);
        // A duplicate inserted at the top shifts every position. Tapping Paket 111 must still send
        // product 111, so the click has to use the row's current item.
        list.adapter.insertItem(0, list.adapter.getItem(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(root(list), "Paket 111");
        Intent details = nextStarted(list, ProductDetailsActivity.class);
        assertEquals(111, ((ProductModel) details.getSerializableExtra("productModel")).getId());
    }

    @Test
    public void recycledStripCardsShowTheirOwnBadgeButtonAndImage() throws Exception {
        addLongSection();
        RecyclerView cards = strip(openHome());
        // bindAt with one position returns the holder of the 6th card. Its image starts with a
        // placeholder drawable that is replaced once the load finishes.
        ImageView sixth = bindAt(cards, 5).itemView.findViewById(R.id.image);
        Drawable placeholder = sixth.getDrawable();
        waitFor(() -> sixth.getDrawable() != placeholder);
        // the 10th card's image is still loading when the row shows the 6th card's, and two
        // seconds later the row still shows the 6th card's
        ImageView image = bindAt(cards, 9, 5).itemView.findViewById(R.id.image);
        Drawable shown = image.getDrawable();
        // steps counts the calls, and the condition turns true on the 100th, which serves as a
        // fixed wait.
        int[] steps = {0};
        waitFor(() -> ++steps[0] == 100);
        // assertSame compares identity, so any replacement drawable fails, even an equal one.
        assertSame(shown, image.getDrawable());

        // Position 0 rebound into the last card's holder must hide leftLayout. Position 9 rebound
        // into the first card's holder must hide rightLayout.
        assertEquals(View.GONE, bindAt(cards, 0, 9).itemView.findViewById(R.id.leftLayout).getVisibility());
        assertEquals(View.GONE, bindAt(cards, 9, 0).itemView.findViewById(R.id.rightLayout).getVisibility());
        ProductListAdapter products = (ProductListAdapter) cards.getAdapter();
        // addItem appends, so with ten items the new one lands at index 10.
        assertEquals(10, insertedAt(products, () -> products.addItem(products.getItem(0))));
    }

    @Test
    public void imagesToggleIsRememberedAcrossLists() throws Exception {
        addLongSection();
        HomeActivity home = openHome();
        assertEquals(View.VISIBLE, image(root(home), "Telkomsel 10.000").getVisibility());
        ((View) withText(root(home), "Pulsa Terlaris").getParent()).findViewById(R.id.showHideImage).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(withText(ShadowToast.getLatestToast().getView(), "Gambar disembunyikan"));
        assertEquals(View.GONE, image(root(home), "Telkomsel 10.000").getVisibility());

        ProductChoicesActivity list = viewMore(home);
        waitFor(() -> withText(root(list), "Paket 100") != null);
        // The hidden state carries over to a list opened later, so the menu there offers
        // "Tampilkan Gambar".
        assertEquals(View.GONE, image(root(list), "Paket 100").getVisibility());
        MenuItem show = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("Tampilkan Gambar", show.getTitle().toString());
        assertTrue(show.isVisible());
        ((MenuItemImpl) show).invoke();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, image(root(list), "Paket 100").getVisibility());
        // The false default makes this pass only if true was actually written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("show_images", false));
    }

    @Test
    public void bottomBarOthersSheetAndLogout() throws Exception {
        HomeActivity home = openHome();
        BottomNavigationView bar = home.findViewById(R.id.navigation_bottom);
        tap(bar, R.id.navb_saldo);
        nextStarted(home, PriceListActivity.class);
        tap(bar, R.id.navb_transaksi);
        nextStarted(home, TransactionsActivity.class);
        tap(bar, R.id.navb_favorite);
        nextStarted(home, NotificationsActivity.class);

        // The account tab opens a sheet, and the sheet is reopened before each choice.
        tap(bar, R.id.navb_akun);
        tap(root(ShadowDialog.getLatestDialog()), "Akun");
        nextStarted(home, AccountActivity.class);
        tap(bar, R.id.navb_akun);
        tap(root(ShadowDialog.getLatestDialog()), "FAQ");
        nextStarted(home, FaqActivity.class);

        tap(bar, R.id.navb_akun);
        tap(root(ShadowDialog.getLatestDialog()), "Keluar");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Keluar dari akun ini?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming must start LoginActivity with FLAG_ACTIVITY_CLEAR_TASK and set token to an
        // empty string. The null default would reveal a token that was removed instead.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = nextStarted(home, LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(home).getString("token", null));
    }

    @Test
    public void productListErrors() throws Exception {
        signIn("budi");
        // The product extra is a JSON array of ids held as a string. Ids 998 and 999 are not among
        // the seeded vouchers, so the list answers "Produk tidak ditemukan".
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class)
                .putExtra("title", "Paket").putExtra("product", "[998, 999]");
        launch(ProductChoicesActivity.class, unknown);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(withText(root(ShadowDialog.getLatestDialog()), "Produk tidak ditemukan"));

        Dialog refusal = ShadowDialog.getLatestDialog();
        // With the server stopped, the same intent fails on the network. A dialog other than the
        // earlier one must appear, and the shimmer must be hidden.
        server.stop();
        ProductChoicesActivity offline = launch(ProductChoicesActivity.class, unknown);
        waitFor(() -> ShadowDialog.getLatestDialog() != refusal);
        assertEquals(View.GONE, offline.findViewById(R.id.shimmer).getVisibility());
    }
}
