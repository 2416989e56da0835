/*
 * Plain stand-in for Firebase Cloud Messaging's service base class. Push is Google's service,
 * which is not rebuilt here: this only lets the app's messaging service compile and run. Nothing
 * delivers messages or tokens to it but the caller's own onNewToken / onMessageReceived calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
