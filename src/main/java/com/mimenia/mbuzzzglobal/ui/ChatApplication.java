/*
 * Registers one XMPPEventReceiver on the local broadcast manager for the xmpp_* actions when the
 * process starts, and manages the XMPPService binding. getXmppService returns null until
 * BindService has run and the connection has come up. At that point the static field is set and
 * the XMPP connection is started. The field is cleared again on disconnect or on UnbindService.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.mbuzzzglobal.xmpp.XMPPEventReceiver;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;

/**
 * The application: holds the one XMPPEventReceiver, registered for the XMPP events on the local
 * broadcast manager, and the binding to XMPPService.
 */
public class ChatApplication extends Application {

    /**
     * Set in onCreate, which runs before any activity or service of the app is created, so
     * getInstance is non-null from then on.
     */
    private static ChatApplication sInstance;
    public static XMPPService xmppService;
    private XMPPEventReceiver mEventReceiver = new XMPPEventReceiver();
    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppService = ((XMPPService.LocalBinder) service).getService();
            // Connecting as soon as the service is bound means every fresh binding starts an XMPP
            // connect.
            xmppService.xmpp.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            xmppService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        IntentFilter filter = new IntentFilter();
        // The receiver gets only these fourteen actions. An event broadcast under any other name
        // never reaches it.
        for (String action : new String[]{"xmpp_logged_in", "xmpp_signup_success", "xmpp_signup_error",
                "xmpp_auth_success", "xmpp_recon_error", "xmpp_recon_wait", "xmpp_recon_success",
                "xmpp_conn_success", "xmpp_conn_close", "xmpp_login_error", "xmpp_new_msg",
                "xmpp_presence_change", "xmpp_chatstate_change", "xmpp_request_subscribe"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, filter);
    }

    public static ChatApplication getInstance() {
        return sInstance;
    }

    public static XMPPService getXmppService() {
        return xmppService;
    }

    public XMPPEventReceiver getEventReceiver() {
        return mEventReceiver;
    }

    public void BindService(Intent intent) {
        // mBound records whether bindService succeeded, so UnbindService only unbinds a binding
        // that exists.
        mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    public void UnbindService() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        // The field is cleared even without a binding, because onServiceDisconnected is not called
        // for an unbind made by the app itself.
        xmppService = null;
    }
}
