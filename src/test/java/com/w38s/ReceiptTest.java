/*
 * Tests printing and sharing a transaction receipt from the details screen over Robolectric's
 * Bluetooth shadows. Setup enables the adapter, bonds one printer and ties the shared shadow
 * socket to it with socketOf, so the screen can connect once a device is picked. Tests open the
 * print dialog from the "Cetak" menu item and wait for the screen to wire its positive button.
 * They then read what reached the socket with printed, which collects bytes until the separator
 * line arrives. The last test follows the share path: the details screen, then ShareActivity
 * writing an image to the media store, then the chooser.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.settings.PrintReceiptActivity;

import id.traveldata.android.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import static com.w38s.TransactionsTest.details;
import static com.w38s.TransactionsTest.pick;
import static com.w38s.TransactionsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiptTest extends StubTest {

    BluetoothAdapter adapter;
    BluetoothDevice paired;

    @Before
    public void printer() throws Exception {
        signIn("budi");
        // Products come from TransactionsTest so that details(1) can show transaction 1 with its
        // voucher and price.
        TransactionsTest.storeProducts(server);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This bonded device is the only entry the dialog lists at first, so picking index 0
        // selects it.
        paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("RPP02N");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // Without this, the socket the screen opens would report no remote device.
        socketOf(paired);
        // the legacy Bluetooth permissions a target-30 app holds
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Robolectric gives every device one shared socket, without its device: it is made this device's. */
    static void socketOf(BluetoothDevice device) throws Exception {
        Field remote = BluetoothSocket.class.getDeclaredField("mDevice");
        remote.setAccessible(true);
        // The UUID does not matter: the call only reaches the shared socket, whose private mDevice
        // field is then set.
        remote.set(device.createRfcommSocketToServiceRecord(UUID.randomUUID()), device);
    }

    static void clickMenu(TransactionDetailsActivity d, String title) {
        // The activity keeps its options menu in the menu field; performIdentifierAction runs the
        // same handler as a tap.
        Menu menu = d.menu;
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequence, hence contentEquals; every matching item is triggered, not
            // only the first.
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
    }

    static AlertDialog printDialog(TransactionDetailsActivity d) {
        clickMenu(d, "Cetak");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The screen stores the dialog's positive button in printButton once the dialog is set up,
        // so equality means its listeners are in place before a test clicks.
        waitFor(() -> d.printButton == dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return dialog;
    }

    /** What the printer received, up to the separator PrintThread ends with. */
    static String printed(TransactionDetailsActivity d) throws IOException {
        InputStream sink = shadowOf(d.socket).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        waitFor(() -> {
            try {
                while (sink.available() > 0) bytes.write(sink.read());
            } catch (IOException e) {
                // BooleanSupplier cannot throw a checked exception, so a read failure is wrapped.
                throw new RuntimeException(e);
            }
            // The receipt counts as complete once the dashed separator has arrived; the bytes are
            // decoded with the platform default charset.
            return bytes.toString().contains("-----");
        });
        return bytes.toString();
    }

    @Test
    public void printsTheReceiptOnAPairedPrinter() throws Exception {
        TransactionDetailsActivity d = details(1);
        AlertDialog dialog = printDialog(d);
        assertEquals("Rp 10.500", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        pick(dialog.findViewById(R.id.devices), 0);
        // The positive button stays disabled until the picked printer is connected.
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(R.id.header)).setText("Toko Budi");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String receipt = printed(d);
        // The header typed into the dialog is printed as its own line, and the price label is
        // padded to a fixed column.
        assertTrue(receipt, receipt.contains("Toko Budi\n"));
        assertTrue(receipt, receipt.contains("HARGA        : Rp 10.500\n"));
        assertTrue(receipt, receipt.contains("R2601051000"));
        // A successful print stores the header and the picked device's address in the preferences.
        assertEquals("Toko Budi", d.preferences.getPrefs().getString("print_header", ""));
        assertEquals("00:11:22:33:44:55", d.preferences.getPrefs().getString("print_device", ""));
    }

    @Test
    public void searchAddsFoundPrintersToTheList() throws Exception {
        TransactionDetailsActivity d = details(1);
        AlertDialog dialog = printDialog(d);
        // The neutral button starts discovery on the adapter.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("MTP-II");
        d.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // The same device is broadcast twice; the list ends with two entries, the bonded one and
        // this one, so the duplicate was dropped.
        d.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        d.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        d.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AutoCompleteTextView devices = dialog.findViewById(R.id.devices);
        // The neutral button is enabled again once DISCOVERY_FINISHED has been handled.
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled() && devices.getAdapter().getCount() == 2);
        assertEquals("MTP-II", devices.getAdapter().getItem(1));
        // The shared socket must name the found device before it is picked, otherwise the address
        // check below would see the bonded device.
        socketOf(found);
        pick(dialog.findViewById(R.id.devices), 1);
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("66:77:88:99:AA:BB", d.socket.getRemoteDevice().getAddress());
    }

    @Test
    public void bluetoothMissingOffOrFailing() throws Exception {
        // With no Bluetooth support, the menu item only shows a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        clickMenu(details(1), "Cetak");
        assertEquals("Perangkat tidak mendukung Bluetooth", toast());
        // The flag is static on the shadow class, so it is restored before the next screen is
        // launched.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adapter).setEnabled(false);
        TransactionDetailsActivity d = details(1);
        clickMenu(d, "Cetak");
        // A disabled adapter makes the screen request ACTION_REQUEST_ENABLE; a cancelled result
        // gives the "Bluetooth tidak aktif" toast.
        Intent enable = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(d).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth tidak aktif", toast());
        // The adapter is then enabled directly, and the same screen can open the dialog.
        shadowOf(adapter).setEnabled(true);
        AlertDialog dialog = printDialog(d);
        pick(dialog.findViewById(R.id.devices), 0);
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // the printer goes away: the write fails, the printer restarts and reconnecting fails
        shadowOf(d.socket).getOutputStreamSink().close();
        d.socket.close();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A failed print closes this dialog and opens another one, so the wait is for the latest
        // dialog to change.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        // The write error's message is shown as the toast text.
        assertEquals("Pipe closed", toast());
        // The error is set on the device field's TextInputLayout, two levels above the field in
        // the new dialog.
        TextInputLayout device = (TextInputLayout) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.devices).getParent().getParent();
        waitFor(() -> "Gagal terhubung ke printer".equals(String.valueOf(device.getError())));
    }

    @Test
    public void receiptSettingsFeedThePrintDialog() throws Exception {
        SettingsActivity menu = launch(SettingsActivity.class, new Intent());
        Menu items = ((NavigationView) menu.findViewById(R.id.menu)).getMenu();
        for (int i = 0; i < items.size(); i++) {
            // actionSetting receives the item titled "Printer Struk" and must start
            // PrintReceiptActivity.
            if ("Printer Struk".contentEquals(items.getItem(i).getTitle())) menu.actionSetting(items.getItem(i));
        }
        // Robolectric only records the started intent, so the settings screen is launched from it
        // by hand.
        PrintReceiptActivity settings = launch(PrintReceiptActivity.class, nextStarted(menu, PrintReceiptActivity.class));
        ((TextView) settings.findViewById(R.id.header)).setText("Konter Budi");
        ((TextView) settings.findViewById(R.id.footer)).setText("Terima kasih, datang lagi");
        settings.findViewById(R.id.button).performClick();
        // Saving finishes the settings screen.
        assertTrue(settings.isFinishing());
        // A new details screen must show the saved header and footer in its print dialog.
        AlertDialog dialog = printDialog(details(1));
        assertEquals("Konter Budi", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        assertEquals("Terima kasih, datang lagi", ((TextView) dialog.findViewById(R.id.footer)).getText().toString());
    }

    @Test
    public void sharesTheReceiptAsAnImage() throws Exception {
        // Robolectric's resolver numbers media store inserts from 1; the image's bytes go to this file
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
        // The expected image URI is item 1 of the external images collection.
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(image, new FileOutputStream(png));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit rather than apply, so the header is stored before details is launched.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("print_header", "Konter Budi").commit();
        TransactionDetailsActivity d = details(1);
        click(d.getWindow().getDecorView(), "Bagikan");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent preview = nextStarted(d, ShareActivity.class);
        // The stored header reaches the preview as an extra.
        assertEquals("Konter Budi", preview.getStringExtra("header"));
        ShareActivity share = launch(ShareActivity.class, preview);
        // The preview renders the receipt, saves it and finishes on its own, with the saved
        // image's URI in its result.
        waitFor(share::isFinishing);
        assertTrue(withText(share.getWindow().getDecorView(), "Rp 10.500") != null);
        Intent result = shadowOf(share).getResultIntent();
        assertEquals(image.toString(), result.getStringExtra("image_uri"));
        // The bytes written through the registered stream must decode to a bitmap with a height.
        assertTrue(BitmapFactory.decodeFile(png.getPath()).getHeight() > 0);
        // Passing the preview's result back makes details start a chooser whose inner intent sends
        // the image.
        shadowOf(d).receiveResult(preview, Activity.RESULT_OK, result);
        Intent chooser = shadowOf(d).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // a media store that takes no new image: the caller hears of the failure
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // The same preview intent is reused; with an insert that returns null, the preview must
        // finish with RESULT_CANCELED.
        ShareActivity failed = launch(ShareActivity.class, preview);
        waitFor(failed::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
    }
}
