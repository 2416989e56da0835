/*
 * Receives Firebase Cloud Messaging events. onNewToken saves each new registration token under key
 * "fb" in the private shared preferences file "_", replacing the previous one. onMessageReceived
 * logs the data payload and builds a notification from its "title" and "message" entries. The
 * notification uses the default sound, the app drawable as large and small icon, expanded big-text
 * style and maximum priority. Every notification is posted with id 0, so a new message replaces
 * the one already shown. Because setAutoCancel(false) comes last in the builder chain, it
 * overrides the earlier true, and the notification stays after it is tapped.
 */
package com.dalribex.dragbsl.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalribex.dragbsl.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String ADMIN_CHANNEL_ID ="admin_channel";
    private NotificationManager notificationManager;
    private static final String NOTIFICATION_ID_EXTRA = "notificationId";
    private static final String IMAGE_URL_EXTRA = "imageUrl";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", s).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {
            Log.e("MSG", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getData() != null) {
            Log.e("MSG", "Message Notification Body: " + remoteMessage.getData().get("message"));
            Log.e("MSG", "Title: " + remoteMessage.getData().get("title"));
        }

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.smpracing_transparent);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setAutoCancel(true)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setSound(defaultSoundUri)
                .setAutoCancel(false)
                .setChannelId("1")
                .setLargeIcon(bitmap)
                .setContentText(remoteMessage.getData().get("message"));

        // Both branches set the same small icon, and only Lollipop and later also get the accent
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.smpracing_transparent);
            notificationBuilder.setColor(Color.rgb(29,33,72));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.smpracing_transparent);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(remoteMessage.getData().get("message"));
        bigTextStyle.setBigContentTitle(remoteMessage.getData().get("title"));

        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each incoming message overwrites the previous notification rather
        // than adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
