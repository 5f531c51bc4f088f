/*
 * Robolectric tests cover account verification against the StubServer: the overview screen the
 * startup screen opens when verification is enforced, phone and email confirmation by a typed
 * code, and KTP photo upload across a screen recreation. Each test signs in as budi and afterwards
 * reads back that user's record on the server to check the flags the screens set. Codes are typed
 * by tapping the keys of the pass-code view one character at a time. Toast text is read through
 * AccountTest.toast. Screens started by a click are caught with nextStarted and launched by hand
 * where the flow goes on.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.w38s.data.DataStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import id.traveldata.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerificationTest extends StubTest {

    static void typeCode(Activity activity, String code) {
        // For each character, the key inside pass_code_view whose text is that character is
        // tapped, so the code may only contain characters the key pad shows.
        for (char c : code.toCharArray()) click(activity.findViewById(R.id.pass_code_view), String.valueOf(c));
    }

    @Test
    public void unverifiedStartOpensOverviewWhoseCardsOpenTheirScreens() throws Exception {
        // With enforcement on, the startup screen opens the verification overview. Because budi's
        // email is already verified, the email card later answers with a toast instead of opening
        // a screen.
        server.db.getJSONObject("verification").put("enforce", true);
        server.findUser("budi").put("email_verified", true);
        signIn("budi");
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent of the package is used, so the startup screen is entered as from the
        // launcher.
        Activity startup = launch(StartupActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        VerificationsActivity overview = launch(VerificationsActivity.class, nextStarted(startup, VerificationsActivity.class));
        View root = overview.getWindow().getDecorView();
        waitFor(() -> withText(root, "081234567890") != null);
        assertEquals("Wajib", ((TextView) overview.findViewById(R.id.phoneNumberInfo)).getText().toString());
        assertEquals("Opsional", ((TextView) overview.findViewById(R.id.emailInfo)).getText().toString());
        overview.findViewById(R.id.emailCard).performClick();
        assertEquals("Email sudah terverifikasi.", AccountTest.toast());
        overview.findViewById(R.id.phoneNumberCard).performClick();
        // The overview passes its loaded data to the phone screen as a JSON string. The path
        // verifications.phone.data holds budi's number.
        String data = nextStarted(overview, PhoneVerificationActivity.class).getStringExtra("verification_data");
        assertEquals("081234567890", new JSONObject(data).getJSONObject("verifications").getJSONObject("phone").getString("data"));
        overview.findViewById(R.id.ktpCard).performClick();
        nextStarted(overview, KtpVerificationActivity.class);
        click(root, "Hubungi Kami");
        assertEquals(Uri.parse("https://wa.me/620000000000"), shadowOf(startup).getNextStartedActivity().getData());
        // openUrl with the "/akun/verifikasi" path leads to the same overview screen.
        DataStore.getInstance(app).openUrl("/akun/verifikasi");
        nextStarted(startup, VerificationsActivity.class);
    }

    @Test
    public void phoneByCodeRefusesWrongCodeResendsAndVerifies() throws Exception {
        signIn("budi");
        JSONObject budi = server.findUser("budi");
        PhoneVerificationActivity phone = launch(PhoneVerificationActivity.class, new Intent());
        // Opening the screen sends a code right away, announced by the first toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Kode verifikasi telah dikirim ke 081234567890", AccountTest.toast());
        assertEquals("Kode verifikasi dikirim ke 081234567890", ((TextView) phone.findViewById(R.id.message)).getText().toString());
        assertFalse(phone.findViewById(R.id.resend).isEnabled());
        String first = budi.getString("phone_code");
        // The wrong code always differs in its first digit. A stored code starting with 9, such as
        // "91234", gets "00000" typed, and any other code gets "99999".
        typeCode(phone, first.startsWith("9") ? "00000" : "99999");
        waitFor(() -> AccountTest.toast().equals("Kode verifikasi salah"));

        // Five minutes of main-looper time outlast the resend wait, after which the resend key is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(phone.findViewById(R.id.resend).isEnabled());
        click(phone.getWindow().getDecorView(), "Kirim Ulang");
        waitFor(() -> !phone.findViewById(R.id.resend).isEnabled());
        // The code is read from the server again after resending, as the resend may have replaced
        // the first one.
        typeCode(phone, budi.getString("phone_code"));
        waitFor(phone::isFinishing);
        assertEquals("Nomor HP berhasil diverifikasi", AccountTest.toast());
        assertTrue(budi.getBoolean("phone_verified"));
    }

    @Test
    public void emailByCodeVerifies() throws Exception {
        signIn("budi");
        JSONObject budi = server.findUser("budi");
        EmailVerificationActivity email = launch(EmailVerificationActivity.class, new Intent());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The correct code finishes the screen and sets email_verified on the server's user
        // record.
        typeCode(email, budi.getString("email_code"));
        waitFor(email::isFinishing);
        assertTrue(budi.getBoolean("email_verified"));
    }

    @Test
    public void ktpPhotoIsTakenAndUploaded() throws Exception {
        signIn("budi");
        Application app = RuntimeEnvironment.getApplication();
        // Camera and storage permissions are granted beforehand, so taking the photo needs no
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity answering ACTION_IMAGE_CAPTURE in the default category is registered,
        // so the capture intent resolves to a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        ActivityController<KtpVerificationActivity> controller = Robolectric.buildActivity(KtpVerificationActivity.class, new Intent()).setup();
        KtpVerificationActivity first = controller.get();
        waitFor(() -> first.verificationData != null);
        // Sending before a photo exists only gives the "take a photo first" toast.
        click(first.getWindow().getDecorView(), "Kirim");
        assertEquals("Silakan ambil foto terlebih dahulu", AccountTest.toast());
        // Empty arrays are what Android delivers when a permission request is interrupted before
        // the user answers. The test goes on to take the photo afterwards.
        first.onRequestPermissionsResult(1, new String[0], new int[0]);

        click(first.getWindow().getDecorView(), first.getString(R.string.take_photo));
        Intent capture = shadowOf(first).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT is the Uri the camera app is asked to write the photo to.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 40x25 PNG is registered as the content the resolver returns for that Uri.
        shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(png.toByteArray()));
        // the system recreates the screen while the camera app is in front
        KtpVerificationActivity ktp = controller.recreate().get();
        View root = ktp.getWindow().getDecorView();
        waitFor(() -> ktp.verificationData != null);
        // The result carries null data, so the recreated screen can only find the photo through
        // the output Uri it kept across recreation.
        shadowOf(ktp).callOnActivityResult(1, Activity.RESULT_OK, null);
        click(root, "Kirim");
        waitFor(ktp::isFinishing);
        assertEquals("Foto KTP terkirim dan sedang ditinjau", AccountTest.toast());
        // The upload is confirmed on the server by ktp_sent on budi's record.
        assertTrue(server.findUser("budi").getBoolean("ktp_sent"));
    }
}
