/*
 * Base class for every Robolectric test here. Each test gets a fresh stub server whose URL the app
 * reads from a system property, a cleared DataStore singleton, and Firebase and Picasso set up as
 * on a device; the server is stopped afterwards. The static helpers drive screens: launch builds a
 * resumed activity, waitFor steps the paused main looper until a condition holds, withText and
 * click find views by their text, and nextStarted, insertedAt and bindAt check started intents and
 * adapter behaviour.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.StubServer;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;

import com.w38s.data.DataStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Starts the stub server for each test and points the app at it; helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        // This is set for each test, since every test starts a new server.
        System.setProperty("server.url", server.baseUrl());
        // what the library's FirebaseInitProvider does on a device, from the app's resources
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Registers Picasso's provider under the app's authority so Picasso is initialised before
        // a screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "id.traveldata.android.com.squareup.picasso");
        // The singleton is cleared through reflection so that no cached data from an earlier test
        // carries over into the next.
        Field instance = DataStore.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores a session as the login screen does. */
    protected void signIn(String username) throws Exception {
        // commit writes synchronously, so a screen launched right after sees the session; the
        // token is the one the server holds for that user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", username)
                .putString("token", server.findUser(username).getString("token")).commit();
    }

    /** Runs the main looper (its clock 20 ms a step, so frames and delayed posts run) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 15 seconds of real time; after that the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives the server and background threads time to answer between
                // looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the activity to start another one, checks its class and returns the intent. */
    protected static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the recorded queue, so each started activity
        // is returned only once.
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The row position the adapter reports for a row that the action adds. */
    protected static int insertedAt(RecyclerView.Adapter<?> adapter, Runnable add) {
        // The value stays -1 if the action inserts nothing; with several insertions, the last
        // start wins.
        int[] at = {-1};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                at[0] = start;
            }
        };
        adapter.registerAdapterDataObserver(observer);
        add.run();
        // The observer is removed so that later uses of the adapter report to no leftover
        // observer.
        adapter.unregisterAdapterDataObserver(observer);
        return at[0];
    }

    /** A new row of the list bound at each position in turn, as a recycled row is. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static RecyclerView.ViewHolder bindAt(RecyclerView list, int... positions) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // View type 0 is always used, so this suits adapters with one row type.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        // The same holder is bound again for each position, so the adapter must reset any state
        // that an earlier position left behind.
        for (int position : positions) adapter.bindViewHolder(row, position);
        return row;
    }

    /** The first visible view under root whose text is the given one. */
    protected static View withText(View root, String text) {
        // The search is depth-first, root before its children and children in order; contentEquals
        // lets any CharSequence text match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no view with text " + text, view);
        view.performClick();
    }
}
