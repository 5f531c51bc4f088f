/*
 * Builds a receipt view from intent extras, renders it to a bitmap once it has been laid out,
 * saves that bitmap as a PNG and reports the saved location back to the caller. onCreate reads the
 * extras into fields, fills or hides each view, then posts the capture so it runs after layout.
 * The posted task calls saveBitmap, sets the result and finishes. The activity has no user
 * interaction of its own.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.w38s.data.Receipt;
import com.travel.app.util.CustomToast;

import id.traveldata.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lays out a receipt from intent extras, captures it as a PNG, and returns the image URI to the
 * caller under image_uri, or RESULT_CANCELED when the image could not be saved. Then it finishes.
 */
public class ShareActivity extends Activity {

    Receipt receipt;
    /**
     * price holds the harga extra and replaces the {HARGA} placeholder in item values.
     */
    String header, price, footer;
    boolean printLogo;
    String fileName;

    /**
     * On Q and later the image goes through MediaStore into Pictures/<package>. Earlier versions
     * write a file directly under external storage. Returns null when the folder cannot be
     * created or the image cannot be stored.
     */
    private Uri saveBitmap(String fileName, Bitmap bitmap)
    {
        Uri uri = null;
        FileOutputStream fos = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ContentResolver resolver = getContentResolver();

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // The relative path puts the image in a subfolder of Pictures named after the package.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());

            // insert may return null, in which case nothing is written and null is returned.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            try
            {
                if (uri != null)
                {
                    fos = (FileOutputStream) resolver.openOutputStream(uri);

                    if (fos != null)
                    {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failed write clears uri so the caller reports RESULT_CANCELED.
                uri = null;
            }
        }
        else
        {
            // mkdir below creates only this one folder, so the external storage root must already
            // exist.
            File folder =  new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + fileName);

            if (!folder.exists())
            {
                if (!folder.mkdir())
                {
                    CustomToast.makeToast(getApplicationContext(), "Gagal membuat direktori.", Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    return null;
                }
            }

            if (file.exists())
            {
                // An older file with the same name is removed so the new image replaces it.
                file.delete();
            }

            try
            {
                fos = new FileOutputStream(file);
                // The returned Uri is a bare file path with no scheme.
                uri = Uri.parse(file.toString());
            }
            catch (IOException e)
            {
                // If the stream cannot be opened, uri stays null, so null is returned.
                e.printStackTrace();
            }
        }

        if (fos != null && uri != null)
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            try
            {
                fos.flush();
                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        header = getIntent().getStringExtra("header");
        // The footer extra must be present, since isEmpty is called on it later; an empty footer
        // hides its view.
        footer = getIntent().getStringExtra("footer");

        fileName = getIntent().getStringExtra("file_name");
        // The harga extra must be present, because String.replace below throws on a null
        // replacement.
        price = getIntent().getStringExtra("harga");

        printLogo = getIntent().getBooleanExtra("print_logo", false);
        // The receipt must be present, since its getters are called right away.
        receipt = (Receipt) getIntent().getSerializableExtra("data");

        setContentView(R.layout.transaction_details_share);

        if (!printLogo)
        {
            findViewById(R.id.logo).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.header)).setText(header);
        ((TextView) findViewById(R.id.date)).setText(receipt.getDate());

        ((TextView) findViewById(R.id.title)).setText(receipt.getTitle());

        // A null or empty subtitle hides the view instead of leaving blank space.
        if (receipt.getSubtitle() != null && !receipt.getSubtitle().isEmpty())
        {
            ((TextView) findViewById(R.id.subtitle)).setText(receipt.getSubtitle());
        }
        else
        {
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        }

        LinearLayout body = findViewById(R.id.body);

        TextView txtLabel;
        // Each item is a pair whose index 0 is the label and index 1 the value. For example, a
        // value of Rp {HARGA} with harga 15.000 becomes Rp 15.000.
        for(int i = 0; i < receipt.getItems().size(); i++)
        {
            View view = View.inflate(this, R.layout.share_list, null);

            txtLabel = view.findViewById(R.id.text);
            txtLabel.setText(receipt.getItems().get(i)[0]);

            txtLabel = view.findViewById(R.id.text2);
            txtLabel.setText(receipt.getItems().get(i)[1].replace("{HARGA}", price));

            body.addView(view);
        }

        // The serial number must be non-null; when it is empty, the parent row holding the label
        // is hidden as a whole.
        if(!receipt.getSerialNumber().isEmpty())
        {
            ((TextView) findViewById(R.id.serialNumberLabel)).setText(receipt.getSerialNumberLabel());
            ((TextView) findViewById(R.id.sn)).setText(receipt.getSerialNumber());
        }
        else
        {
            ((LinearLayout) findViewById(R.id.serialNumberLabel).getParent()).setVisibility(View.GONE);
        }

        if (!footer.isEmpty())
        {
            ((TextView) findViewById(R.id.footer)).setText(footer);
        }
        else
        {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.message)).setText(receipt.getMessage());

        final LinearLayout content = findViewById(R.id.content);

        // Posting defers the capture until the view has been measured and laid out; run earlier,
        // getWidth and getHeight would be 0 and createBitmap throws for a zero size.
        content.post(new Runnable() {
            @Override
            public void run() {
                content.setDrawingCacheEnabled(true);

                Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The view hierarchy draws itself through the Canvas into the new ARGB_8888
                // bitmap, keeping transparency.
                content.draw(canvas);

                content.setDrawingCacheEnabled(false);

                Uri uri = saveBitmap(fileName, bitmap);

                Intent resultData = new Intent();
                // image_uri is added only on success; RESULT_CANCELED carries an intent with no
                // extras.
                if (uri != null)
                    resultData.putExtra("image_uri", uri.toString());
                setResult(uri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultData);

                // The activity finishes in both cases, so the caller always gets a result back.
                finish();
            }
        });
    }
}
