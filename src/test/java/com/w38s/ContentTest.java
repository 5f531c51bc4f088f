/*
 * Robolectric tests for the content screens and the web layer. They cover link routing through
 * DataStore.openUrl, the WebAppBridge methods a page script calls, WebViewActivity's error
 * handling and file chooser result, and the paged testimonial, FAQ and blog lists. Several tests
 * also check that list adapters append new items at the end and that reused rows keep nothing from
 * an earlier item. The testimonial tests drive paging either by scrolling or, on a tall screen, by
 * direct scroll callbacks, which checks that a page is not loaded twice.
 */
package com.w38s;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.travel.app.ui.BlogAdapter;
import com.travel.app.ui.TestimonialAdapter;
import com.travel.app.util.DatabaseHelper;
import com.travel.app.util.WebAppBridge;
import com.w38s.data.BlogPost;
import com.w38s.data.DataStore;
import com.w38s.data.Testimonial;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Map;

import id.traveldata.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ContentTest extends StubTest {

    /** One row bound to item 0 and then to item 1, as scrolling reuses it; checks it looks as a row of item 1 alone does. */
    static <H extends RecyclerView.ViewHolder> void assertReboundLooksFresh(RecyclerView.Adapter<H> adapter, ViewGroup parent) {
        // Two holders are made from the same parent: one is bound twice to imitate recycling, and
        // the other is bound once as the reference. The adapter must hold at least two items.
        H reused = adapter.createViewHolder(parent, 0), fresh = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(reused, 0);
        adapter.bindViewHolder(reused, 1);
        adapter.bindViewHolder(fresh, 1);
        // If binding item 1 left item 0's tint or icon in place, these pairs would differ.
        assertEquals(fresh.itemView.findViewById(R.id.left).getBackgroundTintList(), reused.itemView.findViewById(R.id.left).getBackgroundTintList());
        assertEquals(Shadows.shadowOf(((ImageView) fresh.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId(),
                Shadows.shadowOf(((ImageView) reused.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linksOpenNativeScreensTheWebViewOrTheBrowser() throws Exception {
        signIn("budi");
        Activity home = launch(FaqActivity.class, new Intent());
        DataStore store = DataStore.getInstance(home);
        // Relative paths and absolute URLs on the server's host both go to native screens; for a
        // blog post, the slug is the last path segment.
        store.openUrl("/faq");
        nextStarted(home, FaqActivity.class);
        store.openUrl(server.baseUrl() + "/blog/cara-hemat-pulsa");
        assertEquals("cara-hemat-pulsa", nextStarted(home, BlogSinglePostActivity.class).getStringExtra("slug"));
        store.openUrl("https://contoh.org/halaman");
        // A link to another host leaves the app as an ACTION_VIEW intent, so the next started
        // intent is read without naming a target class.
        Intent browser = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // links ending in a slash: a product without provider, the product list, a transaction without id
        store.openUrl("/produk/pulsa/");
        // The segment before the trailing slash becomes the product id, and with nothing after it
        // there is no provider.
        Intent order = nextStarted(home, OrderActivity.class);
        assertEquals("pulsa", order.getStringExtra("id"));
        assertNull(order.getStringExtra("provider_slug"));
        store.openUrl("/produk/");
        assertNull(nextStarted(home, OrderActivity.class).getStringExtra("id"));
        store.openUrl("/akun/riwayat-transaksi/view/");
        nextStarted(home, WebViewActivity.class);

        store.openUrl("/halaman/tentang");
        Intent web = nextStarted(home, WebViewActivity.class);
        // A page with no native screen opens in WebViewActivity, which loads it through the
        // autologin URL carrying the user's name and token. It also registers the page bridge
        // under "w38s".
        WebViewActivity page = launch(WebViewActivity.class, web);
        ShadowWebView webView = Shadows.shadowOf((WebView) page.findViewById(R.id.webView));
        assertTrue(webView.getLastLoadedUrl().startsWith(server.baseUrl() + "/api/v2/autologin?auth_username=budi&auth_token=tok-budi"));
        assertNotNull(webView.getJavascriptInterface("w38s"));
    }

    @Test
    public void bridgeOpensScreensReadsFavoritesAndShowsSheets() throws Exception {
        Activity page = launch(FaqActivity.class, new Intent());
        WebAppBridge bridge = new WebAppBridge(page);
        // Each bridge method starts its screen and passes the given id or values as extras.
        bridge.productDetailsPage(11);
        assertEquals(11, nextStarted(page, ProductDetailsActivity.class).getIntExtra("id", 0));
        bridge.orderPage("pulsa", 1, "081234567890");
        assertEquals("081234567890", nextStarted(page, OrderActivity.class).getStringExtra("phone"));
        bridge.transactionDetailsPage(3);
        nextStarted(page, TransactionDetailsActivity.class);
        bridge.depositDetailsPage(4);
        nextStarted(page, DepositDetailsActivity.class);
        bridge.blogSinglePostPage(5);
        assertEquals(5, nextStarted(page, BlogSinglePostActivity.class).getIntExtra("id", 0));
        bridge.loginPage();
        nextStarted(page, LoginActivity.class);

        ContentValues row = new ContentValues();
        row.put("voucher_id", 12);
        row.put("last_order", 0);
        // A row inserted directly into the favorites table appears in getFavorites as a JSON array
        // of voucher ids.
        new DatabaseHelper(page).getWritableDatabase().insert("favorites", null, row);
        assertEquals("[12]", bridge.getFavorites());

        // page script calls the bridge on a thread of its own
        Thread script = new Thread(() -> {
            bridge.showAlert("Info", "Data tersimpan");
            bridge.showToast("success", "Berhasil");
        });
        // Calling the bridge from another thread, joining it and then waiting on the main looper
        // checks that calls made off the main thread still reach the screen.
        script.start();
        script.join();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(withText(ShadowToast.getLatestToast().getView(), "Berhasil"));
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Data tersimpan"));

        bridge.showBottomSheetDialog("Syarat", "<p>Isi</p>", false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Syarat", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        // Closing this sheet starts ExitActivity.
        sheet.findViewById(R.id.close).performClick();
        nextStarted(page, ExitActivity.class);
    }

    @Test
    public void webViewShowsOnlyPageErrorsAndHandsBackChosenFiles() throws Exception {
        signIn("budi");
        WebViewActivity page = launch(WebViewActivity.class, new Intent().putExtra("url", server.baseUrl() + "/halaman/tentang"));
        WebView webView = page.findViewById(R.id.webView);
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        // A request for a sub-resource, since isForMainFrame returns false.
        WebResourceRequest icon = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.baseUrl() + "/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        client.onReceivedHttpError(webView, icon, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client.onReceivedError(webView, icon, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        // Errors on a sub-resource leave the page visible and keep the error layout hidden.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.errorLayout).getVisibility());

        Uri[][] chosen = new Uri[1][];
        page.filePathCallback = files -> chosen[0] = files;
        // After a cancelled chooser, nothing has been handed back.
        page.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, Uri.parse("content://media/external/images/media/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        page.filePathCallback = files -> chosen[0] = files;
        // Files picked as ClipData with two items come back as an array of two URIs.
        page.onActivityResult(4, Activity.RESULT_OK, picked);
        assertEquals(2, chosen[0].length);
    }

    @Test
    public void testimonialsLoadPageByPage() {
        Activity page = launch(TestimonialActivity.class, new Intent());
        RecyclerView list = page.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        NestedScrollView scroll = page.findViewById(R.id.nestedScrollView);
        // Scrolling only has an effect once the content is taller than the viewport, so the test
        // waits for that before scrolling to the end.
        waitFor(() -> scroll.getChildAt(0).getHeight() > scroll.getHeight());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        // Reaching the bottom loads the second page, which raises the count from 10 to 12.
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        TestimonialAdapter adapter = new TestimonialAdapter();
        Testimonial guest = new Testimonial(), user = new Testimonial();
        user.setIsUser(true);
        user.setName("Budi");
        // Guest and user testimonials are both appended in the order added, at positions 0 and 1.
        assertEquals(0, insertedAt(adapter, () -> adapter.addItem(guest)));
        assertEquals(1, insertedAt(adapter, () -> adapter.addItem(user)));
        assertReboundLooksFresh(adapter, new FrameLayout(page));
    }

    /**
     * A 3000dp tall screen keeps the first page shorter than the screen, so scrolling cannot load
     * more and the loads come only from scroll callbacks.
     */
    @Test
    @Config(qualifiers = "h3000dp")
    public void testimonialsShorterThanTheScreenLoadEachPageOnce() throws Exception {
        final TestimonialActivity page;
        synchronized (server) { // the first page is answered only once the screen is up
            page = launch(TestimonialActivity.class, new Intent());
        }
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // one task at a time until the first page is in, its layout not yet done
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // The looper runs one task per turn for at most 15 seconds, so the loop stops right after
        // the first page's items are in and before later posted tasks run.
        for (long end = System.currentTimeMillis() + 15000; list.getAdapter().getItemCount() < 10 && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        // two scroll callbacks, as RecyclerView sends after layouts, before the first posted load runs
        Method scrolled = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        scrolled.setAccessible(true);
        scrolled.invoke(list, 0, 0);
        scrolled.invoke(list, 0, 0);
        // After both callbacks only one more page was loaded: 12 items, page 2, and no load still
        // running.
        waitFor(() -> list.getAdapter().getItemCount() == 12 && !page.loading);
        assertEquals(2, page.page);
    }

    @Test
    public void faqListsQuestionsWithTheirAnswers() {
        Activity page = launch(FaqActivity.class, new Intent());
        ExpandableListView list = page.findViewById(R.id.expandableListView);
        waitFor(() -> list.getExpandableListAdapter() != null);
        // There are two questions, and the answer to the second one is its single child.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Biasanya kurang dari 1 menit.", list.getExpandableListAdapter().getChild(1, 0));
    }

    @Test
    public void blogListOpensAPost() {
        Activity blog = launch(BlogActivity.class, new Intent());
        RecyclerView list = blog.findViewById(R.id.recyclerView);
        // Two child views means both fixture posts have been laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertNotNull(withText(first, "Tips"));
        assertNotNull(withText(first, "3 komentar"));
        // The post opens from the row's body view.
        first.findViewById(R.id.body).performClick();
        Activity post = launch(BlogSinglePostActivity.class, nextStarted(blog, BlogSinglePostActivity.class));
        TextView content = post.findViewById(R.id.content);
        waitFor(() -> content.getText().length() > 0);
        assertEquals("Gunakan paket data sesuai kebutuhan.", content.getText().toString().trim());
        assertFalse(((TextView) post.findViewById(R.id.info)).getText().toString().isEmpty());

        BlogAdapter adapter = new BlogAdapter();
        // BlogAdapter also appends, at position 0 and then 1.
        assertEquals(0, insertedAt(adapter, () -> adapter.addItem(new BlogPost())));
        assertEquals(1, insertedAt(adapter, () -> adapter.addItem(new BlogPost())));
    }
}
