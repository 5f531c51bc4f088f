/*
 * Drives the notifications screen and the push-messaging service against the stub server from
 * StubTest. Each test signs a user in, then checks both what the screen shows and what the server
 * stored. The helpers tab, rows and badge reach into the view pager, each tab's recycler adapter
 * and the bottom-navigation badge. open launches the screen and blocks until both tabs have
 * finished their first load, so any test that reads rows must go through open or wait on its own.
 * Menu actions restart the screen, so later checks run against the activity returned by
 * nextStarted.
 */
package com.w38s;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.travel.app.ui.NotificationAdapter;
import com.w38s.data.DataStore;
import com.w38s.services.W38sMessagingService;

import id.traveldata.android.R;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends StubTest {

    /** The list of tab 0 (all) or 1 (unread). */
    private static View tab(Activity activity, int position) {
        // Fragments come from the pager adapter by position. getView is null until the fragment's
        // view exists, which is why open waits for a non-null tab first.
        NotificationsActivity.TabPagerAdapter pages = (NotificationsActivity.TabPagerAdapter)
                ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        return pages.getItem(position).getView();
    }

    private static NotificationAdapter rows(Activity activity, int position) {
        return (NotificationAdapter) ((RecyclerView) tab(activity, position).findViewById(R.id.recyclerView)).getAdapter();
    }

    private static BadgeDrawable badge(Activity activity) {
        // The unread count is shown as a badge on the navb_favorite item of the bottom navigation.
        return ((BottomNavigationView) activity.findViewById(R.id.navigation_bottom)).getBadge(R.id.navb_favorite);
    }

    private JSONObject stored(int id) throws Exception {
        // Scans the stub server's notifications one by one and returns null when no record has the
        // id, so a missing id surfaces as a NullPointerException in the caller.
        JSONArray all = server.list("notifications");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        return null;
    }

    private int count(String username) throws Exception {
        int n = 0;
        JSONArray all = server.list("notifications");
        // Counts records in every read state for that username, which lets the deletion test check
        // that another user's records survive.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("username").equals(username)) n++;
        return n;
    }

    /** Launches the screen and waits for both tabs' first answers. */
    private static Activity open(Intent intent) {
        Activity activity = launch(NotificationsActivity.class, intent);
        // A tab counts as loaded once its progressLayout is GONE. The two tabs load separately, so
        // waiting on only one could leave the other still empty.
        waitFor(() -> tab(activity, 0) != null && tab(activity, 1) != null
                && tab(activity, 0).findViewById(R.id.progressLayout).getVisibility() == View.GONE
                && tab(activity, 1).findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void listPagesAndTapMarksReadAndOpensLink() throws Exception {
        signIn("budi");
        Activity activity = open(new Intent());
        NestedScrollView scroll = tab(activity, 0).findViewById(R.id.nestedScrollView);
        // Scrolling to the bottom of the all tab loads the next page, and 6 rows is the count
        // after that second page. The unread tab and the badge both stay at 3.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> rows(activity, 0).getItemCount() == 6);
        assertEquals(3, rows(activity, 1).getItemCount());
        assertTrue(badge(activity).isVisible());
        assertEquals(3, badge(activity).getNumber());

        // The click goes to the title's parent, the row that carries the listener. This
        // notification is server id 5, the third row, and it links to the balance screen.
        View title = withText(tab(activity, 0), "Transfer Rp 20.000 dari sari.");
        ((View) title.getParent()).performClick();
        nextStarted(activity, BalanceActivity.class);
        // Marking as read happens in the background: the row flips in the adapter first, then the
        // server record for id 5 changes, while id 7 stays unread.
        waitFor(() -> rows(activity, 0).getItem(2).isRead());
        assertTrue(stored(5).getBoolean("is_already_read"));
        assertFalse(stored(7).getBoolean("is_already_read"));

        // A fresh adapter reports each appended item at the end, first at 0 and then at 1.
        NotificationAdapter adapter = new NotificationAdapter();
        assertEquals(0, insertedAt(adapter, () -> adapter.addItem(new com.w38s.data.Notification())));
        assertEquals(1, insertedAt(adapter, () -> adapter.addItem(new com.w38s.data.Notification())));
    }

    @Test
    public void tabsComeBackWhenTheAppIsRestored() throws Exception {
        signIn("budi");
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class, new Intent()).setup();
        waitFor(() -> withText(screen.get().findViewById(R.id.pager), "Transfer Rp 20.000 dari sari.") != null);
        // as when the system ended the app: the store is built anew
        Field store = DataStore.class.getDeclaredField("mInstance");
        store.setAccessible(true);
        // Clearing the static field makes DataStore.getInstance build a new store on its next
        // call, so the recreated screen has to reload its tabs and badge.
        store.set(null, null);
        screen.recreate();
        waitFor(() -> withText(screen.get().findViewById(R.id.pager), "Transfer Rp 20.000 dari sari.") != null && badge(screen.get()).isVisible());
        assertEquals(3, badge(screen.get()).getNumber());
    }

    @Test
    public void menuMarksAllReadAndDeletes() throws Exception {
        signIn("budi");
        Activity activity = open(new Intent());
        // Deletion asks for confirmation first. Picking the read-only option and confirming
        // removes the 3 read records out of 6, leaving the 3 unread ones, and the screen restarts
        // itself with the shorter list.
        shadowOf(activity).clickMenuItem(R.id.delete_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), "Notifikasi yang sudah dibaca");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity fewer = open(nextStarted(activity, NotificationsActivity.class));
        assertEquals(3, count("budi"));
        assertEquals(3, rows(fewer, 0).getItemCount());

        // Mark-as-read also restarts the screen. Afterwards the badge is hidden and the unread tab
        // is empty, showing its layoutInfo placeholder.
        shadowOf(fewer).clickMenuItem(R.id.mark_as_read);
        Activity read = open(nextStarted(fewer, NotificationsActivity.class));
        assertFalse(badge(read).isVisible());
        assertEquals(0, rows(read, 1).getItemCount());
        assertEquals(View.VISIBLE, tab(read, 1).findViewById(R.id.layoutInfo).getVisibility());

        shadowOf(read).clickMenuItem(R.id.delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity none = open(nextStarted(read, NotificationsActivity.class));
        assertEquals(0, rows(none, 0).getItemCount());
        assertEquals(0, count("budi"));
        assertEquals(1, count("sari"));
    }

    private static RemoteMessage push(String... data) {
        Bundle bundle = new Bundle();
        // The arguments are alternating key and value pairs; an odd count indexes past the end of
        // the array.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessages() throws Exception {
        W38sMessagingService service = Robolectric.setupService(W38sMessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent webview = null;
        // Each row holds a data key, its value and the action the startup screen expects. The
        // webview row must stay last, because the loop leaves its intent in webview for the final
        // check.
        String[][] kinds = {{"transaction_id", "12", "transaction_details"}, {"deposit_id", "6", "deposit_details"},
                {"webview", "https://contoh.id/promo", "webview"}};
        for (String[] kind : kinds) {
            // Cancelling first leaves exactly one posted notification per kind, so index 0 is the
            // one just built.
            manager.cancelAll();
            // Setting gcm.n.e to 1 marks the bundle as a notification message, so its title, body
            // and channel are read from the gcm.n keys.
            service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Info", "gcm.n.body", "Isi pesan",
                    "gcm.n.android_channel_id", "transactions", kind[0], kind[1]));
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("transactions", shown.get(0).getChannelId());
            assertEquals("Info", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            Intent target = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(StartupActivity.class.getName(), target.getComponent().getClassName());
            assertEquals(kind[2], target.getStringExtra("action"));
            assertEquals(kind[1], target.getStringExtra("data"));
            webview = target;
        }

        // A data message carrying only a token is not shown; it is rebroadcast under the
        // TOKEN_RECEIVER action instead.
        service.onMessageReceived(push("token", "ord-77"));
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.w38s.TOKEN_RECEIVER", broadcast.getAction());
        assertEquals("ord-77", broadcast.getStringExtra("token"));

        manager.cancelAll();
        service.onMessageReceived(push("registration_data", "1", "username", "budi", "token", "tok-budi"));
        assertEquals("Pendaftaran Berhasil", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Launched without extras, the startup screen goes home. Launched with the saved webview
        // intent, it opens the web view and passes the data value as url.
        Activity startup = launch(StartupActivity.class, new Intent());
        nextStarted(startup, HomeActivity.class);
        startup = launch(StartupActivity.class, webview);
        assertEquals("https://contoh.id/promo", nextStarted(startup, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void newTokenIsSentWithRequests() throws Exception {
        // The token is stored before sign-in, then travels with the requests the notifications
        // screen makes and ends up in the user's app_reg_id on the server.
        Robolectric.setupService(W38sMessagingService.class).onNewToken("fcm-baru");
        signIn("budi");
        open(new Intent());
        assertEquals("fcm-baru", server.findUser("budi").getString("app_reg_id"));
    }
}
