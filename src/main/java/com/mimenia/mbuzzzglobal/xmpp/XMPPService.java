/*
 * A bound service that builds one XMPPHandler in onCreate, exposes it through the public xmpp
 * field, and hands binding clients the service itself through LocalBinder. While it is alive it
 * listens on the app-local broadcast bus for ChatController's sender-notify action and passes each
 * broadcast's "chat" parcelable to the handler's showNotification. The static isServiceRunning
 * flag is true between onCreate and onDestroy, so other code can check it without binding.
 */
package com.mimenia.mbuzzzglobal.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.service.ChatController;

/**
 * Hosts the XMPPHandler while the chat runs, and shows the new-message notification that
 * ChatController asks for with A_CC_MSG_NOTIFY.
 */
public class XMPPService extends Service {

    public static boolean isServiceRunning = false;
    public XMPPHandler xmpp;
    private final IBinder mBinder = new LocalBinder();

    private final BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "chat" extra reaches showNotification as null.
            xmpp.showNotification((ChatItem) intent.getParcelableExtra("chat"));
        }
    };

    public class LocalBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        xmpp = new XMPPHandler(this);
        isServiceRunning = true;
        // Registration comes after xmpp is assigned, so the receiver never runs against a null
        // handler.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotifyReceiver,
                new IntentFilter(ChatController.ACTION_CC_MSGS_BY_SENDER_NOTIFY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent is not read, so a null restart intent is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        // The receiver is removed before the handler disconnects, so no notification is routed to
        // a handler that is shutting down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotifyReceiver);
        xmpp.disconnect();
        super.onDestroy();
    }
}
