/*
 * Runs StartupActivity from a stored session. It syncs data from the stub server into DataStore,
 * may show a splash image for a timeout the server gives, then starts Home, or a details screen
 * when launched with a push action and id. Sync failures open an error dialog whose buttons lead
 * to Login or Home. A stored app PIN is asked for before anything is started, and
 * WelcomeActivity's slides end in Login. errorDialog waits for the latest dialog to be showing and
 * returns its window's view tree for text lookups.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.w38s.data.DataStore;

import id.traveldata.android.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends StubTest {

    @Test
    public void storedSessionSyncsShowsSplashThenHome() throws Exception {
        signIn("budi");
        // The splash is shown for 2 seconds.
        server.db.put("splash_screen", new JSONObject().put("image_url", "/images/splash.png").put("timeout", 2).put("expired", 0));
        server.db.getJSONObject("config").put("main_page_bgcolor", "#112233");
        Activity startup = launch(StartupActivity.class, new Intent());
        ImageView splash = startup.findViewById(R.id.imageView);
        // The expected pixel keeps the low 24 bits of the path's hash as RGB and forces alpha to
        // 0xFF, so it is always opaque.
        int color = 0xFF000000 | ("images/splash.png".hashCode() & 0xFFFFFF);
        // Picasso's dispatcher batches its answers on the (paused) clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((BitmapDrawable) splash.getDrawable()).getBitmap().getPixel(5, 5) == color;
        });
        // While the splash is up, no other screen has been started.
        assertNull(shadowOf(startup).getNextStartedActivity());
        // Advancing the clock by the 2-second timeout ends the splash and starts Home with the
        // startup flag set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(nextStarted(startup, HomeActivity.class).getBooleanExtra("startup", false));
        assertTrue(startup.isFinishing());

        DataStore store = DataStore.getInstance(startup);
        // Each cached list must match the server's list in size, which shows the sync stored every
        // one of them.
        assertEquals(server.db.getJSONArray("products").length(), store.getProducts().size());
        assertEquals(server.db.getJSONArray("payments").length(), store.getPayments().size());
        assertEquals(server.db.getJSONArray("regional").length(), store.getRegionals().size());
        assertEquals(server.db.getString("product_layout"), store.getProductLayout());
        assertEquals("#112233", store.getMainPageBgColor());
        assertEquals(true, store.getConfig("custom_contact_list", false));
    }

    @Test
    public void pushTargetsOpenTheirDetails() throws Exception {
        signIn("budi");
        // The push data string becomes the int id extra of the target screen.
        Activity startup = launch(StartupActivity.class, new Intent().putExtra("action", "transaction_details").putExtra("data", "7"));
        assertEquals(7, nextStarted(startup, TransactionDetailsActivity.class).getIntExtra("id", 0));
        startup = launch(StartupActivity.class, new Intent().putExtra("action", "deposit_details").putExtra("data", "9"));
        assertEquals(9, nextStarted(startup, DepositDetailsActivity.class).getIntExtra("id", 0));
        // the second sync sends no `regional` request: the first one's stay
        assertEquals(server.db.getJSONArray("regional").length(), DataStore.getInstance(startup).getRegionals().size());
    }

    @Test
    public void syncFailuresShowTheErrorDialog() throws Exception {
        signIn("budi");
        // A token changed on the server makes the stored one wrong, which the sync must report as
        // an invalid session.
        server.findUser("budi").put("token", "tok-elsewhere");
        Activity startup = launch(StartupActivity.class, new Intent());
        View dialog = errorDialog();
        assertNotNull(withText(dialog, "Sesi login tidak valid, silakan login kembali"));
        assertNotNull(withText(dialog, "Keluar"));
        click(dialog, "Login Ulang");
        nextStarted(startup, LoginActivity.class);

        // With the server stopped, the same launch fails to connect, yet "Tetap Masuk" still leads
        // to Home.
        server.stop();
        startup = launch(StartupActivity.class, new Intent());
        dialog = errorDialog();
        assertNotNull(withText(dialog, "Gagal terhubung ke server"));
        assertNotNull(withText(dialog, "Keluar"));
        click(dialog, "Tetap Masuk");
        nextStarted(startup, HomeActivity.class);
    }

    @Test
    public void appPinComesFirstAndRefusesAWrongPin() throws Exception {
        signIn("budi");
        // commit stores the PIN before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pin_app", "1234").commit();
        Activity startup = launch(StartupActivity.class, new Intent());
        View pinLayout = startup.findViewById(R.id.pinLayout);
        waitFor(() -> pinLayout.getVisibility() == View.VISIBLE);
        View keys = startup.findViewById(R.id.pass_code_view);
        // split("") gives one key per digit; six digits that differ from the stored PIN must leave
        // the PIN screen up.
        for (String k : "123599".split("")) click(keys, k);
        // One idle step lets the key clicks be handled before the checks.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, pinLayout.getVisibility());
        assertNull(shadowOf(startup).getNextStartedActivity());
        for (String k : "1234".split("")) click(keys, k);
        nextStarted(startup, HomeActivity.class);

        Activity again = launch(StartupActivity.class, new Intent());
        waitFor(() -> again.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        // "Lupa PIN" asks for confirmation, and "Login Ulang" must open Login with forgot_pin set.
        click(again.findViewById(R.id.pinLayout), "Lupa PIN");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Login Ulang");
        assertTrue(nextStarted(again, LoginActivity.class).getBooleanExtra("forgot_pin", false));
    }

    @Test
    public void introSlidesEndInLogin() {
        Activity intro = launch(WelcomeActivity.class, new Intent());
        View root = intro.getWindow().getDecorView();
        assertNotNull(withText(root, "Selamat Datang"));
        // Two "Next" taps reach the last slide, whose text is awaited before tapping "Done".
        click(root, "Next");
        click(root, "Next");
        waitFor(() -> withText(root, "Aman dan Mudah") != null);
        click(root, "Done");
        nextStarted(intro, LoginActivity.class);
    }

    private static View errorDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
