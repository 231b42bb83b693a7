/*
 * Gives empty bodies for the connection, login, sign-up, presence, subscription, message and
 * chat-state callbacks. Because the class is concrete, a plain instance ignores every event it
 * receives.
 */
package com.mimenia.mbuzzzglobal.xmpp;

import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.models.ChatStateModel;
import com.mimenia.mbuzzzglobal.models.PresenceModel;

/**
 * Listener that XMPPEventReceiver calls; every event is empty by default, so a caller overrides
 * only the events it needs.
 */
public class XmppCustomEventListener implements XMPPEventReceiver.XmppCustomEventListenerBase {
    public void onAuthenticated() {}

    public void onLoginFailed() {}

    public void onLoggedIn() {}

    public void onSubscriptionRequest(String user) {}

    public void onPresenceChanged(PresenceModel presence) {}

    public void onNewMessageReceived(ChatItem chatItem) {}

    public void onConnected() {}

    public void onReConnectionError() {}

    public void onReConnection() {}

    public void onReConnected() {}

    public void onConnectionClosed() {}

    public void onChatStateChanged(ChatStateModel chatStateModel) {}

    public void onSignupSuccess() {}

    /**
     * err carries the failure text exactly as the caller reports it.
     */
    public void onSignupFailed(String err) {}
}
