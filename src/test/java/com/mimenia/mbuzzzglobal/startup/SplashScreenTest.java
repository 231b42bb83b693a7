/*
 * Robolectric tests check what the launch screen does with the configuration the test server
 * returns. They cover where a new or a signed-in device goes next, how a stored SIP account
 * follows a changed server address, when an update is offered, and what a failed configuration
 * does. launch starts the activity the launcher intent names and polls up to 20000 ms for the
 * activity it starts next. Tests change the server's answer through StubServer.setConfig and the
 * device's state through shared preferences, and tearDown sets the three overridden config keys
 * back to null.
 */
package com.mimenia.mbuzzzglobal.startup;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.GetStartedActivity;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.util.AppUpdateActivity;
import com.mimenia.mbuzzzglobal.wizards.SplashScreen;
import com.mimenia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.mimenia.mbuzzzglobal.TestSupport.await;
import static com.mimenia.mbuzzzglobal.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        com.mimenia.mbuzzzglobal.TestSupport.server();
    }

    @After
    public void tearDown() {
        for (String key : new String[]{"opCode", "Update_available", "Dialer_version"}) StubServer.setConfig(key, null);
    }

    /** Launches the app from its launcher intent and returns the next activity the splash starts. */
    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher activity is not the splash screen.
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        // Null if nothing was started within the wait; newerVersionOffersTheUpdate uses the result
        // without checking.
        return next[0];
    }

    @Test
    public void configurationIsStoredAndNewDeviceGoesToGetStarted() {
        // Blanking these statics shows that the launch itself fills them in from the
        // configuration.
        SipManager.SIP_IP_ADDRESS = "";
        SipManager.CDR_LINK = "";
        Intent next = launch();
        assertNotNull(next);
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences p = prefs(app);
        assertTrue(p.getBoolean("configload", false));
        assertEquals("sip.example", p.getString("sipIpAddress", ""));
        assertTrue(p.getString("Cdr", "").startsWith("http://service.example/dialer/GetCdr"));
        // The OTP link keeps its $PHNO$ marker, which SignUpTest replaces with the phone number.
        assertTrue(p.getString("OTP_link", "").contains("$PHNO$"));
        assertEquals("1", p.getString("Revision", ""));
        assertEquals("sip.example", SipManager.SIP_IP_ADDRESS);
        assertEquals(p.getString("Cdr", ""), SipManager.CDR_LINK);
        assertTrue(SipManager.LOCALCDRDB);
    }

    @Test
    public void signedInDeviceStartsServicesAndGoesToHistory() {
        // A stored user and password mark the device as signed in.
        prefs(app).edit().putString("user", "OTT9111000100").putString("pass", "pw").commit();
        Intent next = launch();
        assertNotNull(next);
        assertEquals(RecentHistoryActivity.class.getName(), next.getComponent().getClassName());
        boolean poll = false;
        // Drains every started service; poll becomes true if any of them was WakeUpServices with
        // the poll action.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents without a component are skipped rather than dereferenced.
            poll |= s.getComponent() != null && WakeUpServices.class.getName().equals(s.getComponent().getClassName())
                    && "com.mimenia.mbuzzzglobal.service.action.poll".equals(s.getAction());
        }
        assertTrue(poll);
    }

    @Test
    public void accountRowFollowsChangedServerOnlyOnColdStart() {
        String user = "OTT9111000101";
        // The preferences and the account row point at old.example, while the configuration names
        // sip.example.
        prefs(app).edit().putString("user", user).putString("pass", "pw").putString("IpAddress", "")
                .putString("sipIpAddress", "old.example").putString("Port", "5060").putString("SipPort", "5060").commit();
        SipProfile account = new SipProfile();
        account.acc_id = "<sip:" + user + "@old.example:5060>";
        account.reg_uri = "sip:old.example:5060";
        app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        SipManager.USERNAME = ""; // a cold start: nothing has loaded the user yet

        launch();
        try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The host in both acc_id and reg_uri is changed to the new server, while the user and
            // port stay the same.
            assertEquals("<sip:" + user + "@sip.example:5060>", c.getString(c.getColumnIndexOrThrow("acc_id")));
            assertEquals("sip:sip.example:5060", c.getString(c.getColumnIndexOrThrow("reg_uri")));
        }

        // the next launch brings the same addresses, so the accounts are left alone
        boolean[] changed = new boolean[1];
        // Registered only after the first launch, so it sees just what the second launch changes
        // under ACCOUNT_URI.
        app.getContentResolver().registerContentObserver(SipProfile.ACCOUNT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        launch();
        // No notification means the second launch wrote nothing to the accounts.
        assertTrue(!changed[0]);
    }

    @Test
    public void newerVersionOffersTheUpdate() {
        StubServer.setConfig("Update_available", "True");
        StubServer.setConfig("Dialer_version", "1.0.1");
        Intent next = launch();
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        Activity update = Robolectric.buildActivity(AppUpdateActivity.class, next).setup().get();
        assertTrue(((TextView) update.findViewById(R.id.TVUpdateVersion)).getText().toString().contains("1.0.1"));
        update.findViewById(R.id.BTNUpdate).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens a VIEW intent whose link ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=com.mimenia.mbuzzzglobal"));
    }

    @Test
    public void failedConfigurationTellsUserAndCloses() {
        StubServer.setConfig("opCode", "999999");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        assertTrue(await(splash::isFinishing, 20000));
        // A failed load shows the try-after-some-time toast and closes the splash screen.
        assertEquals(app.getString(R.string.tryaftersometime), ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs(app).getBoolean("configload", false));
    }
}
