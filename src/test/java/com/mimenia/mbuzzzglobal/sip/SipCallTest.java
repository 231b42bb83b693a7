/*
 * Robolectric tests drive the SIP call flow from end to end: the account registering on the dial
 * pad, a dial-pad call reaching the in-call screen, the free-call choice offered for a known app
 * user, in-call actions reaching the pjsua engine and the call log, and the in-call card before it
 * has a session. setUp grants the permissions the screens need, stores the local CDR flag and
 * restarts SipCallDelegate, so each test begins with its own delegate. tearDown shuts down any
 * Phone that a test brought up through TestSupport.sipUp. The dial helper is the shared path: it
 * brings the account up, taps the digits and the call button, waits, and hands back whatever
 * activity was started next.
 */
package com.mimenia.mbuzzzglobal.sip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.api.SipCallSession;
import com.mimenia.mbuzzzglobal.api.SipConfigManager;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.dialpad.DialPadActivity;
import com.mimenia.mbuzzzglobal.ui.incall.IOnCallActionTrigger;
import com.mimenia.mbuzzzglobal.ui.incall.InCallActivity;
import com.mimenia.mbuzzzglobal.ui.incall.InCallCard;
import com.mimenia.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration, placing a call from the dial pad, and the in-call screen's actions. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    private Application app;
    /**
     * JUnit makes a new instance for each test, so this starts as null. Only tests that bring the
     * account up set it, and tearDown shuts it down only when it is non-null.
     */
    private Phone phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // commit writes synchronously, so the flag is stored before the delegate restart on the
        // next line runs.
        TestSupport.prefs(app).edit().putBoolean("LocalCdrDB", true).commit();
        // Restarting for each test keeps one test's bound service and observers from carrying into
        // the next; accountRegistersAndDialPadGoesOnline checks that a restart releases exactly
        // one binding.
        SipCallDelegate.SipCallDelegateRestart(app);
    }

    @After
    public void tearDown() {
        if (phone != null) phone.shutdown();
    }

    private static String text(Activity a, int id) {
        // The cast is unchecked: the id must name a TextView in a's layout, or the test ends with
        // a ClassCastException or a NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(View root, String digits) {
        // Each digit's button is found by the resource name "button" plus the character, so "49"
        // clicks button4 and then button9. A character with no such id makes findViewById return
        // null and the click throw.
        for (char d : digits.toCharArray()) {
            root.findViewById(root.getResources().getIdentifier("button" + d, "id", "com.mimenia.mbuzzzglobal"))
                    .performClick();
        }
    }

    /** Dials from the dial pad once the delegate is bound; returns the in-call screen's intent. */
    private Intent dial(String number) throws Exception {
        // Kept in the field so that tearDown can shut it down.
        phone = TestSupport.sipUp(app, "9122000201");
        DialPadActivity a = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        press(a.findViewById(R.id.LLDialPad), number);
        a.findViewById(R.id.buttoncall).performClick();
        TestSupport.run(300);
        // Null when the dial pad opens a dialog instead of starting a screen, which
        // appUserIsOfferedTheFreeCall relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String callType(Intent inCall) {
        // Reads the X-calltype SIP header of the call whose id the in-call intent carries; -1 is
        // used when the extra is missing.
        return pjsua.call_get_info(inCall.getIntExtra(SipManager.EXTRA_CALL_ID, -1)).headers.get("X-calltype");
    }

    @Test
    public void accountRegistersAndDialPadGoesOnline() throws Exception {
        DialPadActivity a = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        assertEquals("Registering..", text(a, R.id.TVRegistrationStatus));
        phone = TestSupport.sipUp(app, "9122000201");
        // Registration happens asynchronously, so the label is polled for up to 3000 ms.
        assertTrue(TestSupport.await(() -> "Online".equals(text(a, R.id.TVRegistrationStatus)), 3000));
        // The counts are taken from this test's own state, so the checks below compare before and
        // after the restart rather than against fixed numbers.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(SipProfile.ACCOUNT_STATUS_URI).size();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        SipCallDelegate.SipCallDelegateRestart(app);   // the old delegate lets go of its observer and binding
        // An unchanged observer count means one observer went away for each one that was added.
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(SipProfile.ACCOUNT_STATUS_URI).size());
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void dialPadPlacesPstnCallAndInCallScreenShowsIt() throws Exception {
        // No app user is stored in this test, so the number goes out as a PSTN call.
        Intent inCall = dial("4930123456");
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("pstn", callType(inCall));
        InCallActivity c = Robolectric.buildActivity(InCallActivity.class, inCall).setup().get();
        View timer = c.findViewById(R.id.elapsedTime);
        assertEquals("4930123456", text(c, R.id.MTVCallerName));
        // The timer turns visible asynchronously, so its visibility is polled for up to 3000 ms.
        assertTrue(TestSupport.await(() -> timer.getVisibility() == View.VISIBLE, 3000));
        assertEquals(View.VISIBLE, c.findViewById(R.id.endcenterButton).getVisibility());
        // Only moments after the timer appears, it reads between 00:00 and 00:09.
        assertTrue(text(c, R.id.elapsedTime).matches("00:0[0-9]"));
    }

    @Test
    public void appUserIsOfferedTheFreeCall() throws Exception {
        ChatDBAdapter db = new ChatDBAdapter(app);
        db.open();
        // With the number stored as an app user, the call button shows a choice instead of
        // starting a screen.
        db.insertAppUser("9122000202@chat.example", "9122000202", "");
        Intent none = dial("9122000202");
        assertEquals(null, none);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the free call; the in-call intent started after it carries X-calltype
        // apptoapp.
        shadowOf(choice).clickOnItem(0);
        TestSupport.run(300);
        assertEquals("apptoapp", callType(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void inCallActionsReachTheEngineAndTheCallIsLogged() throws Exception {
        Intent inCall = dial("4930123457");
        InCallActivity c = Robolectric.buildActivity(InCallActivity.class, inCall).setup().get();
        TestSupport.await(() -> c.findViewById(R.id.elapsedTime).getVisibility() == View.VISIBLE, 3000);
        // Mute and speaker are checked on the system AudioManager, not on the buttons' own state.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        c.findViewById(R.id.buttonMute).performClick();
        c.findViewById(R.id.buttonSpeaker).performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        c.findViewById(R.id.buttonKeypad).performClick();
        View keys = c.findViewById(R.id.inCallDialpad);
        assertEquals(View.VISIBLE, keys.getVisibility());
        press(keys, "5");
        int callId = inCall.getIntExtra(SipManager.EXTRA_CALL_ID, -1);
        // The digit is read back from the engine's call info, which shows that the key press
        // reached pjsua as DTMF.
        assertEquals("5", pjsua.call_get_info(callId).dtmf.toString());
        // Waiting 1200 ms before hanging up makes the logged duration at least one second, which
        // the 00:0[1-9] check below needs.
        TestSupport.run(1200);
        c.findViewById(R.id.endcenterButton).performClick();
        assertTrue(TestSupport.await(c::isFinishing, 2000));
        assertEquals(0, pjsua.call_get_count());

        // The grouped call log is read straight from the CDR database; its last entry must be the
        // call just ended.
        List<CalllogModel> log = new CdrDataBaseAdapter(app).getCalllogListWithGrouping();
        CalllogModel last = log.get(log.size() - 1);
        assertEquals("4930123457", last.getNumber());
        // The duration is passed as the assertion message so that a failure shows it; the pattern
        // allows one to nine seconds.
        assertTrue(last.getDuration(), last.getDuration().matches("00:0[1-9]"));
        RecentHistoryActivity h = Robolectric.buildActivity(RecentHistoryActivity.class).setup().get();
        RecyclerView list = h.findViewById(R.id.RVRecentHistoryList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list is measured and laid out by hand at 480 by 1600, so findViewByPosition has
        // attached rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        View row = list.getLayoutManager().findViewByPosition(0);   // not a contact: named by its number alone
        assertEquals("4930123457", ((TextView) row.findViewById(R.id.TVCallerName)).getText().toString());
        row.findViewById(R.id.IVCallInfo).performClick();
        Intent detail = null;
        // Drains every activity the history screen started and keeps the last one, which is the
        // one the info tap opened.
        for (Intent i; (i = shadowOf(h).getNextStartedActivity()) != null; ) detail = i;
        assertEquals("4930123457", detail.getStringExtra("number"));

        // The previous call left mute and speaker on, so a fresh call placed through the delegate
        // shows whether both start off again.
        SipCallDelegate.getInstance(app).placeCall("4930123458", false);   // the next call starts as its card shows: all off
        TestSupport.run(300);
        InCallActivity next = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> next.findViewById(R.id.elapsedTime).getVisibility() == View.VISIBLE, 3000);
        assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());
        next.findViewById(R.id.buttonSpeaker).performClick();
        next.findViewById(R.id.buttonMute).performClick();
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
    }

    @Test
    public void cardTakesTapsBeforeItsSessionAndShowsVideo() {
        SipConfigManager.setPreferenceBooleanValue(app, "use_video", true);
        // Built without an intent, so the screen has no call session yet.
        InCallActivity c = Robolectric.buildActivity(InCallActivity.class).setup().get();
        // Tapping end and accept with no session must not throw.
        c.findViewById(R.id.endcenterButton).performClick();
        c.findViewById(R.id.acceptButton).performClick();
        InCallCard card = c.findViewById(R.id.inCallCard);
        boolean[] video = {false};
        card.setOnTriggerListener(new IOnCallActionTrigger() {
            public void onTrigger(int whichAction, SipCallSession call) {
            }

            public void onDisplayVideo(boolean show) {
                video[0] = show;
            }
        });
        // The anonymous subclass makes mediaHasVideo return true, so the card takes its video path
        // without real media.
        SipCallSession call = new SipCallSession(1, -1, "sip:4930123459@sip.example", false) {
            public boolean mediaHasVideo() {
                return true;
            }
        };
        call.setCallState(SipCallSession.InvState.CALLING, 0);
        card.setCallState(call);
        // For a CALLING call with video media, the card reported video shown to its listener.
        assertTrue(video[0]);
    }
}
