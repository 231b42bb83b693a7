/*
 * Robolectric tests of chat. The app's XMPPService and ChatController are built as services and
 * bound by hand. Each peer is a separate Smack connection that signs up and then sends messages,
 * receipts, chat states and vCards, and records what it receives. Screens opened through open()
 * are kept so that tearDown closes them. tearDown also disconnects the app's connection before any
 * peer, and clears XMPPHandler's static connection and flags and the LocalBroadcastManager
 * singleton, all of which outlive a test. Numbers from number() keep the accounts of tests and
 * runs apart.
 */
package com.mimenia.mbuzzzglobal.chat;

import android.app.Activity;
import android.app.Application;
import android.provider.ContactsContract;
import android.app.Dialog;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.robolectric.shadows.ShadowToast;
import java.io.ByteArrayOutputStream;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestContacts;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.service.ChatImageSync;
import com.mimenia.mbuzzzglobal.service.XmppUserService;
import com.mimenia.mbuzzzglobal.ui.ProfileEditActivity;
import com.mimenia.mbuzzzglobal.ui.ProfileViewActivity;
import com.mimenia.mbuzzzglobal.ui.chat.ChatContactActivity;
import com.mimenia.start.Phone;
import com.mimenia.mbuzzzglobal.adapter.ChatAdapter;
import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.ui.ChatApplication;
import com.mimenia.mbuzzzglobal.ui.chat.ChatActivity;
import com.mimenia.mbuzzzglobal.ui.chat.ChatListActivity;
import com.mimenia.mbuzzzglobal.xmpp.ReadReceipt;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.mimenia.mbuzzzglobal.TestSupport.await;
import static com.mimenia.mbuzzzglobal.TestSupport.prefs;
import static com.mimenia.mbuzzzglobal.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat over XMPP against prosody, with a second account driven by a plain Smack client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The one password shared by every peer and by this phone's own account.
     */
    static final String PW = "pw9188";
    /**
     * Counter appended by number() so that numbers made in the same millisecond still differ;
     * being static, it keeps counting across tests in the JVM.
     */
    private static int seq;
    /**
     * Each connection made by peer(), disconnected in tearDown after the app's own connection.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    /**
     * Set by signIn and left null by tests that never sign in, which tearDown checks before
     * destroying it.
     */
    private ServiceController<XMPPService> xmppService;
    ServiceController<ChatController> controller;
    /**
     * Every screen opened through open() or added by hand, closed in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Phone phone;

    @Before
    public void setUp() {
        TestContacts.install();
        Utils.initDialer(RuntimeEnvironment.getApplication()); // as the launch does: the picture folders
    }

    <T extends Activity> T open(Class<T> cls, Intent i) {
        // The controller is kept so that tests can pause, stop or close the screen later.
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        screens.add(c);
        run(500);
        return c.get();
    }

    static String number() {
        // Builds "9188", then the clock's milliseconds modulo one million, then the counter: a
        // time ending 123456789 with seq 3 gives 91884567893.
        return "9188" + (System.currentTimeMillis() % 1000000) + (seq++);
    }

    static String jid(String number) {
        return number + "@chat.example";
    }

    /** A second user, signed up on prosody; the test sends its delivery receipts. */
    XMPPTCPConnection peer(String user) throws Exception {
        // Security is disabled, so the account creation below must be allowed over an insecure
        // connection.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("chat.example").setHost("chat.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect();
        AccountManager am = AccountManager.getInstance(c);
        am.sensitiveOperationOverInsecureConnection(true);
        am.createAccount(user, PW);
        c.login(user, PW, XMPPHandler.RESOURCE); // the other phone runs the app too
        // With auto receipts off, the app's message stays short of delivered until the test sends
        // a receipt itself.
        DeliveryReceiptManager.getInstanceFor(c).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        peers.add(c);
        return c;
    }

    static List<Message> inbox(XMPPTCPConnection c) {
        // A thread-safe list, because the async listener adds to it from Smack's threads while the
        // test reads it in await.
        List<Message> got = new CopyOnWriteArrayList<>();
        // Only chat-type messages pass the filter, so the cast to Message holds.
        c.addAsyncStanzaListener(s -> got.add((Message) s), MessageTypeFilter.CHAT);
        return got;
    }

    static void say(XMPPTCPConnection c, String to, String body) throws Exception {
        // The recipient is a plain number, turned into a JID here.
        Message m = new Message(jid(to), Message.Type.chat);
        m.setBody(body);
        c.sendStanza(m);
    }

    static void bind(Class<?> cls, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // Makes a bindService for this class's intent in the app return the given binder, so the
        // app reaches the hand-built service instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                new ComponentName(app, cls), binder);
    }

    /** Signs this phone in as the user, the way the app runs the chat: XMPPService, then ChatController. */
    ChatController signIn(String me) {
        // Keeps a user already stored. Otherwise the account is "OTT" plus the number, with the
        // shared password.
        if (!prefs(RuntimeEnvironment.getApplication()).contains("user")) {
            prefs(RuntimeEnvironment.getApplication()).edit().putString("user", "OTT" + me).putString("pass", PW).commit();
        }
        xmppService = Robolectric.buildService(XMPPService.class).create();
        // onBind is called directly with a null intent, only to obtain the binder to register.
        bind(XMPPService.class, xmppService.get().onBind(null));
        controller = Robolectric.buildService(ChatController.class).create();
        bind(ChatController.class, controller.get().onBind(null));
        // The test fails if the handler's connection is not up within 20 seconds.
        assertTrue(await(() -> XMPPHandler.getInstance().checkConnection(), 20000));
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : screens) c.close();
        if (phone != null) phone.shutdown();
        if (controller != null) controller.destroy();
        if (xmppService != null) { // the app's connection goes first, so that no peer's leaving reaches it
            XMPPTCPConnection c = XMPPHandler.getConnection();
            xmppService.destroy();
            if (c != null) c.disconnect();
            // The connection sits in a private static field, cleared by reflection so the next
            // test's service does not find this closed one.
            Field f = XMPPHandler.class.getDeclaredField("sConnection");
            f.setAccessible(true);
            f.set(null, null);
            // The static flags are reset too, so the next test does not begin already marked as
            // connected and logged in.
            XMPPHandler.connected = false;
            XMPPHandler.loggedin = false;
        }
        for (XMPPTCPConnection c : peers) c.disconnect();
        // Drops the application's static reference to the destroyed service.
        ChatApplication.xmppService = null;
        Thread.sleep(500); // lets the handler's worker finish the disconnect and its broadcasts
        // The support library's LocalBroadcastManager is a JVM-wide singleton: the next test's application makes a new one.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    ChatActivity openChat(String peer) {
        return open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("roaster", jid(peer)).putExtra("userjid", "Peer " + peer));
    }

    /**
     * Returns the first item with this text whose mTimeUTC is not 0, or null; callers poll on the
     * null until the row arrives.
     */
    static ChatItem row(ChatActivity a, String text) {
        ListView lv = a.findViewById(R.id.msgListView);
        for (ChatItem c : ((ChatAdapter) lv.getAdapter()).getList()) {
            if (c.mTimeUTC != 0 && text.equals(c.mMessage)) return c;
        }
        return null;
    }

    static String status(ChatActivity a) {
        TextView t = a.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_status);
        // A hidden status reads as empty, so stale text left in the view never counts.
        return t.getVisibility() == TextView.VISIBLE ? t.getText().toString() : "";
    }

    @Test
    public void logsInAndReconnectsWhenTheNetworkReturns() throws Exception {
        ChatController cc = signIn(number());
        // Drops the app's connection from under it, as a lost network would.
        XMPPHandler.getConnection().disconnect();
        assertTrue(await(() -> !XMPPHandler.getInstance().checkConnection(), 5000));
        // Only this call tells the controller that the network changed; the reconnect must follow
        // from it.
        cc.onNetworkConnectionChanged();
        assertTrue(await(() -> XMPPHandler.getInstance().checkConnection(), 20000));
    }

    @Test
    public void sentMessageReachesThePeerAndTicksToDeliveredThenRead() throws Exception {
        String me = number(), other = number();
        XMPPTCPConnection p = peer(other);
        List<Message> got = inbox(p);
        signIn(me);
        ChatActivity a = openChat(other);
        ((EditText) a.findViewById(R.id.messageEditText)).setText("hello there");
        a.findViewById(R.id.sendMessageButton).performClick();
        // A one-element array lets the lambda hand out the matched message, whose stanza id the
        // delivery receipt needs.
        Message[] sent = new Message[1];
        // Both must hold in one poll: the peer got the text, and the app's row has reached
        // mMsgState 2.
        assertTrue(await(() -> (sent[0] = got.stream().filter(m -> "hello there".equals(m.getBody())).findFirst()
                .orElse(null)) != null && row(a, "hello there").mMsgState == 2, 10000));
        Message receipt = new Message(jid(me), Message.Type.chat);
        // The delivery receipt names the id of the stanza the peer received, and moves the row to
        // state 3.
        receipt.addExtension(new DeliveryReceipt(sent[0].getStanzaId()));
        p.sendStanza(receipt);
        assertTrue(await(() -> row(a, "hello there").mMsgState == 3, 10000));
        Message read = new Message(jid(me), Message.Type.chat);
        // The read receipt uses the row's own mReceiptId and moves it to state 4.
        read.addExtension(new ReadReceipt(row(a, "hello there").mReceiptId));
        p.sendStanza(read);
        assertTrue(await(() -> row(a, "hello there").mMsgState == 4, 10000));
    }

    @Test
    public void receivedMessageNotifiesThenShowsInTheListAndTheOpenChat() throws Exception {
        String me = number(), other = number();
        XMPPTCPConnection p = peer(other);
        signIn(me);
        say(p, me, "first one");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
        // With no chat open, the incoming message must raise exactly one notification carrying its
        // body.
        assertTrue(await(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
        assertEquals("first one", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

        ChatListActivity l = open(ChatListActivity.class, null);
        RecyclerView list = l.findViewById(R.id.user_list);
        assertTrue(await(() -> list.getChildCount() == 1, 5000));
        assertEquals("first one", ((TextView) list.getChildAt(0).findViewById(R.id.user_status)).getText().toString());
        // The list shows a clock time such as 10:05 beside the last message.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.user_dateTime)).getText().toString().matches(".*\\d+:\\d\\d.*"));

        list.getChildAt(0).performClick(); // the list opens the chat, and the phone pauses the list
        // The list is the last screen opened, and it is paused before the chat opens and stopped
        // after.
        ActivityController<?> listScreen = screens.get(screens.size() - 1).pause();
        // The chat is opened with the very intent the list started.
        ChatActivity a = open(ChatActivity.class, shadowOf(l).getNextStartedActivity());
        listScreen.stop();
        assertNotNull(row(a, "first one"));
        say(p, me, "second one");
        assertTrue(await(() -> row(a, "second one") != null, 10000));
        // The row is marked received, with mSentOrReceived 1.
        assertEquals(1, row(a, "second one").mSentOrReceived);
        run(500);
        // With the chat open, the earlier notification is cleared and the second message raises
        // none.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void titleBarShowsOnlineTypingAndLastSeen() throws Exception {
        String me = number(), other = number();
        XMPPTCPConnection p = peer(other);
        signIn(me);
        // The peer asks to see this user; the app accepts and asks back. Done before the chat opens,
        // so that no presence change overtakes the chat's own status lookup or the typing state.
        Roster.getInstanceFor(p).createEntry(jid(me), me, null);
        // Waits for a two-way roster entry and a presence of 1 for the peer, before the chat
        // opens.
        assertTrue(await(() -> Roster.getInstanceFor(XMPPHandler.getConnection()).getEntry(jid(other)) != null
                && Roster.getInstanceFor(XMPPHandler.getConnection()).getEntry(jid(other)).getType() == RosterPacket.ItemType.both
                && XMPPHandler.getInstance().getPresence(jid(other)) == 1, 10000));
        ChatActivity a = openChat(other);
        // AsyncTask's shared pool runs background lookups; requiring it idle means "Online" is
        // read after any lookup has finished.
        ThreadPoolExecutor lookups = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The message argument is evaluated before the wait, so a failure reports the status as it
        // was when the chat opened.
        assertTrue(status(a), await(() -> lookups.getActiveCount() == 0 && "Online".equals(status(a)), 15000));
        View bar = a.getSupportActionBar().getCustomView();   // both texts have room in the bar
        // Both the title and the status must have been laid out with room in the custom bar.
        assertTrue(bar.findViewById(R.id.toolbar_title1).getWidth() > 0 && bar.findViewById(R.id.toolbar_status).getWidth() > 0);
        Message typing = new Message(jid(me), Message.Type.chat);
        // The composing chat state is what must show as "typing..".
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        p.sendStanza(typing);
        assertTrue(await(() -> "typing..".equals(status(a)), 10000));
        // The peer going offline must replace typing with a last-seen time for today.
        p.disconnect();
        assertTrue(await(() -> status(a).startsWith("last seen today at"), 15000));
    }

    @Test
    public void chatListOpensAConversationAndDeletesOneAfterConfirming() throws Exception {
        String me = number(), other = number();
        XMPPTCPConnection p = peer(other);
        signIn(me);
        say(p, me, "delete me");
        run(2000);
        ActivityController<ChatListActivity> lc = Robolectric.buildActivity(ChatListActivity.class).create().start().resume().pause().resume().visible();
        screens.add(lc); // resumed twice before the service is bound: one polling timer, ended by the binding
        ChatListActivity l = lc.get();
        RecyclerView list = l.findViewById(R.id.user_list);
        assertTrue(await(() -> list.getChildCount() == 1, 5000));
        // A one-element array, so the anonymous receiver can count into it.
        int[] fetches = {0};
        LocalBroadcastManager.getInstance(l).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetches[0]++;
            }
        }, new IntentFilter(ChatController.ACTION_CC_FETCH_CHATLIST));
        run(1000);
        // Fetches in the first second are discarded; none may come in the next 1.5 seconds, so the
        // polling timer must have ended.
        fetches[0] = 0;
        run(1500);
        assertEquals(0, fetches[0]);
        list.getChildAt(0).performClick();
        Intent started = shadowOf(l).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(jid(other), started.getStringExtra("roaster"));

        l.onServiceDisconnected(null); // the service went away: confirming deletes nothing, and nothing breaks
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(500);
        // The list stays visible, so the confirmation deleted nothing while the service was gone.
        assertEquals(RecyclerView.VISIBLE, list.getVisibility());
        // Reconnects the list to the controller's binder, so the next confirmation really deletes.
        l.onServiceConnected(null, controller.get().onBind(null));

        list.getChildAt(0).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the only conversation hides the list.
        assertTrue(await(() -> list.getVisibility() != RecyclerView.VISIBLE, 5000));
    }

    /** The last start of that service that the app asked for since the last look (others are dropped). */
    static Intent started(Class<?> cls) {
        Intent found = null;
        // Each call takes one queued start, so the loop drains the queue, and found stays null
        // when none was for cls.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 ARGB bitmap saved as PNG gives a small, real image for the avatar; PNG ignores
        // the quality of 100.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void contactsChangeFindsAppUsersToViewCallSearchAndChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = number(), alice = number(), bob = number();
        XMPPTCPConnection a = peer(alice);
        VCardManager.getInstanceFor(peer(bob)).saveVCard(new VCard()); // as the app does on sign-up
        // SIP is brought up so that the profile's call button below can place a call.
        phone = TestSupport.sipUp(app, me);
        signIn(me);
        VCard card = new VCard();
        // The DESC field carries the status that the profile view shows below.
        card.setField("DESC", "at work");
        card.setAvatar(png());
        VCardManager.getInstanceFor(a).saveVCard(card);
        run(500);
        started(XmppUserService.class); // the sync after login, before the contacts below exist
        TestContacts.add("Alice", alice);
        TestContacts.add("Bob", bob);
        // A number with no chat account, so it must not count as an app user.
        TestContacts.add("Nobody", "91880000" + seq++);
        // Signals a change to the contacts, which must queue a fresh XmppUserService start.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        Intent[] sync = new Intent[1];
        assertTrue(await(() -> (sync[0] = started(XmppUserService.class)) != null, 5000));
        assertEquals(XmppUserService.ACTION_SYNC_ALL, sync[0].getAction());
        // The sync runs only when the test builds and starts the service itself.
        XmppUserService sync0 = Robolectric.buildService(XmppUserService.class, sync[0]).create().startCommand(0, 1).get();
        // The sync is finished once the service has stopped itself.
        assertTrue(await(() -> shadowOf(sync0).isStoppedBySelf(), 10000));

        ChatContactActivity pick = open(ChatContactActivity.class, null);
        ListView users = pick.findViewById(R.id.user_list);
        // Only Alice and Bob have chat accounts, so the picker lists two of the three contacts.
        assertTrue(await(() -> users.getAdapter().getCount() == 2, 5000));

        ProfileViewActivity view = open(ProfileViewActivity.class, new Intent(app, ProfileViewActivity.class)
                .putExtra("name", "Alice").putExtra("jid", jid(alice)));
        assertEquals("at work", ((TextView) view.findViewById(R.id.TILStatusText)).getText().toString());
        // A rounded drawable shows that the vCard avatar was decoded.
        assertTrue(((ImageView) view.findViewById(R.id.PVPhoto)).getDrawable() instanceof RoundedBitmapDrawable);
        view.findViewById(R.id.IVCall).performClick();
        assertEquals(alice + " apptoapp", TestSupport.placedCall(app));

        shadowOf(pick).clickMenuItem(R.id.action_search);
        ((EditText) pick.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch)).setText("ALI");
        ListAdapter found = users.getAdapter();
        assertEquals(1, found.getCount());
        // Clicks position 0 with a freshly made row view, as a tap on that row would.
        users.performItemClick(found.getView(0, null, users), 0, 0);
        Intent chat = shadowOf(pick).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Alice", chat.getStringExtra("userjid"));
        assertEquals(jid(alice), chat.getStringExtra("roaster"));
        shadowOf(pick).clickMenuItem(R.id.action_search); // closing the search shows everyone again
        assertEquals(2, users.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the start runner's graphics: the photo file is decoded for real
    public void profileEditSavesNicknameStatusAndPhotoToTheVCard() throws Exception {
        String me = number();
        XMPPTCPConnection p = peer(number());
        // The phone number is stored first, and the profile screen then saves under it.
        prefs(RuntimeEnvironment.getApplication()).edit().putString("phoneNo", me).commit();
        signIn(me);
        ProfileEditActivity a = open(ProfileEditActivity.class, null);
        // The first click on the save item opens the fields for editing, and the second, after the
        // edits, saves them.
        shadowOf(a).clickMenuItem(R.id.action_edit_save);
        ((EditText) a.findViewById(R.id.tVNickName)).setText("Neo");
        ((EditText) a.findViewById(R.id.tVStatus)).setText("on the road");
        // Hands the activity a result carrying an 8x8 bitmap under the "data" extra, which it
        // takes as the new photo.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        shadowOf(a).clickMenuItem(R.id.action_edit_save);
        // The save queues ChatImageSync, which runs only when built and started here with that
        // start's intent.
        Robolectric.buildService(ChatImageSync.class, started(ChatImageSync.class)).create().startCommand(0, 1);
        // The "Profile Updated" toast marks the end of the save.
        assertTrue(await(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The peer reads the vCard back from the server, so the checks below see what was actually
        // stored.
        VCard card = VCardManager.getInstanceFor(p).loadVCard(jid(me));
        assertEquals("Neo", card.getNickName());
        assertEquals("on the road", card.getField("DESC"));
        assertNotNull(card.getAvatar());
        ProfileEditActivity again = open(ProfileEditActivity.class, null);   // the saved photo, read back from its file
        assertTrue(((ImageView) again.findViewById(R.id.PEPhotoContact)).getDrawable() instanceof RoundedBitmapDrawable);

        screens.remove(0).pause().stop().destroy(); // the first screen is gone: only the open one answers a save
        // Toasts are counted from here on, so only the saves below are measured.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(again).clickMenuItem(R.id.action_edit_save);
        ((EditText) again.findViewById(R.id.tVStatus)).setText("at home");
        shadowOf(again).clickMenuItem(R.id.action_edit_save);
        Robolectric.buildService(ChatImageSync.class, started(ChatImageSync.class)).create().startCommand(0, 1);
        assertTrue(await(() -> ShadowToast.shownToastCount() > toasts, 10000));
        run(500);
        // Half a second later there is still exactly one new toast, so only the open screen
        // reported the save.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The saved status is also kept in the STATUS preference.
        assertEquals("at home", prefs(RuntimeEnvironment.getApplication()).getString("STATUS", ""));

        // No answer in time: the service names the request's id, and the late reply with it ends the save.
        shadowOf(again).clickMenuItem(R.id.action_edit_save);
        ((EditText) again.findViewById(R.id.tVStatus)).setText("out");
        shadowOf(again).clickMenuItem(R.id.action_edit_save);
        // The id is made from the number, so it cannot match a stanza from another test.
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent(ChatImageSync.ACTION_PROFILE_UPDATE_NOTIFY_STANZA_ID)
                .putExtra("stanza_id", "late-" + me));
        run(300);
        // A bare message from the peer with that same id counts as the late reply.
        Message late = new Message(jid(me));
        late.setStanzaId("late-" + me);
        p.sendStanza(late);
        // The second toast since the count began shows that the late reply completed the save.
        assertTrue(await(() -> ShadowToast.shownToastCount() == toasts + 2, 10000));
        assertEquals("out", prefs(RuntimeEnvironment.getApplication()).getString("STATUS", ""));
    }
}
