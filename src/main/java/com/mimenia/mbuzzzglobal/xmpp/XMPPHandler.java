/*
 * Keeps one XMPP connection in a static field and drives it from a single-thread executor.
 * connect, login and disconnect are queued there and run in call order. The send methods run on
 * the caller's thread and throw NotConnectedException unless the connection is authenticated.
 * Credentials come from the "MyPrefs" preferences at construction or from setUserPassword, and
 * must be set before connect for a login to happen. Events from the connection, stanza and roster
 * listeners attached in createConnection become local broadcasts with string actions and extras.
 */
package com.mimenia.mbuzzzglobal.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.models.ChatStateModel;
import com.mimenia.mbuzzzglobal.models.PresenceModel;
import com.mimenia.mbuzzzglobal.ui.chat.ChatActivity;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one XMPP connection of the app (Smack). It connects to the chat server, logs in as the
 * stored user (signing the user up when the account does not exist yet), sends and receives
 * chat messages, receipts, read receipts, chat states and presence, and reports all of it as
 * local broadcasts that ChatController and XMPPEventReceiver handle. Connect, login and
 * disconnect run one at a time on a worker thread, so callers on the main thread never block.
 */
public class XMPPHandler {

    public static final String DOMAIN = "chat.example";
    public static final String RESOURCE = "advaitamxmpp";
    private static final int PORT = 5222;
    private static final String CHANNEL_ID = "chat";
    private static final int NOTIFICATION_ID = 1001;
    private static final String THIS_FILE = "XMPPHandler";

    /**
     * Written from Smack's listener callbacks and from disconnect, so they follow events rather
     * than the live connection; isConnected and checkConnection query the connection itself.
     */
    public static boolean connected = false;
    public static boolean loggedin = false;

    /**
     * Holds the most recently constructed handler; getInstance returns null until one has been
     * constructed.
     */
    private static XMPPHandler sInstance;
    /**
     * Static, so all handler instances share one connection; createConnection results replace it,
     * for example after signup.
     */
    private static XMPPTCPConnection sConnection;

    private final Context mContext;
    /**
     * A single thread runs queued tasks in order. For example, connect followed by disconnect runs
     * the disconnect only after the connect attempt has finished.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private String mUser, mPass;
    /**
     * Read by createConnection, so a connection created after autoReConnect(false) starts without
     * automatic reconnection.
     */
    private boolean mAutoReconnect = true;

    static {
        // Registered once per class load, before any connection parses stanzas, so incoming
        // read-receipt elements are parsed into ReadReceipt objects.
        ProviderManager.addExtensionProvider(ReadReceipt.ELEMENT, ReadReceipt.NAMESPACE, new ReadReceipt.Provider());
    }

    public XMPPHandler(Context context) {
        // Keeps the application context, so the long-lived handler holds no activity.
        mContext = context.getApplicationContext();
        SharedPreferences preferences = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String user = preferences.getString("user", "");
        // An empty stored user leaves mUser null, and connect then only connects without logging
        // in.
        if (user.length() != 0) {
            // Every "OTT" in the stored user name is removed; for example, "OTT12345" becomes
            // "12345". The password falls back to "".
            setUserPassword(user.replace("OTT", ""), preferences.getString("pass", ""));
        }
        sInstance = this;
    }

    public static XMPPHandler getInstance() {
        return sInstance;
    }

    public static XMPPTCPConnection getConnection() {
        return sConnection;
    }

    public void setUserPassword(String user, String pass) {
        mUser = user;
        mPass = pass;
    }

