/*
 * Robolectric tests of the call-history screen over its sources. The first source is local call
 * records in the CDR database when LocalCdrDB is set. The second is records fetched from the stub
 * server through the Cdr URL template. The third is the hybrid mode, where CdrSyncIntentService
 * pulls the server's records. setUp prepares history support and the server, and open() builds the
 * screen with a Phone that tearDown later shuts down. The tests check the rows, callbacks,
 * details, deletion, drawer and bottom-bar targets, and the call-rate lookup.
 */
package com.mimenia.mbuzzzglobal.calllog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.InvitefriendActivity;
import com.mimenia.mbuzzzglobal.ui.ProfileEditActivity;
import com.mimenia.mbuzzzglobal.ui.calllog.CallDetailActivity;
import com.mimenia.mbuzzzglobal.ui.calllog.CdrSyncIntentService;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.chat.ChatListActivity;
import com.mimenia.mbuzzzglobal.ui.contacts.PhoneBookActivity;
import com.mimenia.mbuzzzglobal.ui.recharge.CallCostActivity;
import com.mimenia.mbuzzzglobal.ui.recharge.PlanOffersActivity;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.wallet.WalletActivity;
import com.mimenia.start.Phone;
import com.mimenia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.List;

import static com.mimenia.mbuzzzglobal.calllog.HistSupport.call;
import static com.mimenia.mbuzzzglobal.calllog.HistSupport.row;
import static com.mimenia.mbuzzzglobal.calllog.HistSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentHistoryTest {
    /**
     * Stored under the Cdr preference; the tests leave its $...$ placeholders for the app to
     * substitute with the stored user, password and time range.
     */
    static final String CDR = "http://service.example/dialer/GetCdr?User=$USER$&Password=$PASS$&From=$FROMDATETIME$&To=$TODATETIME$&OpCode=$OPCODE$";
    private Application app;
    private Phone phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HistSupport.setUp(app);
        TestSupport.server();
    }

    @After
    public void tearDown() {
        if (phone != null) phone.shutdown();
    }

    /** The history screen, with the wake-up service it binds (and SIP, if up). */
    private ActivityController<RecentHistoryActivity> open() {
        // Reuses a Phone that a test already made with sipUp, so SIP stays up. Otherwise it makes
        // a new Phone that registers WakeUpServices as bindable, and keeps it in the field so
        // tearDown shuts it down.
        if (phone == null) phone = new Phone(app).bindable(WakeUpServices.class, new Intent(app, WakeUpServices.class));
        // Robolectric's setup() runs the screen from create through resume to visible.
        return Robolectric.buildActivity(RecentHistoryActivity.class).setup();
    }

    private RecyclerView list(RecentHistoryActivity a) {
        return a.findViewById(R.id.RVRecentHistoryList);
    }

    @Test
    public void historyCallsBackOpensDetailsAndDeletes() throws Exception {
        phone = TestSupport.sipUp(app, "9144600000");
        List<URI> urls = TestSupport.openedUrls();
        // With LocalCdrDB set, the list is read from the CDR database written just below.
        TestSupport.prefs(app).edit().putBoolean("LocalCdrDB", true).commit();
        CdrDataBaseAdapter db = new CdrDataBaseAdapter(app);
        call(db, "9144600001", "2020-01-05 9:30", 1);
        call(db, "9144600002", "2020-01-06 10:15", 0);
        // Only the second number is an app user, which decides the kind of call each row places
        // below.
        new ChatDBAdapter(app).open().insertAppUser("9144600002@chat.example", "Ann", "");
        RecentHistoryActivity a = open().get();
        RecyclerView rv = list(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The newer call sorts first: the 01-06 call is row 0 and the 01-05 call is row 1.
        assertEquals("9144600002", ((TextView) row(rv, 0).findViewById(R.id.TVCallerName)).getText().toString());

        row(rv, 1).findViewById(R.id.TVCallerName).performClick();   // not an app user: a paid call
        assertEquals("9144600001 pstn", TestSupport.placedCall(app));
        TestSupport.run(2100);
        row(rv, 0).findViewById(R.id.TVCallerName).performClick();   // an app user: "Call By"
        // For an app user, the click first asks for the rate and only then shows a chooser, so the
        // dialog is awaited.
        assertTrue(TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        assertTrue(TestSupport.lastUrl(urls, "GetRateWithPassword").startsWith("https://"));   // the rate asked over TLS
        // Item 0 of the chooser places the app-to-app call.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("9144600002 apptoapp", TestSupport.placedCall(app));

        row(rv, 1).findViewById(R.id.IVCallInfo).performClick();
        Intent detail = started(a);
        assertEquals(CallDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("9144600001", detail.getStringExtra("number"));

        // The two seeded rows plus the two calls just placed make four database rows.
        assertEquals(4, db.getCalllogsList().size());   // the two calls placed are logged too
        // The long press asks for confirmation, and its positive button deletes that row.
        row(rv, 1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.run(100);
        // After the delete, both the list and the database hold the three remaining rows,
        // including the calls placed above.
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals(3, db.getCalllogsList().size());
    }

    @Test
    public void hybridHistoryShowsTheServersRecords() throws Exception {
        // The returned pair holds the user at index 0 and the password at index 1, stored below
        // under "user" and "pass".
        String[] user = TestSupport.signUpAtServer("9144610001");
        TestSupport.prefs(app).edit().putBoolean("Hibridcdr", true).putString("Cdr", CDR)
                .putString("user", user[0]).putString("pass", user[1]).commit();
        StubServer.addCdr(user[0], "9144610002", "2021-03-04 10:20:00", "00:01:10", "0.05");
        RecentHistoryActivity a = open().get();
        Intent sync;
        // The screen may start several services; the loop skips ahead to the first start aimed at
        // CdrSyncIntentService.
        do sync = shadowOf(app).getNextStartedService();
        while (sync.getComponent() == null || !sync.getComponent().getClassName().equals(CdrSyncIntentService.class.getName()));
        // Robolectric does not run started services on its own, so the sync service is built and
        // handed its start command here.
        Robolectric.buildService(CdrSyncIntentService.class, sync).create().startCommand(0, 1);
        // Only after that run does the server's single record reach the list.
        assertTrue(TestSupport.await(() -> list(a).getAdapter().getItemCount() == 1, 10000));
        assertEquals("9144610002", ((TextView) row(list(a), 0).findViewById(R.id.TVCallerName)).getText().toString());
    }

    @Test
    public void serverHistoryShowsTimesAndStaysOnReturn() throws Exception {
        String[] user = TestSupport.signUpAtServer("9144620001");
        // Neither LocalCdrDB nor Hibridcdr is set, so the screen reads its rows from the server
        // directly.
        TestSupport.prefs(app).edit().putString("Cdr", CDR).putString("user", user[0]).putString("pass", user[1]).commit();
        StubServer.addCdr(user[0], "9144620002", "2021-03-04 10:20:00", "00:01:10", "0.05");
        StubServer.addCdr(user[0], "9144620003", "2021-03-05 08:00:00", "00:00:40", "0.02");
        ActivityController<RecentHistoryActivity> c = open();
        assertTrue(TestSupport.await(() -> list(c.get()).getAdapter().getItemCount() == 2, 10000));
        // Newest first: the 03-05 record is row 0 and the 03-04 record is row 1, whose time is
        // shown as the server gave it.
        assertEquals("2021-03-04 10:20:00", ((TextView) row(list(c.get()), 1).findViewById(R.id.TVCallTime)).getText().toString());
        assertEquals("9144620003", ((TextView) row(list(c.get()), 0).findViewById(R.id.TVCallerName)).getText().toString());
        row(list(c.get()), 0).findViewById(R.id.IVCallInfo).performClick();
        assertEquals("9144620003", started(c.get()).getStringExtra("number"));
        row(list(c.get()), 0).performLongClick();   // server rows have no local rows to delete
        // The dialog is clicked only if one appeared, so the test holds either way.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sends the screen to the back and brings it forward again; the server rows must survive
        // the restart and resume.
        c.pause().stop().restart().start().resume();
        TestSupport.run(300);
        assertEquals(2, list(c.get()).getAdapter().getItemCount());
    }

    @Test
    public void drawerAndBottomBarOpenTheirScreens() throws Exception {
        String[] user = TestSupport.signUpAtServer("9144630001");
        TestSupport.prefs(app).edit().putBoolean("LocalCdrDB", true).putString("user", user[0])
                .putString("pass", user[1]).putString("supportemail", "help@company.example").commit();
        RecentHistoryActivity a = open().get();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Parallel arrays: the drawer item at each index must start the screen at the same index.
        int[] items = {R.id.my_profile, R.id.my_wallet, R.id.call_rates, R.id.plans, R.id.invitefriend};
        Class<?>[] screens = {ProfileEditActivity.class, WalletActivity.class, CallCostActivity.class,
                PlanOffersActivity.class, InvitefriendActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the item's action as though the user had chosen it.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), started(a).getComponent().getClassName());
        }
        nav.getMenu().performIdentifierAction(R.id.menufeedback, 0);
        // The feedback item starts a wrapping intent whose EXTRA_INTENT holds the mail intent.
        Intent mail = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient is carried as the scheme-specific part of the mail intent's data URI.
        assertEquals("help@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals("feedback@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);

        BottomNavigationView bottom = a.findViewById(R.id.bottom_navigation);
        // Selecting a bottom item in code fires the same listener as a tap.
        bottom.setSelectedItemId(R.id.BNContacts);
        assertEquals(PhoneBookActivity.class.getName(), started(a).getComponent().getClassName());
        bottom.setSelectedItemId(R.id.BNChat);
        assertEquals(ChatListActivity.class.getName(), started(a).getComponent().getClassName());

        // The rate screen is built on its own, and its rate text arrives later than the click, so
        // it is awaited.
        CallCostActivity rates = Robolectric.buildActivity(CallCostActivity.class).setup().get();
        ((EditText) rates.findViewById(R.id.ETCallCostNumber)).setText("919812345678");
        rates.findViewById(R.id.BTNCallCost).performClick();
        TextView rate = rates.findViewById(R.id.TVCallCostRate);
        assertTrue(TestSupport.await(() -> rate.getText().toString().contains("0.0110/min"), 5000));
    }
}
