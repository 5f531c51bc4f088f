/*
 * Robolectric tests for the account, profile editing and settings screens, run against the stub
 * server from StubTest. Each test signs in a fixture user, launches a screen, drives its fields
 * and buttons, and then checks what the screen shows and what the stub server or DataStore holds.
 * Screens load over the network, so checks that follow a load wait with waitFor. A screen started
 * by another screen is caught with nextStarted and then launched with that intent.
 */
package com.w38s;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.w38s.data.DataStore;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.SecurityActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.traveldata.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountTest extends StubTest {

    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The toast uses a custom view, so its text is read from the R.id.toast_text child rather than
     * from the toast itself.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * In these layouts the field sits two levels below its TextInputLayout, so the error is read
     * from the grandparent. String.valueOf turns a missing error into "null".
     */
    static String errorOf(android.app.Activity activity, int id) {
        return String.valueOf(((TextInputLayout) activity.findViewById(id).getParent().getParent()).getError());
    }

    @Test
    public void accountShowsDetailsAndTopUp() throws Exception {
        signIn("budi");
        AccountActivity account = launch(AccountActivity.class, new Intent());
        View root = account.getWindow().getDecorView();
        // The name appears only when the account fetch completes, so waiting for it makes sure the
        // fetch is done before the other fields are read.
        waitFor(() -> withText(root, "Budi Santoso") != null);
        assertEquals("Rp 500.000", text(account, R.id.balance));
        assertEquals("081234567890", text(account, R.id.phone));
        assertEquals("Upgrade", text(account, R.id.button));
        click(root, "Top Up");
        nextStarted(account, DepositActivity.class);
    }

    @Test
    public void editProfileChecksFieldsSuggestsCitiesAndSaves() throws Exception {
        signIn("budi");
        // Regions are saved into DataStore first so the profile form has provinces and cities to
        // suggest.
        DataStore.getInstance(RuntimeEnvironment.getApplication()).saveRegionals(server.db.getJSONArray("regional"));
        AccountActivity account = launch(AccountActivity.class, new Intent());
        waitFor(() -> text(account, R.id.name).equals("Budi Santoso"));
        click(account.getWindow().getDecorView(), "Ubah Profil");
        EditProfileActivity edit = launch(EditProfileActivity.class, nextStarted(account, EditProfileActivity.class));
        assertEquals("Jawa Barat", text(edit, R.id.provinsi));

        // A two-letter name and a gender outside the offered choices both fail, and a single tap
        // reports both errors.
        type(edit, R.id.namaLengkap, "Bu");
        type(edit, R.id.jenisKelamin, "Pria");
        click(edit.getWindow().getDecorView(), "Simpan");
        assertEquals("Nama lengkap 3 sampai 32 karakter", errorOf(edit, R.id.namaLengkap));
        assertEquals("Pilih jenis kelamin", errorOf(edit, R.id.jenisKelamin));

        type(edit, R.id.provinsi, "Jawa Timur");
        // Changing the province reloads the city suggestions; the wait ends once the new list is
        // in, with Malang at position 1.
        waitFor(() -> edit.cityInput.getAdapter() != null && "Malang".equals(edit.cityInput.getAdapter().getItem(1)));
        type(edit, R.id.namaLengkap, "Budi Santosa");
        type(edit, R.id.jenisKelamin, "Laki-laki");
        type(edit, R.id.kota, "Malang");
        type(edit, R.id.kodePos, "65111");
        type(edit, R.id.alamat, "Jl. Ijen 9");
        click(edit.getWindow().getDecorView(), "Simpan");
        AccountActivity back = launch(AccountActivity.class, nextStarted(edit, AccountActivity.class));
        waitFor(() -> text(back, R.id.name).equals("Budi Santosa"));
        // The saved address is built from street, city, province and postcode, with the country
        // added after a dash.
        assertEquals("Jl. Ijen 9, Malang, Jawa Timur 65111 - Indonesia", text(back, R.id.address));

        // An address stored without a postcode must still give its city when the edit form splits
        // it apart.
        server.findUser("budi").put("address", "Jl. Thamrin 1, Jakarta, DKI - Indonesia");
        AccountActivity other = launch(AccountActivity.class, new Intent());
        waitFor(() -> text(other, R.id.address).startsWith("Jl. Thamrin 1"));
        click(other.getWindow().getDecorView(), "Ubah Profil");
        EditProfileActivity shortAddress = launch(EditProfileActivity.class, nextStarted(other, EditProfileActivity.class));
        assertEquals("Jakarta", text(shortAddress, R.id.kota));
    }

    /**
     * The title's parent view is clicked rather than the text, because the click is handled by the
     * row that contains the title.
     */
    private static SettingsActivity openSettings(String item) {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        View title = withText(settings.getWindow().getDecorView(), item);
        ((View) title.getParent()).performClick();
        return settings;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void changePasswordIsCheckedByServer() throws Exception {
        signIn("budi");
        SettingsActivity settings = openSettings("Password");
        PasswordActivity password = launch(PasswordActivity.class, nextStarted(settings, PasswordActivity.class));
        // The confirmation differs from the new password, so the first tap stops at a field error
        // on the confirmation.
        type(password, R.id.old_password, "salah99");
        type(password, R.id.new_password, "baru123");
        type(password, R.id.confirm_password, "baru12");
        click(password.getWindow().getDecorView(), "Simpan");
        assertEquals("Ulangan password tidak sama", errorOf(password, R.id.confirm_password));
        type(password, R.id.confirm_password, "baru123");
        // Once the confirmation matches, the wrong old password goes to the server, and its
        // refusal comes back in a dialog.
        click(password.getWindow().getDecorView(), "Simpan");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals("Password lama salah", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        type(password, R.id.old_password, "rahasia1");
        click(password.getWindow().getDecorView(), "Simpan");
        waitFor(password::isFinishing);
        assertEquals("Password berhasil diubah", toast());
        assertEquals("baru123", server.findUser("budi").getString("password"));
    }

    @Test
    public void setTransactionPinAndAppPin() throws Exception {
        signIn("budi");
        SettingsActivity settings = openSettings("PIN Transaksi");
        PinTrxActivity trx = launch(PinTrxActivity.class, nextStarted(settings, PinTrxActivity.class));
        type(trx, R.id.pin, "246810");
        type(trx, R.id.password, "rahasia1");
        click(trx.getWindow().getDecorView(), "Simpan");
        // The transaction PIN is saved through the server, so the test waits for the screen to
        // finish before reading the stored value.
        waitFor(trx::isFinishing);
        assertEquals("246810", server.findUser("budi").getString("pin_trx"));

        settings = openSettings("PIN Aplikasi");
        PinAppActivity app = launch(PinAppActivity.class, nextStarted(settings, PinAppActivity.class));
        type(app, R.id.pin, "1357");
        type(app, R.id.confirm_pin, "1357");
        click(app.getWindow().getDecorView(), "Simpan");
        // The app PIN is stored in DataStore, so the screen has already finished when the click
        // returns and no wait is needed.
        assertTrue(app.isFinishing());
        assertEquals("1357", DataStore.getInstance(app).getPinApp());
        PinAppActivity again = launch(PinAppActivity.class, new Intent());
        click(again.getWindow().getDecorView(), "Hapus PIN");
        assertEquals("", DataStore.getInstance(app).getPinApp());
    }

    @Test
    public void securityShowsFetchedAccountAndHomeReturns() throws Exception {
        signIn("budi");
        // The flag is set on the server before Settings fetches the account, so it reaches
        // SecurityActivity through the extra.
        server.findUser("budi").put("email_verified", true);
        SettingsActivity settings = openSettings("Keamanan");
        SecurityActivity security = launch(SecurityActivity.class, nextStarted(settings, SecurityActivity.class));
        ListAdapter rows = ((ListView) security.findViewById(R.id.list)).getAdapter();
        assertEquals("{title=Nomor HP terverifikasi, value=Tidak}", rows.getItem(0).toString());
        assertEquals("{title=Email terverifikasi, value=Ya}", rows.getItem(1).toString());

        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // Running the action of the first menu item on the Settings toolbar must finish the
        // Settings screen.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        assertTrue(settings.isFinishing());
    }
}
