/*
 * Robolectric tests of sign-in, registration and password reset, run against the server field
 * inherited from StubTest and checking what each path stores in the default shared preferences.
 * Password login goes through an OTP sheet whose expected code is read from the server's user
 * record. Google sign-in is driven by clicking the button, catching the SignInHubActivity intent
 * and returning a built result to the screen. A successful login ends with StartupActivity being
 * started, and refusals leave the token empty.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import id.traveldata.android.R;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends StubTest {

    /**
     * These are the application's default preferences, where the screens are checked to write
     * username and token.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void passwordThenCodeStoresSessionAndStartsSync() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.username, "sari");
        type(login, R.id.password, "rahasia2");
        click(root(login), "Masuk");
        // otpDialog is read directly from the activity, and the keypad on its window takes the
        // code.
        waitFor(() -> login.otpDialog != null && login.otpDialog.isShowing());
        View sheet = login.otpDialog.getWindow().getDecorView();
        assertNotNull(withText(sheet, "Masukkan kode OTP yang dikirim melalui SMS."));
        String code = server.findUser("sari").getString("pending_code");
        // The wrong code is built to differ from the real one: 11111 if the real code is 00000,
        // otherwise 00000.
        enter(sheet, code.equals("00000") ? "11111" : "00000");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(withText(ShadowToast.getLatestToast().getView(), "Kode OTP salah"));
        // The right code on the same sheet must then succeed, and the stored token must equal the
        // server's token for that user.
        enter(sheet, code);
        nextStarted(login, StartupActivity.class);
        assertEquals("sari", prefs.getString("username", ""));
        assertEquals(server.findUser("sari").getString("token"), prefs.getString("token", ""));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(root(login), "Masuk");
        // Empty fields fail local checks before any request: both layouts show errors and no
        // dialog opens.
        assertEquals("Username 4 sampai 16 karakter", layout(login, R.id.username).getError().toString());
        assertEquals("Panjang password tidak sesuai", layout(login, R.id.password).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.username, "budi");
        type(login, R.id.password, "rahasia9");
        click(root(login), "Masuk");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Username atau password salah") != null);
        // A wrong password stores no token and starts no activity.
        assertEquals("", prefs.getString("token", ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleSignInStoresSessionAndStartsSync() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The email belongs to an existing server user, whose username and token must be stored.
        googleAnswers(login, account(login, "budi@contoh.id"));
        nextStarted(login, StartupActivity.class);
        assertEquals("budi", prefs.getString("username", ""));
        assertEquals(server.findUser("budi").getString("token"), prefs.getString("token", ""));
    }

    @Test
    public void googleSignInRefusals() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // A result with a non-success status and no account must show the authorization failure
        // dialog.
        googleAnswers(login, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Otorisasi Gagal!"));

        // An email the server does not know ends the screen with a toast naming it, and no token
        // is stored.
        googleAnswers(login, account(login, "baru@contoh.id"));
        waitFor(login::isFinishing);
        assertEquals("Email baru@contoh.id belum terdaftar", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("token", ""));
    }

    /** Clicks the Google button and hands the sign-in activity's answer back to the screen. */
    private static void googleAnswers(LoginActivity login, Intent answer) {
        ((ViewGroup) login.findViewById(R.id.googleSignInButton)).getChildAt(0).performClick();
        Intent signIn = nextStarted(login, SignInHubActivity.class);
        // receiveResult hands the answer back as if the sign-in activity finished with RESULT_OK,
        // which runs the screen's result handling.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, answer);
    }

    /** What Google's sign-in activity hands back: the account with its ID token (a JWT naming the email). */
    private static Intent account(Activity activity, String email) throws Exception {
        // The claims carry the email and an audience equal to the app's default_web_client_id
        // string resource.
        String claims = new JSONObject().put("email", email).put("aud", activity.getString(R.string.default_web_client_id)).toString();
        // The claims are base64url-encoded without padding or wrapping and become the middle part
        // of a three-part dotted token. The outer parts are fixed strings.
        String idToken = "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1001", idToken, email, "Budi", null, null, null, 4102444800L, "1001", new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void registerOpensTheSiteWithThePushToken() throws Exception {
        // commit writes synchronously, so the push token is stored before the screen reads it.
        prefs.edit().putString("fcm_token", "fcm-budi-phone").commit();
        LoginActivity login = launch(LoginActivity.class, new Intent());
        Toolbar toolbar = login.findViewById(R.id.toolbar);
        // The menu item is awaited because the toolbar menu may be filled after launch.
        waitFor(() -> toolbar.getMenu().findItem(R.id.register) != null);
        toolbar.getMenu().findItem(R.id.register).getActionView().performClick();
        Activity register = launch(RegisterActivity.class, nextStarted(login, RegisterActivity.class));
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(register).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        Uri page = view[0].getData();
        // The URL is compared up to its '?'. Without a query, indexOf returns -1 and substring
        // throws.
        assertEquals(server.baseUrl() + "/user/register", page.toString().substring(0, page.toString().indexOf('?')));
        // The t parameter carries the push token base64-encoded, and decoding it must give back
        // the stored value.
        assertEquals("fcm-budi-phone", new String(Base64.decode(page.getQueryParameter("t"), Base64.DEFAULT)));
        assertTrue(register.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheLinkOrShowsTheRefusal() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        click(root(login), "Lupa password?");
        Activity reset = launch(PasswordActivity.class, nextStarted(login, PasswordActivity.class));
        click(root(reset), "Reset Password");
        // An empty field fails the 4-character minimum before any request is sent.
        assertEquals("Username atau email minimal 4 karakter", layout(reset, R.id.username).getError().toString());

        type(reset, R.id.username, "nobody");
        click(root(reset), "Reset Password");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Username atau email tidak terdaftar") != null);

        // A registered email must resolve to its username: the server's first reset record names
        // it, and the screen returns to LoginActivity with a toast.
        type(reset, R.id.username, "budi@contoh.id");
        click(root(reset), "Reset Password");
        nextStarted(reset, LoginActivity.class);
        assertNotNull(withText(ShadowToast.getLatestToast().getView(), "Link verifikasi telah dikirim!"));
        assertEquals("budi", server.db.getJSONArray("password_resets").getJSONObject(0).getString("username"));
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static TextInputLayout layout(Activity activity, int id) {
        // The EditText sits in the TextInputLayout's inner frame, so its grandparent is the layout
        // that shows errors.
        return (TextInputLayout) activity.findViewById(id).getParent().getParent();
    }

    /** Types a code on the sheet's keypad. */
    private static void enter(View sheet, String code) {
        View keys = sheet.findViewById(R.id.pass_code_view);
        // split("") gives single characters, with no leading empty string on Java 8 and later, and
        // each is clicked as a key by its text.
        for (String k : code.split("")) click(keys, k);
    }
}
