/*
 * Tests the push path on its three entry points. The first starts the main screen against the
 * track server replacement, waits until the app holds the MQTT password, then advances the main
 * looper 30 simulated seconds. It then expects notification channels "1" and "2" and the app's
 * androidToken stored on the server under the MQTT user. The other two call the messaging service
 * directly: a data message must become a notification, and a new token must be stored in
 * preferences.
 */
package com.dalribex.dragbsl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalribex.dragbsl.notifications.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends TrackTestBase {

    @Test
    public void thirtySecondsAfterStartTheDeviceIsRegistered() throws Exception {
        final MainActivity activity = startMainShowingRace();
        // The server's /register accepts only the MQTT user and secret that /tracking hands out,
        // so nothing can register until the app holds that password.
        pumpUntil(() -> !activity.mqttPassword.isEmpty());

        // Runs, in simulated time, every task posted to the main looper with a delay of up to 30
        // seconds, without the test waiting that long.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));

        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("1"));
        assertNotNull(notificationManager.getNotificationChannel("2"));
        final String user = server.data.getAsJsonObject("mqtt").get("user").getAsString();
        // The server records the device in its own request handler, so the test polls rather than
        // checking once.
        pumpUntil(() -> server.devices.containsKey(user));
        // Registrations for one user are appended, so index 0 is the first device registered for
        // that user.
        assertEquals(((Globals) activity.getApplication()).androidToken, server.devices.get(user).get(0));
    }

    @Test
    public void aDataMessageBecomesANotification() {
        // setupService builds the service and calls onCreate, as Android would before delivering a
        // message.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "Eliminations");
        data.put("message", "Round 2 starts at 8 PM");

        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is the first notification posted; if the service posted none, this throws
        // instead of failing the assert.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Eliminations", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Round 2 starts at 8 PM", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Round 2 starts at 8 PM", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void aNewTokenIsKept() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onNewToken("token-2");

        // The token must be kept in the private preferences file "_" under the key "fb".
        assertEquals("token-2", service.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", null));
    }
}
