/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by any registry
 * here). A push arrives as a start of this service whose intent extras are the message's data;
 * as with the real service, they are handed to onMessageReceived on a worker thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> data = new HashMap<String, String>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        final RemoteMessage message = new RemoteMessage(data);
        final int id = startId;
        new Thread() {
            public void run() {
                onMessageReceived(message);
                stopSelf(id);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
