/*
 * Robolectric tests for the call detail screen. Each test signs a number up at the stub server and
 * brings SIP up through TestSupport.sipUp. It then opens CallDetailActivity with "number" and
 * "startdate" extras and checks the shown history, rate and buttons, the intents they start, and
 * the call the SIP engine receives. setUp gives every test a fresh call log and contacts provider.
 */
package com.mimenia.mbuzzzglobal.calllog;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestContacts;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.calllog.CallDetailActivity;
import com.mimenia.mbuzzzglobal.ui.chat.ChatActivity;
import com.mimenia.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.List;

import static com.mimenia.mbuzzzglobal.calllog.HistSupport.call;
import static com.mimenia.mbuzzzglobal.calllog.HistSupport.row;
import static com.mimenia.mbuzzzglobal.calllog.HistSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallDetailTest {
    private Application app;
    private Phone phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HistSupport.setUp(app);
    }

    @After
    public void tearDown() {
        // phone stays null if sipUp threw, so the shutdown is skipped in that case.
        if (phone != null) phone.shutdown();
    }

    /**
     * An empty startdate is also passed; the second test uses it when no particular call is
     * chosen.
     */
    private CallDetailActivity open(String number, String startdate) {
        Intent i = new Intent(app, CallDetailActivity.class).putExtra("number", number).putExtra("startdate", startdate);
        return Robolectric.buildActivity(CallDetailActivity.class, i).setup().get();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowPastCallsRateInviteAndAddContact() throws Exception {
        phone = TestSupport.sipUp(app, "9144700001");
        List<URI> urls = TestSupport.openedUrls();
        CdrDataBaseAdapter db = new CdrDataBaseAdapter(app);
        // With call types day % 3, days 1 to 5 get types 1, 2, 0, 1, 2.
        for (int day = 1; day <= 5; day++) call(db, "12125550100", "2019-03-0" + day + " 9:00", day % 3);
        CallDetailActivity a = open("12125550100", "2019-03-04 9:00");

        RecyclerView calls = a.findViewById(R.id.LVCallsByUser);   // the 3 calls up to the chosen one, newest first
        assertEquals(3, calls.getAdapter().getItemCount());
        assertEquals("2019-03-04 9:00", text(row(calls, 0), R.id.TVHistoryDate));
        // Row 0 is the day-4 call of type 1, and row 2 is the day-2 call of type 2, so these
        // checks tie types 1 and 2 to the shown labels.
        assertEquals("outgoing", text(row(calls, 0), R.id.TVHistoryType));
        assertEquals("missed", text(row(calls, 2), R.id.TVHistoryType));
        // The rate arrives asynchronously, so the test polls for up to 5 s instead of reading it
        // once.
        assertTrue(TestSupport.await(() -> text(a.getWindow().getDecorView(), R.id.TVCallCost).equals("$0.01/min"), 5000));
        assertTrue(TestSupport.lastUrl(urls, "GetRateWithPassword").startsWith("https://"));   // the password goes over TLS

        // This number has no app-user row, so the free-call card stays hidden and the invite
        // button is used.
        assertEquals(View.GONE, a.findViewById(R.id.CVLogFreeCall).getVisibility());
        a.findViewById(R.id.BTNLogInvite).performClick();
        // started keeps only the last intent queued, which drops anything started while the screen
        // opened.
        Intent sms = started(a);
        assertEquals("sms:", sms.getDataString());
        assertEquals("12125550100", sms.getStringExtra("address"));

        shadowOf(a).clickMenuItem(R.id.action_add_contact);
        Intent add = started(a);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("12125550100", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        a.findViewById(R.id.IVCallStart).performClick();
        // placedCall reads the X-calltype header the engine sent and hangs the call up, so a later
        // call can be placed.
        assertEquals("12125550100 pstn", TestSupport.placedCall(app));

        CallDetailActivity plus = open("+12125550100", "");   // a number kept with its '+'
        assertTrue(TestSupport.await(() -> text(plus.getWindow().getDecorView(), R.id.TVCallCost).equals("$0.01/min"), 5000));
        // lastUrl runs URLDecoder, which turns a literal '+' into a space, so this match holds
        // only if the app sends the '+' percent-encoded.
        assertTrue(TestSupport.lastUrl(urls, "GetRateWithPassword").contains("&Destination=+12125550100&"));
    }

    @Test
    public void appUserGetsFreeCallAndChat() throws Exception {
        phone = TestSupport.sipUp(app, "9144700003");
        // Type 2 is ContactsContract's Phone.TYPE_MOBILE; the contact supplies the name "Ann" that
        // the screen shows.
        TestContacts.add(1, "Ann", "9144700002", 2);
        // Listing the number's chat JID as an app user switches the screen to the free-call and
        // chat actions.
        new ChatDBAdapter(app).open().insertAppUser("9144700002@chat.example", "Ann", "");
        CallDetailActivity a = open("9144700002", "");
        assertEquals("Ann", ((TextView) a.findViewById(R.id.IVName)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.CVLogInvite).getVisibility());
        a.findViewById(R.id.IVLogCallStartFree).performClick();
        assertEquals("9144700002 apptoapp", TestSupport.placedCall(app));
        a.findViewById(R.id.IVLogChat).performClick();
        Intent chat = started(a);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the JID under "roaster" and the display name under "userjid".
        assertEquals("9144700002@chat.example", chat.getStringExtra("roaster"));
        assertEquals("Ann", chat.getStringExtra("userjid"));
    }
}
