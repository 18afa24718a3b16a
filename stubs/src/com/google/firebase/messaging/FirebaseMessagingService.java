// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), which needs
// FirebaseApp set up with a project's keys and Google Play services to receive anything. A plain
// Service: messages and tokens reach the app's subclass only through a test's own calls to
// onMessageReceived / onNewToken. Called members only.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
