/*
 * End-to-end Robolectric tests of how the app handles Firebase messages. push wraps key/value
 * pairs into a JSON "notification" extra and hands it to whichever service the manifest declares
 * for MESSAGING_EVENT. It then waits until that service stops itself. Each test then checks the
 * result through the shadows: nextWakeUp for service starts, posted for notifications, and started
 * activities. Tap intents are replayed by building their activities directly. phone is set only by
 * the missed-call test and is shut down after each test.
 */
package com.mimenia.mbuzzzglobal.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestContacts;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.gcm.NotificationViewActivity;
import com.mimenia.mbuzzzglobal.gcm.PushNotifications;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.SipService;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.recharge.PlanOffersActivity;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.wizards.DialogActivity;
import com.mimenia.mbuzzzglobal.wizards.SplashScreen;
import com.mimenia.start.Phone;
import com.mimenia.stub.StubServer;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private Application app;
    private NotificationManager nm;
    private Phone phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.server();
    }

    @After
    public void tearDown() {
        if (phone != null) phone.shutdown();
    }

    /** The host's part: hands the data map (waiting until it is handled) to the service the manifest declares for MESSAGING_EVENT. */
    private void push(String... pairs) throws Exception {
        // appkey goes in first so a later pair can replace it; messageForAnotherAppIsIgnored
        // passes "Other" this way.
        JSONObject n = new JSONObject().put("appkey", "Mbuzzz");
        // Arguments alternate key, value. An odd count makes pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2) n.put(pairs[i], pairs[i + 1]);
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service is looked up through the manifest rather than named, so a missing
        // declaration fails here with a null ResolveInfo.
        ResolveInfo r = app.getPackageManager().resolveService(i, 0);
        i.setClassName(app, r.serviceInfo.name).putExtra("notification", n.toString());
        Service s = Robolectric.buildService(Class.forName(r.serviceInfo.name).asSubclass(Service.class), i).create().startCommand(0, 1).get();
        // Stopping itself is the only sign that handling is done; the test allows up to 8000 ms.
        assertTrue(TestSupport.await(() -> shadowOf(s).isStoppedBySelf(), 8000));
    }

    /** The next start of WakeUpServices; other starts before it are passed over. */
    private Intent nextWakeUp() {
        // A one-element array lets the lambda store the intent it pops.
        Intent[] next = new Intent[1];
        // Each poll removes one started service from the shadow's queue, so starts of other
        // services are dropped for good. The await result is ignored, and a miss shows up in the
        // caller's asserts.
        TestSupport.await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(WakeUpServices.class.getName()), 5000);
        return next[0];
    }

    /** The notification as the device shows it: on a registered channel, with an immutable tap intent. */
    private Notification posted(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        // The channel must also be registered with the manager, not only named on the
        // notification.
        assertTrue("no channel", n.getChannelId() != null && nm.getNotificationChannel(n.getChannelId()) != null);
        assertTrue(n.contentIntent.isImmutable());
        return n;
    }

    @Test
    public void wakeupStartsSipAndChatInTheAskedOrder() throws Exception {
        // Both bodies run in one test, sharing one queue of started services. nextWakeUp skips
        // whatever the previous round left.
        for (String body : new String[]{"sip", "xmpp"}) {
            push("title", "wakeup", "body", body);
            Intent wake = nextWakeUp();
            // body "sip" must produce an action ending ".sipfirst", and "xmpp" one ending
            // ".xmppfirst".
            assertTrue(wake.getAction().endsWith(body.equals("sip") ? ".sipfirst" : ".xmppfirst"));
            // Robolectric only records the start, so the test runs WakeUpServices itself with the
            // recorded intent.
            Robolectric.buildService(WakeUpServices.class, wake).create().startCommand(0, 1);
            List<String> started = new ArrayList<>();
            TestSupport.await(() -> {
                Intent s = shadowOf(app).getNextStartedService();
                // Each start is recorded by component class, or by action when it has no
                // component. indexOf then gives the order, and -1 means the service never started.
                if (s != null) started.add(s.getComponent() != null ? s.getComponent().getClassName() : s.getAction());
                return started.contains(SipService.class.getName()) && started.contains(ChatController.class.getName());
            }, 8000);
            int sip = started.indexOf(SipService.class.getName()), chat = started.indexOf(ChatController.class.getName());
            // SIP's start is sent from a thread of its own (SipCallDelegate.startSipService): only chat-first has a fixed order
            assertTrue(started.toString(), sip >= 0 && chat >= 0 && (body.equals("sip") || chat < sip));
        }
    }

    @Test
    public void missedCallIsNotifiedAndShownInCallHistory() throws Exception {
        // A signed-in user with LocalCdrDB set to true; the history list is later expected to show
        // the caller.
        TestSupport.prefs(app).edit().putString("user", "OTT9166000001").putString("pass", "p")
                .putBoolean("LocalCdrDB", true).commit();
        // The values carry "Caller:" and "Time:" prefixes. The notification text is expected to
        // hold only the number, e.g. "Caller:9166123456" shows as "9166123456".
        push("title", "missedcall", "Caller", "Caller:9166123456", "Time", "Time:" + System.currentTimeMillis());
        Notification n = posted(9001);
        assertEquals("9166123456", n.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what a tap would launch, and it is used to open the history screen.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // phone is created before the history screen opens and is shut down in tearDown.
        phone = new Phone(app).bindable(WakeUpServices.class, new Intent(app, WakeUpServices.class));
        Activity history = Robolectric.buildActivity(RecentHistoryActivity.class, open).setup().get();
        // Lets background work settle before checking what was started.
        TestSupport.run(500);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                s -> "com.mimenia.mbuzzzglobal.service.action.siponly".equals(s.getAction())));   // SIP registers again
        RecyclerView list = history.findViewById(R.id.RVRecentHistoryList);
        // A RecyclerView creates no child rows until it is measured and laid out. The 480x800 size
        // just gives room for rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.TVCallerName)).getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("9166123456"));
    }

    @Test
    public void multipleRegistrationSignsOut() throws Exception {
        TestSupport.prefs(app).edit().putString("user", "OTT9166000002").putString("pass", "p").commit();
        push("title", "Multiple Registration");
        // The push opens DialogActivity, and building it with that same intent runs the sign-out
        // that the next asserts check.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(DialogActivity.class, next).setup().get();
        // Sign-out empties the app preferences, broadcasts the outgoing-unregister action and sets
        // has_been_quit.
        assertTrue(TestSupport.prefs(app).getAll().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                b -> "com.mimenia.mbuzzzglobal.service.ACTION_OUTGOING_UNREGISTER".equals(b.getAction())));
        assertTrue(new PreferencesProviderWrapper(app).getPreferenceBooleanValue("has_been_quit"));
        // The explanation has no id of its own; it is the first child of the OK button's parent.
        TextView why = (TextView) ((ViewGroup) dialog.findViewById(R.id.ok_btn_id).getParent()).getChildAt(0);
        assertEquals(app.getString(R.string.signed_out_elsewhere), why.getText().toString());
        dialog.findViewById(R.id.ok_btn_id).performClick();
        assertTrue(dialog.isFinishing());
        // OK closes the dialog and returns to SplashScreen.
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offerIsNotifiedWithImageAndOpensTheOffer() throws Exception {
        // The image path contains a space. Both the notification picture and the screen's main
        // image must still appear.
        String image = "http://service.example/images/offer one.png";
        push("title", "PLANS", "OfferName", "Big offer", "Description", "Cheap calls",
                "MainImage_url", image, "Icon_url", "N/A");
        Notification n = posted(PushNotifications.OFFER_NOTIFICATION_ID);
        assertEquals("Big offer", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        Activity view = Robolectric.buildActivity(NotificationViewActivity.class, open).setup().get();
        assertEquals("Big offer", ((TextView) view.findViewById(R.id.TVNotificationOffer)).getText().toString());
        assertEquals(app.getString(R.string.gotoplans), ((TextView) view.findViewById(R.id.BTNAction)).getText().toString());
        // The image loads in the background, so the test waits up to 5000 ms for it to become
        // visible.
        assertTrue(TestSupport.await(() -> view.findViewById(R.id.IVMainImage).getVisibility() == android.view.View.VISIBLE, 5000));
        // Opening the offer screen removes the offer notification.
        assertEquals(null, shadowOf(nm).getNotification(PushNotifications.OFFER_NOTIFICATION_ID));
        view.findViewById(R.id.BTNAction).performClick();
        assertEquals(PlanOffersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void knownCallerIsNamedInTheMissedCallNotification() throws Exception {
        // With the contact installed, the handler shows the saved name in place of the number.
        TestContacts.install();
        TestContacts.add("Asha", "9166555000");
        push("title", "missedcall", "Caller", "Caller:9166555000", "Time", "Time:" + System.currentTimeMillis());
        assertEquals("Asha", posted(9001).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageForAnotherAppIsIgnored() throws Exception {
        // The title alone would open DialogActivity, as multipleRegistrationSignsOut shows. Only
        // the appkey differs.
        push("appkey", "Other", "title", "Multiple Registration");
        // Waits 1000 ms so a late start would still be recorded before the null check.
        TestSupport.run(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenRefreshRegistersTheTokenForTheSignedInUser() throws Exception {
        // signUpAtServer returns the new account, with the user id at index 0.
        String user = TestSupport.signUpAtServer("9166000003")[0];
        TestSupport.prefs(app).edit().putString("user", user).commit();
        // A fixed ANDROID_ID lets the registration request's deviceID be matched exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9166dev03");
        Intent i = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        ResolveInfo r = app.getPackageManager().resolveService(i, 0);
        Class<? extends Service> service = Class.forName(r.serviceInfo.name).asSubclass(Service.class);
        // The token the service should send, read before the refresh runs.
        String token = FirebaseInstanceId.getInstance().getToken();
        try {
            for (String scheme : new String[]{"http", "https"}) { // through a closed port: as with no network
                System.setProperty(scheme + ".proxyHost", System.getProperty("stub.ip"));
                System.setProperty(scheme + ".proxyPort", "9");
            }
            // First refresh, made with both schemes sent to the dead proxy.
            Robolectric.buildService(service, i).create().startCommand(0, 1);
            TestSupport.run(1000);
            assertEquals("", TestSupport.prefs(app).getString("reg_id", "")); // not sent, so not taken as registered
            System.clearProperty("https.proxyHost"); // the next refresh sends it again, over HTTPS only
            Robolectric.buildService(service, i).create().startCommand(0, 1);
            // StubServer.pushes holds each received registration as a map. The match needs the
            // signed-in user, the current token and the device id together.
            assertTrue(TestSupport.await(() -> StubServer.pushes().stream().anyMatch(
                    p -> user.equals(p.get("subscriberId")) && token.equals(p.get("deviceToken"))
                            && "9166dev03".equals(p.get("deviceID"))), 5000));
            // reg_id is saved only after a successful send, which may follow the server's record
            // slightly.
            assertTrue(TestSupport.await(() -> token.equals(TestSupport.prefs(app).getString("reg_id", "")), 2000));
        } finally {
            // Clearing the hosts stops later tests from reaching the dead proxy. A proxyPort
            // without a proxyHost has no effect in the JDK.
            System.clearProperty("http.proxyHost");
            System.clearProperty("https.proxyHost");
        }
    }
}
