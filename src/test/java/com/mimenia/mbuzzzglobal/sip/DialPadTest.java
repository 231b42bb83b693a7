/*
 * Robolectric tests of DialPadActivity against a stub rates service. Setup signs up a real
 * account, stores its credentials, restarts SipCallDelegate and waits until the country code list
 * has entries. Tests then press keys by resource name. They check the country label, which gains
 * ": $ rate" once the rate request returns, as well as the contact name and the URLs of the rate
 * requests. One test also drives the country picker through the activity lifecycle and checks that
 * destroying the screen removes its account-status observer.
 */
package com.mimenia.mbuzzzglobal.sip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestContacts;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.dialpad.DialPadActivity;
import com.mimenia.mbuzzzglobal.utils.CountryCodesList;
import com.mimenia.mbuzzzglobal.wizards.CountrylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dial pad: keys, country, rate, contact name, the country picker and the "num" extra. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A real account at the stub server, so rate requests carry a password it accepts.
        String[] user = TestSupport.signUpAtServer("9122000101");
        TestSupport.prefs(app).edit().putString("user", user[0]).putString("pass", user[1]).commit();
        SipCallDelegate.SipCallDelegateRestart(app);
        // Country names come from this list, so typing before it loads would show no country.
        TestSupport.await(() -> CountryCodesList.getInstance().getCountryCount() > 0, 5000);
    }

    private static void press(Activity a, String digits) {
        for (char d : digits.toCharArray()) {
            // Keys are found by id name, e.g. '4' gives "button4". A character without a button
            // yields id 0, and the click then throws.
            int id = a.getResources().getIdentifier("button" + d, "id", a.getPackageName());
            a.findViewById(id).performClick();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void typingShowsCountryRateAndContact() {
        // lastUrl later searches this list for the latest request to a given endpoint.
        List<URI> urls = TestSupport.openedUrls();
        TestContacts.install();
        TestContacts.add("Asha Rao", "4919122001");
        DialPadActivity a = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        // The prefix "49" alone is enough to show Germany.
        press(a, "49");
        assertEquals("Germany", text(a, R.id.TVCountryCurr));
        // The extra 1 is removed again, so the digits build up to "49" + "19122001" =
        // "4919122001".
        press(a, "1");
        a.findViewById(R.id.IVBackSpace).performClick();
        press(a, "19122001");
        assertEquals("4919122001", text(a, R.id.digitsText));
        assertEquals("Asha Rao", text(a, R.id.TVName));
        TestSupport.await(() -> text(a, R.id.TVCountryCurr).contains("$"), 5000);
        // 0.0200 per minute from the rates service
        assertEquals("Germany : $ 0.02", text(a, R.id.TVCountryCurr));
        assertTrue(TestSupport.lastUrl(urls, "GetRateWithPassword").startsWith("https://"));   // the password goes over TLS
        // A long press on backspace clears the digits, and a long press on 0 enters "+".
        a.findViewById(R.id.IVBackSpace).performLongClick();
        a.findViewById(R.id.button0).performLongClick();
        assertEquals("+", text(a, R.id.digitsText));
        TestSupport.prefs(app).edit().putString("pass", "pa+ss").commit();   // the password reaches the server as kept
        press(a, "4930123");
        assertTrue(TestSupport.await(() -> TestSupport.lastUrl(urls, "GetRateWithPassword").endsWith("&Password=pa+ss"), 5000));
    }

    @Test
    public void countryPickerAndNumberExtraFillTheDigits() {
        ActivityController<DialPadActivity> c = Robolectric.buildActivity(DialPadActivity.class,
                new Intent(app, DialPadActivity.class).putExtra("num", " 4930123456 ")).setup();
        DialPadActivity a = c.get();
        assertEquals("4930123456", text(a, R.id.digitsText));
        TestSupport.await(() -> text(a, R.id.TVCountryCurr).contains("$"), 5000);   // its rate is in before the digits go
        // Clears the digits so the picked code is all that remains.
        a.findViewById(R.id.IVBackSpace).performLongClick();
        a.findViewById(R.id.TVCountry).performClick();
        // The country label starts the picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CountrylistActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Follows the platform order: the screen stops while the picker is open, and the result
        // arrives before onResume.
        c.pause().stop().restart();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("code", "+44").putExtra("country", "United Kingdom"));
        c.resume();
        // The picked code replaces the digits, and the label shows only the country name until
        // digits give a rate.
        assertEquals("+44", text(a, R.id.digitsText));
        assertEquals("United Kingdom", text(a, R.id.TVCountryCurr));
        press(a, "7700900123");
        TestSupport.await(() -> text(a, R.id.TVCountryCurr).contains("$"), 5000);
        // The stub's rate for this UK number, shown to two decimals.
        assertEquals("United Kingdom : $ 0.09", text(a, R.id.TVCountryCurr));
        // Takes a count before destroy, since other observers may also be registered on this URI.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(SipProfile.ACCOUNT_STATUS_URI).size();
        c.pause().stop().destroy();   // the registration-state observer goes with the screen
        assertEquals(observers - 1, shadowOf(app.getContentResolver()).getContentObservers(SipProfile.ACCOUNT_STATUS_URI).size());
    }
}
