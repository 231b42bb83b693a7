/*
 * Robolectric tests that drive the wallet screens against the local StubServer. Each test gets an
 * account from TestSupport.signUpAtServer for its own phone number and stores it in the app's
 * preferences. It then builds WalletActivity, AddMoneyActivity, PayPalWebView or
 * RechargeByPinActivity and clicks through it. Billing answers are set per test with
 * StubServer.setPaymentGate and reset to unpaid after each test. Asynchronous results are polled
 * with TestSupport.await for up to 10 seconds, while toasts and dialogs are read from
 * Robolectric's shadows.
 */
package com.mimenia.mbuzzzglobal.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.ui.recharge.PayPalWebView;
import com.mimenia.mbuzzzglobal.ui.recharge.RechargeByPinActivity;
import com.mimenia.mbuzzzglobal.ui.wallet.AddMoneyActivity;
import com.mimenia.mbuzzzglobal.ui.wallet.WalletActivity;
import com.mimenia.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /** Stores what the sign-up screens and the configuration load store for this phone number. */
    static void signIn(String phone) throws Exception {
        // The returned pair is read as user (index 0) and password (index 1) when written to the
        // preferences below.
        String[] account = TestSupport.signUpAtServer(phone);
        // R_link is copied from the same dialer-config.json the server answers with. The path is
        // relative, so the test must run from a directory that contains stubs/server.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/dialer-config.json")), "UTF-8"));
        // commit() writes synchronously, so activities built right after signIn already see these
        // values.
        TestSupport.prefs(RuntimeEnvironment.getApplication()).edit().putString("phoneNo", phone)
                .putString("user", account[0]).putString("pass", account[1])
                .putString("R_link", config.getJSONObject("data").getString("R_link")).commit();
    }

    @Before
    public void server() {
        TestSupport.server();
    }

    @After
    public void unpaid() {
        // The server instance is kept JVM-wide, so a paying gate left set by one test would make
        // payments succeed in the next. Null restores the default that never pays.
        StubServer.setPaymentGate(null);
    }

    private static boolean shows(Activity activity, int id, String text) {
        // Passes only on an exact text match within 10000 ms. The cast throws if the id is not a
        // TextView.
        return TestSupport.await(() -> text.equals(((TextView) activity.findViewById(id)).getText().toString()), 10000);
    }

    private static boolean toast(String text) {
        // Only the latest toast is compared, so a matching toast followed by another one does not
        // count.
        return TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static WalletActivity wallet(String phone) throws Exception {
        signIn(phone);
        return Robolectric.buildActivity(WalletActivity.class).setup().get();
    }

    private static AddMoneyActivity addMoney(String phone) throws Exception {
        // The click only records the intent; Robolectric does not launch it. So the intent is
        // taken from the application shadow and the activity is built from it by hand.
        wallet(phone).findViewById(R.id.WAAddMoney).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(AddMoneyActivity.class, next).setup().get();
    }

    @Test
    public void walletShowsBalanceAndHistory() throws Exception {
        // This gate pays 20 for any PIN, so the recharge below credits 20.00 to this subscriber.
        StubServer.setPaymentGate((subscriber, what, pin) -> 20);
        signIn("9155000011");
        // The recharge goes straight to the server rather than through the app. It is already in
        // the wallet and history when WalletActivity first loads them.
        TestSupport.get("http://recharge-service.example/recharge/RechargeByPin?Subscriber=9155000011&Pin=1");
        WalletActivity activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The paid 20 shows with two decimals and a trailing dollar sign.
        assertTrue(shows(activity, R.id.AMBalance, "20.00 $"));

        ((TabLayout) activity.findViewById(R.id.tabLayoutWallet)).getTabAt(1).select();
        ListView history = activity.findViewById(R.id.LVHistoryList);
        // The adapter appears only once the history answer has arrived. The pause after it gives
        // the list time to create rows, so getChildAt(0) below is not null.
        assertTrue(TestSupport.await(() -> history.getAdapter() != null, 10000));
        TestSupport.run(100);
        // A single entry, the Recharge by PIN credit, whose Credit of 20.00 is shown with a
        // leading plus sign.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("+20.00", ((TextView) history.getChildAt(0).findViewById(R.id.TVTranscationAmount)).getText().toString());
        assertEquals("Recharge by PIN", ((TextView) history.getChildAt(0).findViewById(R.id.TVTranscationTitle)).getText().toString());

        // The tabs' views made again, as a pager does: each row still shows once.
        int vendors = ((ListView) activity.findViewById(R.id.LVRechargeList)).getAdapter().getCount();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The list is copied before the loops so they do not iterate the manager's own list while
        // transactions change it.
        List<Fragment> tabs = new ArrayList<>(fm.getFragments());
        // Detaching and then attaching each fragment destroys and rebuilds its views. The counts
        // after it must match the first load, not grow.
        for (Fragment f : tabs) fm.beginTransaction().detach(f).commitNow();
        for (Fragment f : tabs) fm.beginTransaction().attach(f).commitNow();
        assertEquals(vendors, ((ListView) activity.findViewById(R.id.LVRechargeList)).getAdapter().getCount());
        ListView again = activity.findViewById(R.id.LVHistoryList);
        assertTrue(TestSupport.await(() -> again.getAdapter() != null, 10000));
        assertEquals(1, again.getAdapter().getCount());
    }

    @Test
    public void historyOfANewWalletSaysNoTransactions() throws Exception {
        WalletActivity activity = wallet("9155000015");
        ((TabLayout) activity.findViewById(R.id.tabLayoutWallet)).getTabAt(1).select();
        // A new subscriber has no history, so the server answers failure with an empty list and
        // the screen shows this label.
        assertTrue(shows(activity, R.id.TVHistoryLabel, "No Transactions found"));

        // Leaving the wallet before its history comes back (the network held up till then).
        CountDownLatch slow = new CountDownLatch(1);
        // This task blocks AsyncTask's serial executor. Any AsyncTask the wallet starts queues
        // behind it and cannot finish before the activity is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The activity is destroyed while its request is still queued. countDown then releases the
        // queue and run(1000) lets the late result arrive; the test passes if nothing throws.
        Robolectric.buildActivity(WalletActivity.class).setup().destroy();
        slow.countDown();
        TestSupport.run(1000);
    }

    @Test
    public void couponAddsMoneyOnlyWhenPaid() throws Exception {
        AddMoneyActivity activity = addMoney("9155000012");
        // The coupon option is chosen first. Recharge with an empty field must be refused locally
        // with a toast, before any request.
        activity.findViewById(R.id.TVCouponTitle).performClick();
        activity.findViewById(R.id.BTRecharge).performClick();
        assertEquals("Please Enter Pin", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.ETCouponRecharge)).setText("4321");
        activity.findViewById(R.id.BTRecharge).performClick();
        // With the unpaid gate the server answers failure, and its message is shown as the toast.
        assertTrue(toast("PIN 4321 was not accepted: unpaid"));
        assertTrue(shows(activity, R.id.AMBalance, "0.00 $"));

        // The PIN 4321 is still in the field, so the same request is sent again, now paid.
        StubServer.setPaymentGate((subscriber, what, pin) -> 20);
        activity.findViewById(R.id.BTRecharge).performClick();
        assertTrue(toast("20.00 $ added to your wallet"));
        assertTrue(shows(activity, R.id.AMBalance, "20.00 $"));
    }

    /** Plays the browser: opens the payment page, follows its pay link, and shows the client where it leads. */
    private static PayPalWebView payPal(Intent started) throws Exception {
        PayPalWebView page = Robolectric.buildActivity(PayPalWebView.class, started).setup().get();
        // The WebView is taken as the first child of the content frame, so the screen must set it
        // directly as its content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String link = started.getStringExtra("link");
        String html;
        // The \A delimiter makes next() return the whole response body at once.
        try (Scanner s = new Scanner(new URL(link).openStream(), "UTF-8").useDelimiter("\\A")) {
            html = s.next();
        }
        // The greedy leading .* makes the regex keep the last href in the page. The &amp; escapes
        // are then undone to get a usable relative URL, such as
        // /OnlineRecharge/Pay?Subscriber=...&Amount=20.00.
        String pay = html.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(link), pay).openConnection();
        // Redirects are not followed, so the 302's Location header can be read and handed to the
        // WebView client instead of being fetched.
        c.setInstanceFollowRedirects(false);
        // Location is relative, for example /OnlineRecharge/Result?status=success&Amount=20.00. It
        // is resolved against the page link to give the absolute URL the client inspects.
        String result = new URL(new URL(link), c.getHeaderField("Location")).toString();
        // The result URL is passed straight to the client's shouldOverrideUrlLoading rather than
        // loaded in the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);
        return page;
    }

    @Test
    public void payPalAddsMoneyOnlyWhenThePageReportsPayment() throws Exception {
        AddMoneyActivity activity = addMoney("9155000013");
        activity.findViewById(R.id.TVPayPal).performClick();
        activity.findViewById(R.id.AMProceed).performClick();
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.AMAmount)).setText("1");
        activity.findViewById(R.id.AMProceed).performClick();
        // An amount of 1 fails the minimum check, and "." is treated like an empty field.
        assertEquals("Please enter more than 1$", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.AMAmount)).setText(".");
        activity.findViewById(R.id.AMProceed).performClick();
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());

        // BTNTopup2 selects an amount of 20, as the expected link's Amount=20 shows.
        activity.findViewById(R.id.BTNTopup2).performClick();
        activity.findViewById(R.id.AMProceed).performClick();
        // The activity is started only after an asynchronous step, so peek waits for it without
        // consuming it before getNextStartedActivity takes it.
        assertTrue(TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://wallet-service.example/OnlineRecharge/AddFund?Subscriber=9155000013&Amount=20&GateWayName=paypal",
                started.getStringExtra("link"));
        PayPalWebView page = payPal(started);
        // With the unpaid gate the redirect carries status=failure, and the page ends with
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());

        // This gate pays whatever is asked. The server passes the amount as "20.00", which parses
        // back to 20.
        StubServer.setPaymentGate((subscriber, what, amount) -> Double.parseDouble(amount));
        page = payPal(started);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Robolectric does not pass results between activities, so the page's result code and
        // intent are delivered to AddMoneyActivity by hand. The balance assertion then shows the
        // wallet reloaded.
        shadowOf(activity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(shows(activity, R.id.AMBalance, "20.00 $"));
    }

    @Test
    public void rechargeByPinFromTheRechargeTab() throws Exception {
        WalletActivity activity = wallet("9155000014");
        ListView vendors = activity.findViewById(R.id.LVRechargeList);
        // The pause gives the vendor list time to create rows, so getChildAt(1) is not null.
        // Position 1 must open RechargeByPinActivity.
        TestSupport.run(100);
        vendors.performItemClick(vendors.getChildAt(1), 1, 1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RechargeByPinActivity.class.getName(), next.getComponent().getClassName());

        RechargeByPinActivity pin = Robolectric.buildActivity(RechargeByPinActivity.class, next).setup().get();
        EditText field = pin.findViewById(R.id.ETRechargePin);
        // The recharge button is found by position, as the second child of the PIN field's parent,
        // so reordering that layout breaks this lookup.
        View recharge = ((ViewGroup) field.getParent()).getChildAt(1);
        recharge.performClick();
        assertEquals("Please Enter Pin", ShadowToast.getTextOfLatestToast());
        StubServer.setPaymentGate((subscriber, what, code) -> 20);
        field.setText("5555");
        recharge.performClick();
        assertTrue(TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("20.00 $ added to your wallet", shadowOf(dialog).getMessage().toString());
        // A successful recharge clears the PIN field.
        assertEquals("", field.getText().toString());

        // Leaving by the up button before the answer comes: no dialog on the closed screen.
        field.setText("5556");
        recharge.performClick();
        // The screen is left before the answer arrives. After run(1000) the latest dialog must
        // still be the first one.
        pin.onSupportNavigateUp();
        TestSupport.run(1000);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
