/*
 * Robolectric tests run sign-up against the test server. One path goes from the splash launch
 * through the get-started, phone-number and OTP screens to the profile and history screens; the
 * other lets an incoming SMS supply the OTP. launch builds the splash screen and returns the next
 * activity it starts, and next polls the application for started activities. openOtp builds the
 * OTP screen and waits until the server has issued an OTP for the number. assertSignedUp checks
 * the stored credentials and the SIP account row, and pdu builds the raw SMS bytes that the
 * broadcast carries.
 */
package com.mimenia.mbuzzzglobal.startup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.ui.GetStartedActivity;
import com.mimenia.mbuzzzglobal.ui.OtpActivity;
import com.mimenia.mbuzzzglobal.ui.OtpPhoneActivity;
import com.mimenia.mbuzzzglobal.ui.ProfileActivity;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.wizards.CountrylistActivity;
import com.mimenia.mbuzzzglobal.wizards.SplashScreen;
import com.mimenia.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static com.mimenia.mbuzzzglobal.TestSupport.await;
import static com.mimenia.mbuzzzglobal.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.server();
        // READ_SMS is granted so that the OTP screen may take the code from an incoming SMS, which
        // otpSmsIsFilledInAndValidated depends on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
    }

    /** Runs the launch, which loads the configuration, up to the screen it opens next. */
    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // The splash screen loads the configuration first, so up to 20000 ms are allowed.
        return next(20000);
    }

    private Intent next(long ms) {
        Intent[] next = new Intent[1];
        // The started intent leaves the lambda through a one-element array, because a lambda
        // cannot assign a local variable.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, ms);
        // On a timeout the test fails here, rather than later with a NullPointerException.
        assertNotNull(next[0]);
        return next[0];
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Opens OtpActivity from its intent and waits until the stand-in has issued the OTP. */
    private OtpActivity openOtp(Intent intent, String phone) {
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
        // lastOtp stays null until the screen's OTP request reaches the server.
        assertTrue(await(() -> StubServer.lastOtp(phone) != null, 10000));
        TestSupport.run(500);
        return otp;
    }

    private void assertSignedUp(String phone) {
        // The user is the phone number with an OTT prefix; the password is only checked to be
        // non-empty.
        assertEquals("OTT" + phone, prefs(app).getString("user", ""));
        assertTrue(prefs(app).getString("pass", "").length() > 0);
        try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The account row is built from that user and host sip.example on port 5060, with the
            // BASIC wizard.
            assertEquals("<sip:OTT" + phone + "@sip.example:5060>", c.getString(c.getColumnIndexOrThrow("acc_id")));
            assertEquals("sip:sip.example:5060", c.getString(c.getColumnIndexOrThrow("reg_uri")));
            assertEquals("BASIC", c.getString(c.getColumnIndexOrThrow("wizard")));
        }
    }

    @Test
    public void signUpFromGetStartedToHistory() {
        String phone = "9111000001";
        Intent next = launch();
        assertStarts(GetStartedActivity.class, next);
        Activity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next).setup().get();
        getStarted.findViewById(R.id.BTNGetStarted).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertStarts(OtpPhoneActivity.class, next);

        Activity phoneScreen = Robolectric.buildActivity(OtpPhoneActivity.class, next).setup().get();
        phoneScreen.findViewById(R.id.TVSelectCountry).performClick();
        // The picker is started for a result, and its intent is used again to deliver the result
        // back.
        Intent pick = shadowOf(phoneScreen).getNextStartedActivityForResult().intent;
        assertStarts(CountrylistActivity.class, pick);
        // Cleared so that the next getNextStartedActivity returns the OTP screen rather than the
        // picker.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(phoneScreen).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("code", "+91").putExtra("country", "India").putExtra("countryid", "99"));
        ((TextView) phoneScreen.findViewById(R.id.ETPhoneNumber)).setText("11 000 001");
        phoneScreen.findViewById(R.id.BTNSendOtp).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertStarts(OtpActivity.class, next);
        assertEquals(phone, prefs(app).getString("phoneNo", ""));

        OtpActivity otpScreen = openOtp(next, phone);
        String otp = StubServer.lastOtp(phone);
        TextView entry = otpScreen.findViewById(R.id.ETEnterOTP);
        // Picking between two values guarantees the entry differs from the issued OTP, so the code
        // is always wrong.
        entry.setText("0000".equals(otp) ? "1111" : "0000");
        otpScreen.findViewById(R.id.btnAccess).performClick();
        assertTrue(await(() -> "Wrong OTP entered.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // the push record and the web registration go over HTTPS: plain HTTP to their hosts leads nowhere
        System.setProperty("http.proxyHost", System.getProperty("stub.ip"));
        System.setProperty("http.proxyPort", "9");
        // Hosts listed in nonProxyHosts skip the proxy, so service.example requests still reach
        // the test server.
        System.setProperty("http.nonProxyHosts", "service.example");
        try {
            entry.setText(otp);
            otpScreen.findViewById(R.id.btnAccess).performClick();
            next = next(10000);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.nonProxyHosts");
        }
        assertStarts(ProfileActivity.class, next);
        assertSignedUp(phone);
        // The push registration reached the server with the OTT subscriber id.
        assertTrue(StubServer.pushes().stream().anyMatch(p -> ("OTT" + phone).equals(p.get("subscriberId"))));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.checkyourconnection)));

        Activity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        profile.findViewById(R.id.BTNProfileContinue).performClick();
        assertStarts(RecentHistoryActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otpSmsIsFilledInAndValidated() {
        String phone = "9111000002";
        launch();
        // Stores phoneNo as the phone screen would, because this test skips that screen.
        prefs(app).edit().putString("phoneNo", phone).commit();
        // Builds the OTP screen's intent by hand; the OTP_link template from the loaded
        // configuration has its $PHNO$ and $OPCODE$ markers replaced.
        Intent intent = new Intent(app, OtpActivity.class)
                .putExtra("OTP_REQUEST_API", prefs(app).getString("OTP_link", "")
                        .replace("$PHNO$", phone).replace("$OPCODE$", "030517"))
                .putExtra("mobilenumber", "11000002").putExtra("countrycode", "91")
                .putExtra("countryid", "99").putExtra("wizard", "BASIC").putExtra("id", -1L);
        OtpActivity otpScreen = openOtp(intent, phone);
        String otp = StubServer.lastOtp(phone);

        // The SMS_RECEIVED broadcast carries one PDU under "pdus" with format "3gpp", the shape
        // that Android's SmsMessage.createFromPdu reads.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu("Your OTP " + otp + ". Do not share it.")})
                .putExtra("format", "3gpp"));
        // No button is tapped: the received SMS alone leads to the profile screen.
        assertStarts(ProfileActivity.class, next(10000));
        assertEquals(otp, ((TextView) otpScreen.findViewById(R.id.ETEnterOTP)).getText().toString());
        assertSignedUp(phone);
    }

    /** A GSM SMS-DELIVER PDU from +9111000009 with a UCS-2 body. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-16BE takes two bytes per character here, so a 30-character body becomes 60 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        int[] head = {0x00, 0x04, 10, 0x91, 0x19, 0x11, 0x00, 0x00, 0x90, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, text.length};
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the length entry at the
        // end of head is correct only for bodies under 256 bytes, that is, under 128 characters.
        for (int b : head) out.write(b);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
