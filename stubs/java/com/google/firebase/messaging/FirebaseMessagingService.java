// Stand-in for Firebase's FirebaseMessagingService: a plain Service whose message and token callbacks do
// nothing, for the app's subclass to override. Nothing calls them here but a test.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    public void onNewToken(String token) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
