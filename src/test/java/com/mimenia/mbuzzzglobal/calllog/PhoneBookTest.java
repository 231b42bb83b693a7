/*
 * Robolectric tests of the phone-book screen. Contacts are seeded through TestContacts, and app
 * users through the chat database. The activity is then built, and the tests wait on its
 * RecyclerView adapter before driving search and the contact sheet's call, chat and invite
 * buttons. Each step checks which call or intent it produces. The SIP phone brought up in the
 * first test is kept in a field so that tearDown can shut it down after each test, even when an
 * assertion has failed.
 */
package com.mimenia.mbuzzzglobal.calllog;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestContacts;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.ui.chat.ChatActivity;
import com.mimenia.mbuzzzglobal.ui.contacts.PhoneBookActivity;
import com.mimenia.start.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.mimenia.mbuzzzglobal.calllog.HistSupport.row;
import static com.mimenia.mbuzzzglobal.calllog.HistSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    /**
     * Stays null unless a test brings SIP up, which is why tearDown checks it before shutting it
     * down.
     */
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.shutdown();
    }

    /**
     * Reads the current text of a view in the activity; the cast throws if the id names a view
     * that is not a TextView.
     */
    private static String text(PhoneBookActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneBookSearchesAndSheetCallsChatsAndInvitesEachNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HistSupport.setUp(app);
        phone = TestSupport.sipUp(app, "9144800100");
        // Alice's three numbers share contact id 1 and Bob has id 2, so four entries are expected
        // to make the two rows awaited below.
        TestContacts.add(1, "Alice Doe", "9144800001", 2);
        TestContacts.add(1, "Alice Doe", "12125550101", 3);
        TestContacts.add(1, "Alice Doe", "447700900123", 1);
        TestContacts.add(2, "Bob Roe", "9144800009", 2);
        // Marks only Alice's third number as an app user; the sheet lists that number first and
        // offers the free call and chat for it.
        new ChatDBAdapter(app).open().insertAppUser("447700900123@chat.example", "Alice", "");
        PhoneBookActivity a = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.listView);
        // The adapter may not be set or filled when setup returns, so the count is awaited rather
        // than read once.
        assertTrue(TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));

        // The SearchView is the action view of the toolbar's search menu item, not a view found in
        // the layout itself.
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbarcontact)).getMenu().findItem(R.id.search).getActionView();
        // With submit false the list must filter on the query text alone, and the lower-case "bob"
        // still matches "Bob Roe".
        search.setQuery("bob", false);
        assertTrue(TestSupport.await(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertEquals("Bob Roe", ((TextView) row(list, 0).findViewById(R.id.tvname)).getText().toString());
        // Clearing the query must bring both rows back.
        search.setQuery("", false);
        assertTrue(TestSupport.await(() -> list.getAdapter().getItemCount() == 2, 5000));

        row(list, 0).findViewById(R.id.tvname).performClick();   // Alice: the chat number first, then the others
        // The sheet's views are found through the activity itself, so the click shows the sheet
        // inside the same screen.
        assertEquals("Alice Doe", text(a, R.id.textViewName));
        // Each card shows its number and its label on two lines.
        assertEquals("447700900123\n(Home)", text(a, R.id.TVCallMainReg));
        assertEquals("12125550101\n(Work)", text(a, R.id.TVCallMainReg3));
        // The rates appear later than the numbers, so both must match within the same poll.
        assertTrue(TestSupport.await(() -> text(a, R.id.TVCallCostReg).equals("$0.09/min")
                && text(a, R.id.TVCallCostReg3).equals("$0.01/min"), 5000));

        a.findViewById(R.id.IVCallFree).performClick();
        // The app-user number goes out as an app-to-app call.
        assertEquals("447700900123 apptoapp", TestSupport.placedCall(app));
        TestSupport.run(2100);   // past the double-tap guard
        a.findViewById(R.id.IVCallStartReg3).performClick();   // the third card's own number
        // The same contact's number without an app account goes out as a paid call.
        assertEquals("12125550101 pstn", TestSupport.placedCall(app));
        a.findViewById(R.id.IVChat).performClick();
        Intent chat = started(a);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("447700900123@chat.example", chat.getStringExtra("roaster"));

        // Only the app-user card offers chat; the third card's button is GONE, not merely
        // invisible.
        assertEquals(View.GONE, a.findViewById(R.id.IVChat3).getVisibility());
        a.findViewById(R.id.BTNInvite3).performClick();
        // The invite carries the bare number in the "address" extra.
        assertEquals("12125550101", started(a).getStringExtra("address"));
    }

    @Test
    public void namesWithoutLeadingLetterAreListed() {
        HistSupport.setUp(RuntimeEnvironment.getApplication());
        // An empty name and a name starting with a space must both still produce rows; the blank
        // one sorts first, leaving Carl in row 1.
        TestContacts.add(1, "", "9144800011", 2);
        TestContacts.add(2, " Carl Poe", "9144800012", 2);
        PhoneBookActivity a = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.listView);
        assertTrue(TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
        assertEquals(" Carl Poe", ((TextView) row(list, 1).findViewById(R.id.tvname)).getText().toString());
    }
}
