/*
 * Lets a signed-in user photograph a KTP card and upload it for account verification. The
 * verification record comes either from a JSON string extra or from the "my_verification"
 * endpoint; if its KTP entry is already verified the screen toasts and goes back, otherwise the
 * take button asks for camera and storage permission and then opens the camera. The camera writes
 * into a MediaStore entry whose URI is kept in photoUri, and onActivityResult decodes that image
 * into photo. The send button then compresses photo to JPEG and posts it with the stored
 * credentials to "verification/send/ktp", handling the reply on the UI thread.
 */
package com.w38s;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class KtpVerificationActivity extends BaseActivity {
    
    /**
     * Points at the MediaStore entry the camera writes into; it is set only by launchCamera.
     */
    Uri photoUri;
    /**
     * Null until a capture has been decoded; the send handler refuses to upload while it is null.
     */
    Bitmap photo;
    /**
     * Holds the "results" object, which must contain verifications.ktp.verified for
     * showVerification to succeed.
     */
    JSONObject verificationData;
    MaterialButton sendButton;
    ImageView photoView;
    ApiClient apiClient;
    /**
     * Matched in onRequestPermissionsResult; the camera's activity request code is a separate 1
     * shared by launchCamera and onActivityResult.
     */
    int permissionRequestCode = 1;
    /**
     * Both are checked and requested together, so holding only one still counts as missing.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        // Slide-in animation, mirrored by the right-hand pair in onBackPressed.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        apiClient = new ApiClient(this);
        // The camera app may have been in front while this activity was recreated.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photo_uri");
        
        // A present extra skips the network call; an unparsable one shows its error and leaves the
        // screen.
        String verificationExtra = getIntent().getStringExtra("verification_data");
        if (verificationExtra == null) {
            fetchVerification();
        } else {
            try {
                this.verificationData = new JSONObject(getIntent().getStringExtra("verification_data"));
                showVerification();
            } catch (JSONException e) {
                CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }
        // These views are looked up after the verification branch; showVerification only touches
        // the take button, so it does not need them.
        photoView = findViewById(R.id.imageView);
        sendButton = findViewById(R.id.send);
        // Upload starts only once a photo has been decoded; otherwise an error toast is shown
        // instead.
        sendButton.setOnClickListener(v -> {
            if (photo == null) {
                CustomToast.makeToast(activity, "Silakan ambil foto terlebih dahulu", Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            } else submitPhoto();
        });
    }
    
    private void launchCamera() {
        // Inserting an entry first gives the camera a content URI to write the full-size image to,
        // instead of returning only a small thumbnail.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.take_photo));
        values.put(MediaStore.Images.Media.DESCRIPTION, "Ambil foto KTP untuk memverifikasi akun");
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // When no app can handle the capture intent nothing is launched and no result arrives.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Request code 1 is what onActivityResult checks.
            startActivityForResult(intent, 1);
        }
    }
    
    private void fetchVerification() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        
        final LoadingDialog dialog = builder.create();
        // The dialog is not cancelable, so the user waits until one of the callbacks dismisses it.
        dialog.show();
        apiClient.request(preferences.buildApiUrl("my_verification"), preferences.getAuthParams(), new ApiClient.ResponseCallback() {
            
            @Override
            public void onError(String message) {
                dialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }
            
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    
                    JSONObject json = new JSONObject(response);
                    // On success the record is stored and shown; showVerification may throw, which
                    // lands in the catch below.
                    if (json.getBoolean("success")) {
                        
                        KtpVerificationActivity.this.verificationData = json.getJSONObject("results");
                        showVerification();
                        
                    } else
                        ErrorDialog.showError(activity, json.getString("message"), true);
                    
                } catch (JSONException e) {
                    
                    // Covers a malformed reply and a record missing the verifications, ktp or
                    // verified fields.
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }
        });
    }
    /**
     * Returns true only if every listed permission is granted; a null context, a null array or an
     * empty list skips the loop and also yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private void showVerification() throws JSONException {
        
        // Throws JSONException if any of verifications, ktp or verified is missing; both callers
        // show it as an error.
        JSONObject verifications = verificationData.getJSONObject("verifications");
        JSONObject ktp = verifications.getJSONObject("ktp");
        boolean verified = ktp.getBoolean("verified");
        // An already verified card needs no new photo, so the screen is left.
        if (verified) {
            CustomToast.makeToast(activity, getString(R.string.your_ktp_is_verified), Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
            onBackPressed();
        }
        findViewById(R.id.take).setOnClickListener((v) -> {
            
            // With both permissions held the camera opens at once; otherwise the answer arrives in
            // onRequestPermissionsResult, which opens it only if both were granted.
            if (hasPermissions(activity, permissions))
                launchCamera();
            else
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        });
    }
    
    
    private void submitPhoto() {
        
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        
        final LoadingDialog dialog = builder.create();
        dialog.show();
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 50 on the 0 to 100 scale shrinks the upload; the whole JPEG is held in memory as
        // one byte array.
        photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] bytes = stream.toByteArray();
        
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        // The server receives the image as form field "image" with file name "ktp.jpg", next to
        // the credentials sent as plain form fields.
        bodyBuilder.addFormDataPart("image", "ktp.jpg", RequestBody.create(MediaType.parse("image/jpeg"), bytes));
        bodyBuilder.addFormDataPart("auth_username", preferences.getUsername());
        bodyBuilder.addFormDataPart("auth_token", preferences.getToken());
        RequestBody body = bodyBuilder.build();
        
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(preferences.buildApiUrl("verification/send/ktp"));
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        
        // A fresh OkHttpClient per upload; enqueue runs the call off the main thread and calls
        // back on a background thread, hence the runOnUiThread wrappers below.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        dialog.dismiss();
                        // string() reads the whole body; read or parse failures are caught below
                        // and shown in an error dialog.
                        ResponseBody responseBody = response.body();
                        try {
                            JSONObject json = new JSONObject(responseBody.string());
                            // On success the server message is toasted and the screen closes;
                            // otherwise the message is shown and the user stays to retry.
                            if (json.getBoolean("success")) {
                                CustomToast.makeToast(activity, json.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                                KtpVerificationActivity.this.onBackPressed();
                            } else
                                ErrorDialog.showError(activity, json.getString("message"), false);
                            
                        } catch (JSONException | IOException e) {
                            
                            ErrorDialog.showError(activity, e.getMessage(), false);
                        }
                    }
                });
            }
            
            @Override
            public void onFailure(Call call, final IOException e) {
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        // Network failures such as no connection end here, with the exception
                        // message shown.
                        dialog.dismiss();
                        ErrorDialog.showError(activity, e.getMessage(), false);
                    }
                });
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed capture is read; a cancelled one leaves any earlier photo in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // Decodes the file the camera wrote at photoUri; any failure is shown in an error
                // dialog.
                photo = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                photoView.setImageBitmap(photo);
                // Enables sending, while the click handler still checks photo itself.
                sendButton.setEnabled(true);
            } catch (Exception e) {
                ErrorDialog.showError(activity, e.getMessage(), false);
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that a capture finishing after a recreation can still be read back.
        outState.putParcelable("photo_uri", photoUri);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-hand slide to mirror the entry animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            
            // Both permissions must be granted; otherwise nothing happens, also when an
            // interrupted request delivers empty arrays.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        }
    }
}