    /**
     * Connects, and logs in when the user is known; does nothing when already connected.
     */
    public void connect() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Created lazily once and then reused on later connects, including after
                    // disconnect.
                    if (sConnection == null) {
                        sConnection = createConnection();
                    }
                    if (!sConnection.isConnected()) {
                        sConnection.connect();
                        // With no user, success is reported here. With a user, the authenticated
                        // callback sends xmpp_conn_success after login instead.
                        if (mUser == null) {
                            broadcast(new Intent("xmpp_conn_success"));
                        }
                    }
                    if (mUser != null && !sConnection.isAuthenticated()) {
                        doLogin();
                    }
                } catch (Exception e) {
                    Log.e(THIS_FILE, "connect failed", e);
                }
            }
        });
    }

    public void login() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless a connection exists and is connected but not yet
                // authenticated. Queued behind any pending connect, so calling it right after
                // connect works.
                if (sConnection != null && sConnection.isConnected() && !sConnection.isAuthenticated()) {
                    doLogin();
                }
            }
        });
    }

    public void disconnect() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (sConnection != null) {
                    // The connection object is kept, so a later connect reconnects this same
                    // instance with its listeners.
                    sConnection.disconnect();
                }
                // The flags are cleared even when there was no connection.
                connected = false;
                loggedin = false;
            }
        });
    }

    /**
     * Applies to the current connection at once, and through mAutoReconnect to connections created
     * later.
     */
    public void autoReConnect(boolean enable) {
        mAutoReconnect = enable;
        if (sConnection != null) {
            ReconnectionManager rm = ReconnectionManager.getInstanceFor(sConnection);
            if (enable) {
                rm.enableAutomaticReconnection();
            } else {
                rm.disableAutomaticReconnection();
            }
        }
    }

    public boolean isConnected() {
        return sConnection != null && sConnection.isConnected();
    }

    public boolean checkConnection() {
        return sConnection != null && sConnection.isAuthenticated();
    }

    /**
     * Builds the connection and attaches the same listener objects each time, so a replacement
     * connection reports events exactly like the first one did.
     */
    private XMPPTCPConnection createConnection() {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(DOMAIN)
                .setHost(DOMAIN)
                .setPort(PORT)
                .setResource(RESOURCE)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setSendPresence(true)
                .build();
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.addConnectionListener(mConnectionListener);
        // Async listeners run on Smack's threads, not on the worker, so broadcasts can come from
        // several threads.
        connection.addAsyncStanzaListener(mMessageListener, MessageTypeFilter.NORMAL_OR_CHAT);
        connection.addAsyncStanzaListener(mSubscribeListener, StanzaTypeFilter.PRESENCE);
        Roster roster = Roster.getInstanceFor(connection);
        // Manual mode stops the roster from answering subscription requests itself, so they reach
        // mSubscribeListener and wait for confirmSubscription.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(mRosterListener);
        // Answers every delivery-receipt request from peers automatically.
        DeliveryReceiptManager.getInstanceFor(connection)
                .setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        if (mAutoReconnect) {
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        }
        return connection;
    }

    /**
     * Logs in; a refused login of an unknown user signs the user up (in-band registration) and
     * logs in again. Runs on the worker thread.
     */
    private void doLogin() {
        try {
            sConnection.login(mUser, mPass, RESOURCE);
        } catch (SASLErrorException e) {
            try {
                AccountManager accountManager = AccountManager.getInstance(sConnection);
                // Smack refuses createAccount over a connection without TLS unless this is set,
                // and createConnection disables TLS.
                accountManager.sensitiveOperationOverInsecureConnection(true);
                accountManager.createAccount(mUser, mPass);
                // Sent before the second login, so receivers hear of the signup even if the later
                // steps fail, which then also broadcast the signup and login errors.
                broadcast(new Intent("xmpp_signup_success"));
                // Smack keeps the failed SASL attempt of this stream, so log in on a new one; a new
                // connection, as the old one's reader may still be winding down.
                sConnection.disconnect();
                sConnection = createConnection();
                sConnection.connect();
                sConnection.login(mUser, mPass, RESOURCE);
                // A first vCard makes the new user findable by other users' contact sync.
                VCard vCard = new VCard();
                vCard.setNickName(mUser);
                VCardManager.getInstanceFor(sConnection).saveVCard(vCard);
            } catch (Exception signupError) {
                Log.e(THIS_FILE, "signup failed", signupError);
                broadcast(new Intent("xmpp_signup_error").putExtra("signuperror", String.valueOf(signupError.getMessage())));
                broadcast(new Intent("xmpp_login_error"));
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "login failed", e);
            broadcast(new Intent("xmpp_login_error"));
        }
    }

    /**
     * Sends a chat message with the item's receipt id as stanza id and a delivery receipt
     * request, and reports it as sent (state 2) before it goes out, so that the peer's receipt
     * (2 to 3) cannot overtake the report.
     */
    public void sendMessage(ChatItem item) throws SmackException.NotConnectedException {
        // Throws before anything is broadcast, so a message that cannot be sent is never reported
        // as sent.
        checkLoggedIn();
        Message message = new Message(item.mToOrFromUser, Message.Type.chat);
        // Delivery receipts refer back to the stanza id, so using the receipt id lets the peer's
        // receipt be matched to the stored item.
        message.setStanzaId(item.mReceiptId);
        message.setBody(item.mMessage);
        DeliveryReceiptRequest.addTo(message);
        broadcast(new Intent("xmpp_message_sent").putExtra("receiptid", item.mReceiptId).putExtra("state", 2));
        // If sending throws here, the sent state has already been broadcast for this receipt id.
        sConnection.sendStanza(message);
    }

    /**
     * Tells the peer that the messages up to lastReceiptId were read.
     */
    public void sendReadReceipt(String toJid, String lastReceiptId) throws SmackException.NotConnectedException {
        checkLoggedIn();
        Message message = new Message(toJid, Message.Type.chat);
        // The message has no body, so the receiving listener handles it by its extension and not
        // as a new chat message.
        message.addExtension(new ReadReceipt(lastReceiptId));
        sConnection.sendStanza(message);
    }

    public void updateChatStatus(String jid, ChatState state) throws SmackException.NotConnectedException {
        checkLoggedIn();
        Message message = new Message(jid, Message.Type.chat);
        // Body-less, so the receiving side treats it as a chat-state change.
        message.addExtension(new ChatStateExtension(state));
        sConnection.sendStanza(message);
    }

    /**
     * 1 shows this user as online, 2 as away.
     */
    public void updatePresence(int presence) throws SmackException.NotConnectedException {
        checkLoggedIn();
        Presence stanza = new Presence(Presence.Type.available);
        // Any value other than 1 gives away; for example, 0 or 3 become away. The type stays
        // available, so this never shows the user as offline.
        stanza.setMode(presence == 1 ? Presence.Mode.available : Presence.Mode.away);
        sConnection.sendStanza(stanza);
    }

    /**
     * 1 online, 2 away, 3 busy or extended away, 0 offline or unknown.
     */
    public int getPresence(String jid) {
        // Uses the static connection without checkLoggedIn. A jid with no available presence maps
        // to 0.
        return presenceCode(Roster.getInstanceFor(sConnection).getPresence(jid));
    }

    private static int presenceCode(Presence presence) {
        if (presence == null || !presence.isAvailable()) {
            return 0;
        }
        // For example, modes chat and available fall to the default and give 1, away gives 2, and
        // xa or dnd give 3.
        switch (presence.getMode()) {
            case away:
                return 2;
            case xa:
            case dnd:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * The time the peer was last online (XEP-0012), such as "today at 9:15 am", or "exception"
     * when the server does not tell it (for example before the peer accepted the subscription).
     */
    public String getLastSeen(String jid, Context context) {
        try {
            // Idle time is in seconds. For example, 3600 moves the current UTC time back by
            // 3,600,000 ms before it is converted to local "date time" text and split on
            // whitespace.
            long seconds = LastActivityManager.getInstanceFor(sConnection).getLastActivity(jid).getIdleTime();
            String[] dateAndTime = Utils.GetUTCtoLocalDateAndTime(Utils.GetCurrentUTCdatetime() - seconds * 1000).split("\\s");
            // The first token is compared with today's date; the second is the time, which
            // timeFormatter formats. Any failure along the way, including unexpected text, gives
            // "exception".
            String day = dateAndTime[0].equals(Utils.getToday()) ? "today" : dateAndTime[0];
            return day + " at " + Utils.timeFormatter(dateAndTime[1]);
        } catch (Exception e) {
            return "exception";
        }
    }

    public void sendRequestTo(String jid) {
        // Sending errors are only logged by sendPresence; nothing reports them to the caller.
        sendPresence(jid, Presence.Type.subscribe);
    }

    /**
     * Answers a subscription request. An accepted request is also asked back, so that both users
     * see each other's presence.
     */
    public void confirmSubscription(String fromJid, boolean accept) {
        sendPresence(fromJid, accept ? Presence.Type.subscribed : Presence.Type.unsubscribed);
        if (accept) {
            RosterEntry entry = Roster.getInstanceFor(sConnection).getEntry(fromJid);
            // Type to or both means this user already receives the peer's presence. Only with no
            // roster entry, or with type none or from, is a request sent back.
            if (entry == null || (entry.getType() != RosterPacket.ItemType.to
                    && entry.getType() != RosterPacket.ItemType.both)) {
                sendPresence(fromJid, Presence.Type.subscribe);
            }
        }
    }

    /**
     * Any failure, including one from an absent connection, is caught and logged, never thrown to
     * the caller.
     */
    private void sendPresence(String jid, Presence.Type type) {
        try {
            Presence presence = new Presence(type);
            presence.setTo(jid);
            sConnection.sendStanza(presence);
        } catch (Exception e) {
            Log.e(THIS_FILE, "presence " + type + " failed", e);
        }
    }

    private void checkLoggedIn() throws SmackException.NotConnectedException {
        // An authenticated connection is also a connected one, so one check covers both states.
        if (sConnection == null || !sConnection.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
    }

    /**
     * The new-message notification; tapping it opens the conversation.
     */
    public void showNotification(ChatItem chat) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on. Creating the channel again with the
        // same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat messages",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // Takes the local part of the jid; for example, "12345@host" becomes "12345", which is
        // used as both the title and the userjid extra.
        String number = chat.mToOrFromUser.split("@")[0];
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("roaster", chat.mToOrFromUser);
        intent.putExtra("userjid", number);
        intent.putExtra("calledfrom", "noti");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 together with FLAG_UPDATE_CURRENT keeps a single pending intent whose
        // extras follow the latest message's conversation.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(number)
                .setContentText(chat.mMessage)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        // A fixed id, so each new message replaces the previous notification instead of stacking;
        // cancelNotification removes it by the same id.
        manager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay inside the app process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private final ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            connected = true;
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            // Sent on every authentication, including after automatic reconnection, as three
            // actions in this fixed order.
            loggedin = true;
            broadcast(new Intent("xmpp_auth_success"));
            broadcast(new Intent("xmpp_logged_in"));
            broadcast(new Intent("xmpp_conn_success"));
        }

        @Override
        public void connectionClosed() {
            connected = false;
            loggedin = false;
            broadcast(new Intent("xmpp_conn_close"));
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // An error close is reported like a normal close, so receivers get xmpp_conn_close in
            // both cases. The reconnection callbacks below follow only when automatic reconnection
            // is enabled.
            connectionClosed();
        }

        @Override
        public void reconnectionSuccessful() {
            broadcast(new Intent("xmpp_recon_success"));
        }

        @Override
        public void reconnectingIn(int seconds) {
            broadcast(new Intent("xmpp_recon_wait"));
        }

        @Override
        public void reconnectionFailed(Exception e) {
            broadcast(new Intent("xmpp_recon_error"));
        }
    };

    /**
     * Incoming messages: a read receipt, a chat message (state 10, keyed by the sender's bare jid
     * and stanza id), or a bare chat state.
     */
    private final StanzaListener mMessageListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            Message message = (Message) stanza;
            // Stripping the resource maps messages from any of a peer's devices to one
            // conversation key.
            String from = XmppStringUtils.parseBareJid(message.getFrom());
            ReadReceipt readReceipt = message.getExtension(ReadReceipt.ELEMENT, ReadReceipt.NAMESPACE);
            // One message may carry both a read receipt and a body, and both are reported.
            if (readReceipt != null) {
                broadcast(new Intent("xmpp_message_read").putExtra("userjid", from)
                        .putExtra("readreceiptid", readReceipt.getLastReadReceiptId()));
            }
            if (message.getBody() != null) {
                DelayInformation delay = DelayInformation.from(message);
                // Messages stored by the server while offline carry a delay stamp; live ones get
                // 0.
                long utc = delay == null ? 0 : delay.getStamp().getTime();
                ChatItem item = new ChatItem(message.getBody(), utc, from, 10, message.getStanzaId(), 1);
                broadcast(new Intent("xmpp_new_msg").putExtra("newmsg", item));
            } else {
                // Body-less messages with no chat-state extension, such as bare read receipts,
                // produce nothing further here.
                ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
                if (chatState != null) {
                    broadcast(new Intent("xmpp_chatstate_change")
                            .putExtra("chatstate", new ChatStateModel(from, chatState.getChatState())));
                }
            }
        }
    };

    private final StanzaListener mSubscribeListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
            Presence presence = (Presence) stanza;
            // Only subscription requests are reported here; other presence types pass through
            // without a broadcast.
            if (presence.getType() == Presence.Type.subscribe) {
                broadcast(new Intent("xmpp_request_subscribe")
                        .putExtra("newrequest", XmppStringUtils.parseBareJid(presence.getFrom())));
            }
        }
    };

    private final RosterListener mRosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> addresses) {
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
        }

        @Override
        public void presenceChanged(Presence presence) {
            String jid = XmppStringUtils.parseBareJid(presence.getFrom());
            // The code comes from getPresence, so it reflects the roster's current view of the jid
            // rather than this stanza alone.
            broadcast(new Intent("xmpp_presence_change")
                    .putExtra("presence", new PresenceModel(jid, getPresence(jid))));
        }
    };
}
