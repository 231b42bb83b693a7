/*
 * Turns broadcast intents whose action string names an XMPP event into calls on a registered
 * listener. Most actions only forward to the matching callback, and they do nothing while no
 * listener is set. Two actions are handled without the listener. New messages are flagged and
 * rebroadcast on the local broadcast bus, and subscription requests are answered at once through
 * the XMPPHandler singleton. Each onReceive opens a ChatDBAdapter and closes it after the switch.
 */
package com.mimenia.mbuzzzglobal.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.models.ChatStateModel;
import com.mimenia.mbuzzzglobal.models.PresenceModel;

public class XMPPEventReceiver extends BroadcastReceiver {
    /**
     * Stays null until setListener runs, so every dispatch below checks it before calling.
     */
    XmppCustomEventListenerBase xmppCustomEventListener;
    Context mContext;
    XMPPHandler xmppHandler;
    ChatDBAdapter baseAdapter;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // A new adapter is created and opened on every broadcast and closed at the end of the same
        // call, so no database handle is kept between events.
        baseAdapter = new ChatDBAdapter(mContext.getApplicationContext());
        baseAdapter.open();
        // Looked up on each broadcast, though only the subscription case uses it.
        xmppHandler = XMPPHandler.getInstance();
        switch (intent.getAction()) {
            case "xmpp_logged_in":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onLoggedIn();
                }
                break;
            case "xmpp_signup_success":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onSignupSuccess();
                }
                break;
            case "xmpp_signup_error":
                // The error text comes from the signuperror extra and is passed to the listener
                // unchanged.
                String error = intent.getExtras().getString("signuperror");
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onSignupFailed(error);
                }
                break;
            case "xmpp_auth_success":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onAuthenticated();
                }
                break;
            case "xmpp_recon_error":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onReConnectionError();
                }
                break;
            case "xmpp_recon_wait":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onReConnection();
                }
                break;
            case "xmpp_recon_success":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onReConnected();
                }
                break;
            case "xmpp_conn_success":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onConnected();
                }
                break;
            case "xmpp_conn_close":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onConnectionClosed();
                }
                break;
            case "xmpp_login_error":
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onLoginFailed();
                }
                break;
            case "xmpp_new_msg":
                // Incoming messages go around the listener. The parcelled ChatItem gets its
                // sent-or-received flag set to 1 and is re-sent as com.mimenia.intent.receive
                // under the key chatitem.
                ChatItem chatItem = (ChatItem) intent.getExtras().getParcelable("newmsg");
                chatItem.setSentOrReceived(1);
                Intent procintent = new Intent("com.mimenia.intent.receive");
                procintent.putExtra("chatitem", chatItem);
                // LocalBroadcastManager delivers only to receivers registered inside this app
                // process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(procintent);
                break;
            case "xmpp_presence_change":
                PresenceModel presenceModel = (PresenceModel) intent.getExtras().getParcelable("presence");
                if(xmppCustomEventListener != null){
                    xmppCustomEventListener.onPresenceChanged(presenceModel);
                }
                break;
            case "xmpp_chatstate_change":
                ChatStateModel chatStateModel = (ChatStateModel) intent.getExtras().getParcelable("chatstate");
                if (xmppCustomEventListener != null) {
                    xmppCustomEventListener.onChatStateChanged(chatStateModel);
                }
                break;
            case "xmpp_request_subscribe":
                // The requesting user is read from the newrequest extra and passed to
                // confirmSubscription with true, whether or not a listener is set.
                String fromuser = intent.getExtras().getString("newrequest");
                xmppHandler.confirmSubscription(fromuser, true);
        }
        // Runs after every action, including ones that match no case, so the adapter opened at the
        // top is always released on normal return.
        baseAdapter.close();
    }

    /**
     * Holds a single listener, and each call replaces the previous one; events that arrive before
     * the first call are not delivered.
     */
    public void setListener(XmppCustomEventListener listener) {
        this.xmppCustomEventListener = listener;
    }

    /**
     * Callback contract for the listener. Presence, chat-state and signup-failure callbacks
     * receive the payload taken from the intent extras, and the others carry no data.
     */
    public interface XmppCustomEventListenerBase {
        void onAuthenticated();

        void onLoginFailed();

        void onLoggedIn();

        void onSubscriptionRequest(String user);

        void onPresenceChanged(PresenceModel presence);

        void onNewMessageReceived(ChatItem chatItem);

        void onConnected();

        void onReConnectionError();

        void onReConnection();

        void onReConnected();

        void onConnectionClosed();

        void onChatStateChanged(ChatStateModel chatStateModel);

        void onSignupSuccess();

        void onSignupFailed(String err);

    }

}
