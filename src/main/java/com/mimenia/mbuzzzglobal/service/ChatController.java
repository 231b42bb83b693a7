/*
 * A bound and started Android service that runs chat operations one at a time on a background
 * HandlerThread. Public action methods wrap each request in a Message, processMessage dispatches
 * it by code, and each handler reads or writes the ChatDBAdapter or a per-peer FileDBManager, then
 * reports results as LocalBroadcastManager intents. MyReceiver turns local XMPP broadcasts
 * (incoming message, sent, read, ping, connection success, network change) into queued actions,
 * and the service also listens for Smack delivery receipts. The shared activeJid decides whether
 * chat-head state is updated and whether a new message is announced. onCreate must finish before
 * any action method is called, because it creates mServiceHandler.
 */
package com.mimenia.mbuzzzglobal.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.db.ContactsContentObserver;
import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.models.ContactModel;
import com.mimenia.mbuzzzglobal.ui.ChatApplication;
import com.mimenia.mbuzzzglobal.ui.chat.FileDBManager;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;
import com.mimenia.mbuzzzglobal.xmpp.XmppCustomEventListener;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class ChatController extends Service implements ReceiptReceivedListener
{

    /**
     * Message codes for mServiceHandler; processMessage switches on these values, so each must
     * stay distinct.
     */
    private final int CC_PING_CHAT_SERVICE = 0;

    private final int CC_FETCH_CHAT_LIST = 90;
    private final int CC_FETCH_CHAT_USERS = 95;

    private final int CC_NEW_SEND_MSG = 1;


    private final int CC_RECEIVE_MSG = 10;
    private final int CC_RECEIVE_MSG_NOTIFY = 11;

    private final int CC_DELETE_MSGS = 12;
    private final int CC_DELETE_CHAT = 13;

    private final int CC_GET_MSGS_BY_SENDER_LEVEL1_FROMDB = 20;
    private final int CC_MOVE_DB_TO_LEVEL1FILE = 22;
    private final int CC_GET_MSGS_BY_SENDER_LEVEL2_SUB_FROM_FILE = 23;

    private final int CC_MODIFY_TO_SENT_STATE = 40;
    private final int CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL = 41;

    private final int CC_MODIFY_TO_VIEWED_STATE = 43;

    private final int CC_SET_ALL_READ = 70;
    private final int CC_POST_READ_RECEIPT = 71;
    private final int CC_SEND_UNSENT_MSGS = 80;

    /**
     * Local broadcast actions sent by this service; the extras each one carries are set in the
     * matching handler method.
     */
    public final static String ACTION_CC_MODIFY_VIEWED_STATE = "A_CC_MODIFY_VIEWED_STATE";

    public final static String ACTION_CC_CHAT_CONVERSATION_DELETED = "A_CC_CHAT_CONVERSION_DELETED";
    public final static String ACTION_CC_MESSAGES_DELETED = "A_CC_MESSAGES_DELETED";
    public final static String ACTION_CC_FETCH_CHATLIST = "A_CC_FETCH_CHATLIST";
    public final static String ACTION_CC_FETCH_CHATUSERS = "A_CC_FETCH_CHATUSERS";

    public final static String ACTION_CC_MODIFY_MSG_STATE = "A_CC_MODIFY_MSG_STATE";
    public final static String ACTION_CC_MODIFY_READ_STATUS = "A_CC_MODIFY_READ_STATUS";

    public final static String ACTION_CC_MODIFY_SENT_TO_SENTRECEIPT_STATE_ALL = "A_CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL";
    public final static String ACTION_CC_MSGS_BY_SENDER_NOTIFY = "A_CC_MSG_NOTIFY";

    public final static String ACTION_CC_NEW_MSG_RECEIVED = "A_CC_NEW_MSG_RECEIVED";
    public final static String ACTION_CC_NEW_MSG_SEND = "A_CC_NEW_SEND_MSG";

    public final static String ACTION_CC_MSGS_BY_SENDER_LEVEL1_FROMDB = "A_CC_LEVEL1_LIST_FROMDB";
    public final static String ACTION_CC_MSGS_BY_SENDER_LEVEL2_SUB_FROM_FILE = "A_CC_LEVEL2_LIST_SUB_FROM_FILE";


    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private ContactsContentObserver mContactsObserver;

    private final IBinder mBinder = new MyBinder();

    ChatDBAdapter mChatDBHandle;

    /**
     * Log tag taken from the runtime class name.
     */
    String THIS_FILE = getClass().getSimpleName();

    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

    /**
     * Peer id of the conversation currently open; empty means none is open, which enables
     * chat-head state updates and new-message notifications. setActiveUser sets it and
     * actionFetchChatList clears it.
     */
    private String activeJid = "";

    private MyReceiver mMyReceiver = new MyReceiver();

    private SharedPreferences preferences;
    /**
     * Read from SharedPreferences in onCreate before startXmppService registers the listener that
     * uses them.
     */
    private String user, pass;

    /**
     * Handler taken from the running XMPP service in assignXMPPHandler and used for sending
     * messages and read receipts.
     */
    private XMPPHandler mXMPPHandler;
    /**
     * Handler taken from XMPPHandler.getInstance() and used for connect, login and auto-reconnect.
     */
    private XMPPHandler xmppHandler;
    /**
     * Guards onLoggedIn so XmppUserService is started at most once per instance of this service.
     */
    private boolean SyncContacts = false;
    private ChatApplication mChatApp = ChatApplication.getInstance();
    private XmppCustomEventListener xmppCustomEventListener = new XmppCustomEventListener() {
        @Override
        public void onConnected() {
            Log.d(THIS_FILE,"CC onConnected service");
            xmppHandler = XMPPHandler.getInstance();
                // Every occurrence of "OTT" is removed from the stored user name to form the login
                // id. Login is attempted only while XMPPHandler reports it is not logged in.
                String jid = user.replace("OTT" , "");
                if(!XMPPHandler.loggedin){
                xmppHandler.setUserPassword(jid, pass);
                    xmppHandler.login();
                }
        }

        @Override
        public void onLoggedIn() {
            Log.d(THIS_FILE,"CC OnLoggedIn service XmppUserService");
            if(!SyncContacts) {
                Intent intent = new Intent(getApplicationContext(), XmppUserService.class);
                startService(intent);
                SyncContacts = true;
            }
        }
    };

    /**
     * Handler that receives messages from the thread
     */
    private final class ServiceHandler extends Handler {
        /**
         * Bound to the HandlerThread's looper, so every processMessage call runs on that one
         * thread in the order queued.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }

    /**
     * Matches by full class name against ActivityManager.getRunningServices, with no upper limit
     * on how many services are listed.
     */
    public static boolean isMyServiceRunning(Context ctx , Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If this service is already running, a local "xmpp_ping" broadcast reaches MyReceiver, which
     * queues CC_PING_CHAT_SERVICE. Otherwise the service is started, and onCreate pings through
     * startXmppService.
     */
    public static void startXMPPService(Context context){
        if(isMyServiceRunning(context, ChatController.class)){
            Log.d("ChatController", "Ping EVT_XMPPP_PING");
            Intent pingIntent = new Intent("xmpp_ping");
            LocalBroadcastManager.getInstance(context).sendBroadcast(pingIntent);

        }else{
            Log.d("ChatController", "start service");
            final Intent chatIntent = new Intent(context, ChatController.class);
            context.startService(chatIntent);
        }
    }

    /**
     * Runs serially on the handler thread. Each cast relies on the obj type its action method set.
     * Unknown codes are ignored.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
            case CC_NEW_SEND_MSG:
                sendMessage((ChatItem) msg.obj, false);
                break;
            case CC_RECEIVE_MSG:
                receiveMessage((ChatItem) msg.obj);
                break;
            case CC_RECEIVE_MSG_NOTIFY:
                notifyMessage((ChatItem) msg.obj);
                break;
            case CC_DELETE_MSGS:
                deleteMessages((ArrayList<ChatItem>)msg.obj);
                break;
            case CC_DELETE_CHAT:
                deleteChatConversation(msg.obj);
                break;
            case CC_GET_MSGS_BY_SENDER_LEVEL1_FROMDB:
                getDBOnlyMessageBySender(msg);
                break;
            case CC_MODIFY_TO_VIEWED_STATE:
                modifyToViewState(msg.obj);
                break;
            case CC_MOVE_DB_TO_LEVEL1FILE:
                moveRecordDBToLevel1File(msg);
                break;
            case CC_GET_MSGS_BY_SENDER_LEVEL2_SUB_FROM_FILE:
                getLevel2Messages(msg);
                break;
            case CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL:
                modifySenttoSentReceiptStateAll(msg);
                break;
            case CC_MODIFY_TO_SENT_STATE:
                modifyMessageSentStatus(msg);
                break;
            case CC_SET_ALL_READ:
                modifyMessageReadStatus(msg);
                break;
            case CC_PING_CHAT_SERVICE:
                pingChatService();
                // falls through: a ping also refreshes the chat list
            case CC_FETCH_CHAT_LIST:
                fetchChatList();
                break;
            case CC_FETCH_CHAT_USERS:
                fetchChatUsers();
                break;
            case CC_POST_READ_RECEIPT:
                postReadReceipt(msg.obj);
                break;
            case CC_SEND_UNSENT_MSGS:
                sendUnSentMessages();
                break;
            default:
                break;
        }
    }

    /**
     * obj is the peer id from actionDeleteChat. The broadcast carries no extras.
     */
    private void deleteChatConversation(Object obj) {
        mChatDBHandle.deleteChatContact((String)obj);

        Intent intent = new Intent();
        intent.setAction(ChatController.ACTION_CC_CHAT_CONVERSATION_DELETED);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When the application holds no XMPP service, it unbinds and binds again. Otherwise it asks
     * the singleton handler to connect. Through onNetworkConnectionChanged this also runs on the
     * main thread, not only on the handler thread.
     */
    private void pingChatService() {
       Log.d(THIS_FILE,"Morgan pingChatService ChatApplication.xmppService="+ChatApplication.xmppService);
        if(ChatApplication.xmppService == null){
            Intent intent = new Intent(this, XMPPService.class);
            mChatApp.UnbindService();
            mChatApp.BindService(intent);
        }else{
            xmppHandler = XMPPHandler.getInstance();
            if(xmppHandler !=null) {
                xmppHandler.connect();
            }
        }
    }

    /**
     * msg is {peer id, last receipt id} from actionModifyToViewedState. Nothing is broadcast when
     * updateViewed returns no ids.
     */
    private void modifyToViewState(Object msg) {
        ArrayList<String> list = mChatDBHandle.updateViewed(((String[])msg)[0],((String[])msg)[1]);
        if(list.size() != 0){
            Intent intent = new Intent();
            intent.setAction(ACTION_CC_MODIFY_VIEWED_STATE);
            intent.putStringArrayListExtra("viewedlist", list);
            mLocalBroadcastManager.sendBroadcast(intent);

            // Only with no conversation open is the chat head keyed by the receipt id set to state
            // 4 and announced, the same pattern onReceiptReceived uses with state 3.
            if (activeJid.length() == 0) {
                mChatDBHandle.updateChatHeadState(((String[]) msg)[1], 4);

                Intent stateIntent = new Intent();
                stateIntent.setAction(ACTION_CC_MODIFY_MSG_STATE);
                stateIntent.putExtra("receiptid", ((String[]) msg)[1]);
                stateIntent.putExtra("state", 4);
                mLocalBroadcastManager.sendBroadcast(stateIntent);
            }
        }
    }

    /**
     * obj is {recipient, last receipt id}. Sending goes through xmppCalls, which absorbs a missing
     * handler or a SmackException.
     */
    private void postReadReceipt(Object obj) {
        xmppCalls(CC_POST_READ_RECEIPT,obj);
    }

    /**
     * Expects a non-empty list, since element 0 supplies the peer for both stores. If the database
     * removed fewer rows than were asked for, the rest are deleted from that peer's file storage,
     * for example 5 requested and 3 deleted means the file delete runs on the whole list.
     */
    private void deleteMessages(ArrayList<ChatItem> list) {

        int total = list.size();
        int deletedcount = mChatDBHandle.deleteChatMessages(list, list.get(0).mToOrFromUser);
        if(total !=  deletedcount){
            FileDBManager fdm = new FileDBManager(getApplicationContext(), list.get(0).mToOrFromUser);
            fdm.deleteChats(list);
        }

        Intent intent = new Intent();
        intent.setAction(ChatController.ACTION_CC_MESSAGES_DELETED);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Moves the oldest messages from the database into the peer's file store and always keeps the
     * newest 50. Scanning from index 0, it stops at the first sent item (mSentOrReceived 0) with
     * state 1 or 2, or at a received item with state 10. For 60 items with none matching, indexes
     * 0 to 9 move. If index 4 matches, indexes 0 to 3 move. If index 0 matches, or there are 50
     * items or fewer, nothing moves.
     */
    private void moveRecordDBToLevel1File(Message msg) {
        ArrayList<ChatItem> dblist = (ArrayList<ChatItem>)msg.obj;
        ChatItem message;
        int lastindex = -1;
        int movecount = 0;
        int count = dblist.size();
        for(int i = 0; i < count - 50; i++){
            message = dblist.get(i);
            movecount++;
            if(message.mSentOrReceived == 0) {
                if (message.mMsgState == 1 || message.mMsgState == 2) {
                    lastindex = i-1;
                    movecount = 0;
                    break;
                }
            }else{
                if (message.mMsgState == 10) {
                    lastindex = i-1;
                    movecount = 0;
                    break;
                }
            }


        }
        // A non-zero movecount means the scan ran to count - 50 without a stop, so every scanned
        // index moves. A stop resets movecount to 0 and keeps lastindex at i - 1.
        if(movecount!=0){
            lastindex = movecount-1;
        }

        if(lastindex != -1){
            FileDBManager fdm = new FileDBManager(getApplicationContext(), dblist.get(0).mToOrFromUser);
            ArrayList<ChatItem> todb = new ArrayList<>();

            for(int i=0 ; i<=lastindex ;i++){
                todb.add(dblist.get(i));
            }
            // Written to the file first, then the database rows for every id the file now holds
            // are deleted, so a message is never only in neither store.
            fdm.pushIntoFileChats(todb);
            deleteMovedMessagesFromDB(fdm);
        }
    }

    /**
     * Deletes by every receipt id read back from the peer's file, not only the ones just moved.
     */
    private void deleteMovedMessagesFromDB(FileDBManager fdm) {
        ArrayList<String> list = fdm.getChatsIdsFromFile();
        for(String receiptid : list){
            mChatDBHandle.deleteChatMessage(receiptid, fdm.mJid);
        }
    }


    @Override
    public void onCreate() {
        // Receiver registration and handler creation both run on the main thread, where
        // LocalBroadcastManager delivers, so no broadcast can reach MyReceiver before
        // mServiceHandler exists.
        Log.d(THIS_FILE,"chatcontroller on oncreate");
        // Opened before anything is queued, because every handler method uses this adapter.
        mChatDBHandle = new ChatDBAdapter(this);
        mChatDBHandle.open();
        IntentFilter mIntentFilter = new IntentFilter(
                "com.mimenia.intent.receive");
        mIntentFilter.addAction("xmpp_message_sent");
        mIntentFilter.addAction("xmpp_conn_success");
        mIntentFilter.addAction("xmpp_message_read");
        mIntentFilter.addAction("xmpp_ping");
        mIntentFilter.addAction("com.mimenia.mbuzzzglobal.service.action.network_change");
        mLocalBroadcastManager.registerReceiver(mMyReceiver, mIntentFilter);
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                1);
        thread.start();
        assignXMPPHandler();
        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        preferences =  getSharedPreferences("MyPrefs", MODE_PRIVATE);
        user = preferences.getString("user", "");
        pass = preferences.getString("pass", "");
        startXmppService();
        // The observer gets mServiceHandler, so its change callbacks run on the chat thread
        // alongside queued actions.
        startContactObserver();
        SipInitializeService.startSIPDelegate(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(THIS_FILE,"chatcontroller on destroy");
        // Quitting the looper drops messages still queued, and the database is closed after that.
        mLocalBroadcastManager.unregisterReceiver(mMyReceiver);
        if (mContactsObserver != null)
            getContentResolver().unregisterContentObserver(mContactsObserver);
        mServiceLooper.quit();

        mChatDBHandle.close();
    }

    /**
     * Called directly by Smack's DeliveryReceiptManager, so the chat-head update below runs on the
     * delivering thread, not on the handler thread. The fixed resource suffix is stripped from the
     * sender id before the sent-to-sent-receipt update is queued.
     */
    @Override
    public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
      actionModifySentToSentReceipt4All(fromJid.replaceAll("/advaitamxmpp",""));
        if(activeJid.length() == 0){
            mChatDBHandle.updateChatHeadState(receiptId, 3);

            Intent intent = new Intent();
            intent.setAction(ACTION_CC_MODIFY_MSG_STATE);
            intent.putExtra("receiptid", receiptId);
            intent.putExtra("state", 3);
            mLocalBroadcastManager.sendBroadcast(intent);

        }
    }

    /**
     * Each action method takes a pooled Message, fills what, obj and arg1, and enqueues it.
     * Callers on any thread get FIFO handling on the chat thread.
     */
    public void actionPingChatService() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_PING_CHAT_SERVICE;
        mServiceHandler.sendMessage(msg);
    }

    public void actionSendMsg(ChatItem chat) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_NEW_SEND_MSG;
        msg.obj = chat;
        mServiceHandler.sendMessage(msg);
    }

    public void actionReceiveMessage(ChatItem chat) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_RECEIVE_MSG;
        msg.obj = chat;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Queues the database load before the file load, so a non-empty database broadcast is sent
     * before the file broadcast.
     */
    public void actionGetChatsBySender(String toorfromuser){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_GET_MSGS_BY_SENDER_LEVEL1_FROMDB;
        msg.obj = toorfromuser;
        mServiceHandler.sendMessage(msg);

        actionGetLevel2Messages(toorfromuser);
    }

    /**
     * msgstate goes in arg1. A missing "state" extra arrives here as -1.
     */
    public void actionModifySentState(String receiptid , int msgstate){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_MODIFY_TO_SENT_STATE;
        msg.obj = receiptid;
        msg.arg1 = msgstate;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * The fixed value 11 goes in arg1 and is passed unchanged to both read-status updates.
     */
    public void actionModifyReadState(String toorfromuser){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_SET_ALL_READ;
        msg.arg1 = 11;
        msg.obj = toorfromuser;
        mServiceHandler.sendMessage(msg);
    }

    public void actionModifyToViewedState(String toorfromuser , String lastreceiptid){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_MODIFY_TO_VIEWED_STATE;
        msg.obj = new String[]{toorfromuser , lastreceiptid};
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Clears activeJid right away on the caller's thread, before the list is fetched.
     */
    public void actionFetchChatList(){
        activeJid = "";
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_FETCH_CHAT_LIST;
        mServiceHandler.sendMessage(msg);
    }

    public void actionGetAppUsers(){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_FETCH_CHAT_USERS;
        mServiceHandler.sendMessage(msg);
    }

    public void actionNotifyNewMessages(ChatItem chatitem){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_RECEIVE_MSG_NOTIFY;
        msg.obj = chatitem;
        mServiceHandler.sendMessage(msg);
    }

    public void actionGetLevel2Messages(String mUser){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_GET_MSGS_BY_SENDER_LEVEL2_SUB_FROM_FILE;
        msg.obj = mUser;
        mServiceHandler.sendMessage(msg);
    }

    public void actionReArrangeDataByUser(ArrayList<ChatItem> list){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_MOVE_DB_TO_LEVEL1FILE;
        msg.obj = list;
        mServiceHandler.sendMessage(msg);
    }

    public void actionDeleteMessages(ArrayList<ChatItem> list){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_DELETE_MSGS;
        msg.obj = list;
        mServiceHandler.sendMessage(msg);

    }

    public void actionPostReadReceipt(String touser , String lastreceiptid) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_POST_READ_RECEIPT;
        msg.obj = new String[]{touser , lastreceiptid};
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Called on the main thread from MyReceiver. When a network is connected or connecting and the
     * XMPP service is running, auto-reconnect is switched on and a connect is attempted. With no
     * active network, auto-reconnect is switched off.
     */
    public void onNetworkConnectionChanged(){
        pingChatService();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        if(ni != null && ni.isConnectedOrConnecting()) {
            //Reconnect to server if required
            if(XMPPService.isServiceRunning) {
                xmppHandler = XMPPHandler.getInstance();
                if(xmppHandler!=null) {
                    xmppHandler.autoReConnect(true);
                    xmppHandler.connect();
                }
            }
        }else{
            if(XMPPService.isServiceRunning) {
                xmppHandler = XMPPHandler.getInstance();
                xmppHandler.autoReConnect(false);
                Log.d(THIS_FILE,"autoconnect false");
            }
        }
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread. Most branches only queue work, while connection success and
            // network change also do work inline.
            if (intent.getAction().equals("com.mimenia.intent.receive")) {
                actionReceiveMessage((ChatItem) intent
                        .getParcelableExtra("chatitem"));
            }else if(intent.getAction().equals("xmpp_message_sent")){
                actionModifySentState(intent.getStringExtra("receiptid") ,intent.getIntExtra("state" , -1));
            }else if(intent.getAction().equals("xmpp_message_read")){
                actionModifyToViewedState(intent.getStringExtra("userjid"),intent.getStringExtra("readreceiptid"));
            }
            else if(intent.getAction().equals("xmpp_ping")){
                actionPingChatService();
            }
            else if(intent.getAction().equals("xmpp_conn_success")){
                // Refreshes mXMPPHandler and the receipt listener before unsent messages are
                // queued, so the resend uses the new connection.
                assignXMPPHandler();
                actionSendUnSentMsgs();
            }else if(intent.getAction().equals("com.mimenia.mbuzzzglobal.service.action.network_change")){
                onNetworkConnectionChanged();
            }
        }
    }

    public class MyBinder extends Binder {
        /**
         * Lets a bound client call the public action methods on this instance.
         */
        public ChatController getService() {
            return ChatController.this;
        }
    }

    public void actionSendUnSentMsgs(){
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_SEND_UNSENT_MSGS;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Items come from the database already, so each one is resent with offlinemsg true to skip a
     * second insert and broadcast.
     */
    private void sendUnSentMessages(){
        ArrayList<ChatItem> unsentlist = mChatDBHandle.getUnsentMsg();
        for (ChatItem msg: unsentlist) {
            sendMessage(msg , true);
        }
    }

    /**
     * obj is a peer id. Broadcasts without extras only when the adapter reports an update.
     */
    private void modifySenttoSentReceiptStateAll(Message msg){
        if(mChatDBHandle.updateSentToSentReceipt4All((String)msg.obj)){

            Intent intent = new Intent();
            intent.setAction(ACTION_CC_MODIFY_SENT_TO_SENTRECEIPT_STATE_ALL);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Database first, then the broadcast with receipt id and state, then the chat head keyed by
     * the same receipt id.
     */
    private void modifyMessageSentStatus(Message msg)
    {
        mChatDBHandle.updateSent((String)msg.obj, msg.arg1);

        Intent intent = new Intent();
        intent.setAction(ACTION_CC_MODIFY_MSG_STATE);
        intent.putExtra("receiptid" , (String) msg.obj);
        intent.putExtra("state" , msg.arg1);
        mLocalBroadcastManager.sendBroadcast(intent);

        mChatDBHandle.updateChatHeadState((String) msg.obj, msg.arg1);
    }

    private void modifyMessageReadStatus(Message msg){
        mChatDBHandle.updateReadMessages((String) msg.obj, msg.arg1);
        mChatDBHandle.updateChatHeadRead((String)msg.obj , msg.arg1);
    }

    /**
     * Returns false when a NullPointerException occurs, such as when mXMPPHandler was never
     * assigned, or on a SmackException. Otherwise returns true. Codes other than the two handled
     * ones do nothing and return true.
     */
    private boolean xmppCalls(int action , Object param){
        try {
            switch (action) {
                case CC_NEW_SEND_MSG:
                    mXMPPHandler.sendMessage((ChatItem)param);
                    break;
                case CC_POST_READ_RECEIPT:
                    mXMPPHandler.sendReadReceipt(((String[])param)[0],((String[])param)[1]);
                    break;
            }
        } catch (NullPointerException e) {
            return false;
        } catch (SmackException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores the message, broadcasts it, updates the chat head, then queues a sent-to-sent-receipt
     * update for the peer.
     */
    private void receiveMessage(final ChatItem chatitem) {

            mChatDBHandle.insertEntry(chatitem);

            Intent intent = new Intent();
            intent.setAction(ACTION_CC_NEW_MSG_RECEIVED);
            intent.putExtra("chat", chatitem);
            mLocalBroadcastManager.sendBroadcast(intent);
            mChatDBHandle.updateChatHead(chatitem);

            actionModifySentToSentReceipt4All(chatitem.mToOrFromUser);
            // A notification is queued only when the message is not from the conversation
            // currently open. It runs after this message on the same thread.
            if(!chatitem.mToOrFromUser.equals(activeJid))
            actionNotifyNewMessages(chatitem);
    }

    private void notifyMessage(ChatItem chat) {
        Intent intent=new Intent();
        intent.setAction(ACTION_CC_MSGS_BY_SENDER_NOTIFY);
        intent.putExtra("chat", chat);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * offlinemsg false is a new outgoing message, which is stored, broadcast and put on the chat
     * head before sending. true means it is already stored and is only sent again.
     */
    private void sendMessage(final ChatItem chatitem , boolean offlinemsg) {

            if(!offlinemsg){
                mChatDBHandle.insertEntry(chatitem);

                Intent mIntent = new Intent(ACTION_CC_NEW_MSG_SEND);
                mIntent.putExtra("chat", chatitem);
                mLocalBroadcastManager.sendBroadcast(mIntent);

                mChatDBHandle.updateChatHead(chatitem);
            }
            xmppCalls(CC_NEW_SEND_MSG, chatitem);
    }

    /**
     * No broadcast is sent when the peer has no messages in the database.
     */
    private void getDBOnlyMessageBySender(Message msg)
    {
        ArrayList<ChatItem> mObjArray = mChatDBHandle.getAllChatsByUser((String) msg.obj);
        if (mObjArray.size() != 0) {
            Intent intent = new Intent();
            intent.setAction(ACTION_CC_MSGS_BY_SENDER_LEVEL1_FROMDB);
            intent.putParcelableArrayListExtra("chats", mObjArray);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts even an empty list. Being public, a direct call runs on the caller's thread, not
     * the handler thread.
     */
    public void fetchChatList(){
        ArrayList<ContactModel> mObjArray = mChatDBHandle.getChatList();
        Intent intent = new Intent();
        intent.setAction(ChatController.ACTION_CC_FETCH_CHATLIST);
        intent.putParcelableArrayListExtra("chatlist", mObjArray);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void fetchChatUsers(){
        ArrayList<ContactModel> mObjArray = mChatDBHandle.getAllContacts();

        Intent intent = new Intent();
        intent.setAction(ChatController.ACTION_CC_FETCH_CHATUSERS);
        intent.putParcelableArrayListExtra("chatusers", mObjArray);
        mLocalBroadcastManager.sendBroadcast(intent);

    }

    private void actionModifySentToSentReceipt4All(String mToOrFromUser) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL;
        msg.obj = mToOrFromUser;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * The file store may return null or an empty list. Either way nothing is broadcast.
     */
    private void getLevel2Messages(Message msg)
    {
        FileDBManager fdm = new FileDBManager(getApplicationContext() , (String)msg.obj);
        ArrayList<ChatItem> mObjArray = fdm.getChatsFromFile();
        if(mObjArray != null) {
            if (mObjArray.size() != 0) {
                Intent intent = new Intent();
                intent.setAction(ACTION_CC_MSGS_BY_SENDER_LEVEL2_SUB_FROM_FILE);
                intent.putParcelableArrayListExtra("chatslevel2", mObjArray);
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Does nothing when the application has no XMPP service. The receipt listener is added only
     * while XMPPHandler reports a live connection, so it is called again on "xmpp_conn_success".
     */
    private void assignXMPPHandler(){
        if(ChatApplication.getXmppService() != null) {
            mXMPPHandler = ChatApplication.getXmppService().xmpp;

            if(XMPPHandler.connected) {
                DeliveryReceiptManager drm = DeliveryReceiptManager.getInstanceFor(XMPPHandler
                        .getConnection());
                drm.addReceiptReceivedListener(this);
            }
        }
    }

    public void setActiveUser(String me){
        activeJid = me;
    }

    /**
     * The event listener is set before the XMPP service starts, so its connected and logged-in
     * callbacks reach this instance.
     */
    private void startXmppService(){
        mChatApp.getEventReceiver().setListener(xmppCustomEventListener);
        Intent intent = new Intent(this, XMPPService.class);
        startService(intent);
        pingChatService();
    }

    private void startContactObserver(){
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI , true, mContactsObserver = new ContactsContentObserver(mServiceHandler,this));
    }

    /**
     * chatHead is the peer id that deleteChatConversation passes to deleteChatContact.
     */
    public void actionDeleteChat(String chatHead) {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = CC_DELETE_CHAT;
        msg.obj = chatHead;
        mServiceHandler.sendMessage(msg);
    }
}
