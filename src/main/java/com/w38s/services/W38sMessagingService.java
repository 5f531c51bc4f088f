/*
 * Receives push messages from Firebase Cloud Messaging and turns them into stored state, a
 * broadcast or a notification. onCreate makes sure the three notification channels exist before
 * any message is handled. onMessageReceived folds a message's notification payload into its data
 * map and then takes one of three mutually exclusive paths, chosen by key. onNewToken stores the
 * messaging token through DataStore.
 */
package com.w38s.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.StartupActivity;
import com.w38s.data.DataStore;

import id.traveldata.android.R;

import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {
    /**
     * Create notification channels.
     */
    private void createNotificationChannels () {
        // Notification channels exist only from API 26 on. Each id is created only when absent, so
        // repeated service starts leave existing channels untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager.getNotificationChannel("transactions") == null)
                notificationManager.createNotificationChannel(new NotificationChannel("transactions", getString(R.string.transactions_status), importance));
            if (notificationManager.getNotificationChannel("promo") == null)
                notificationManager.createNotificationChannel(new NotificationChannel("promo", getString(R.string.promotions), importance));
            if (notificationManager.getNotificationChannel("info") == null)
                notificationManager.createNotificationChannel(new NotificationChannel("info", getString(R.string.informations), importance));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Fields from the notification payload overwrite any data keys of the same name, so the
        // later branches read title, body and channel_id from one place, whichever payload carried
        // them.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification.getTitle() != null) data.put("title", notification.getTitle());
            if (notification.getBody() != null) data.put("body", notification.getBody());
            if (notification.getChannelId() != null) data.put("channel_id", notification.getChannelId());
        }
        // Checked before token, so a registration message that also carries a token takes this
        // branch and is never broadcast.
        if (data.containsKey("registration_data")) {
            DataStore appData = DataStore.getInstance(getApplicationContext());
            // The previous user's cached profile values are removed and the new username is
            // recorded under web_last_reg. Only then are the new username and token stored and the
            // app PIN reset to empty.
            appData.getPrefs().edit().remove("balance_str").remove("user_name").remove("user_email").remove("qrcode_url").putString("web_last_reg", data.get("username")).apply();
            appData.setUsername(data.get("username"));
            appData.setToken(data.get("token"));
            appData.setPinApp("");
            // The millisecond clock, truncated to int, gives each PendingIntent its own request
            // code, so with flags 0 a later notification does not reuse an earlier one's intent.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, (new Intent(this, StartupActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME), 0);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(W38sMessagingService.this);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(W38sMessagingService.this, "info");
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            // The title and text fall back to built-in wording when the message lacks title or
            // message; this branch reads message, not body.
            notificationBuilder.setContentTitle(data.containsKey("title") ? data.get("title") : "Pendaftaran Berhasil");
            notificationBuilder.setContentText(data.containsKey("message") ? data.get("message") : "Selamat, kamu sudah terdaftar menjadi member ExampleApp.");
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // The id is the clock in whole seconds, so two notifications posted within the same
            // second share an id and the second replaces the first.
            int notificationId = (int) (System.currentTimeMillis() / 1000);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else if (data.containsKey("token")) {
            // The token is broadcast with an explicit package, so only receivers inside this app
            // that are registered for this action get it.
            Intent intent = new Intent();
            intent.setAction("com.w38s.TOKEN_RECEIVER");
            intent.setPackage(getPackageName());
            intent.putExtra("token", data.get("token"));
            sendBroadcast(intent);
        } else {
            // A plain notification needs title, body and channel_id all present and non-null; if
            // any one is missing, the message is dropped without a notification.
            if (data.containsKey("title") && data.containsKey("body")) {
                String title = data.get("title");
                String body = data.get("body");
                String channel = data.containsKey("channel_id") ? data.get("channel_id") : null;
                if (title != null && body != null && channel != null) {
                    int requestID = (int) System.currentTimeMillis();
                    Intent target = new Intent(this, StartupActivity.class);
                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // At most one deep-link pair of action and data extras is attached, chosen in
                    // the order transaction_id, deposit_id, webview; with none of these keys the
                    // intent carries no extras.
                    if (data.containsKey("transaction_id")) {
                        target.putExtra("action", "transaction_details");
                        target.putExtra("data", data.get("transaction_id"));
                    } else if (data.containsKey("deposit_id")) {
                        target.putExtra("action", "deposit_details");
                        target.putExtra("data", data.get("deposit_id"));
                    } else if (data.containsKey("webview")) {
                        target.putExtra("action", "webview");
                        target.putExtra("data", data.get("webview"));
                    }
                    PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, target, 0);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(W38sMessagingService.this);
                    // The channel id is used exactly as sent; the channels created in onCreate are
                    // transactions, promo and info.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(W38sMessagingService.this, channel);
                    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(body);
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
                    notificationBuilder.setContentIntent(contentIntent);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    int notificationId = (int) (System.currentTimeMillis() / 1000);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
        }
    }

    @Override
    public void onNewToken (String token) {
        // Called by the messaging library whenever a new token is issued; the value is handed to
        // DataStore.
        DataStore.getInstance(getApplicationContext()).setFcmToken(token);
    }
}
