/*
 * Robolectric tests cover the plan and top-up purchase screen against the test server. They check
 * that the screen closes when plans are refused, that a purchase stops at validation and at an
 * empty wallet, and that a funded wallet buys a plan, turns on auto-renewal and tops up twice.
 * open signs in through WalletTest.signIn, builds the screen and waits for four rows. row scrolls
 * a position into view before reading its holder, and agreeTerms ticks the terms box and accepts
 * the dialog it opens. unpaid clears the payment gate that one test installs.
 */
package com.mimenia.mbuzzzglobal.wallet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.TestSupport;
import com.mimenia.mbuzzzglobal.ui.recharge.PlanOffersActivity;
import com.mimenia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /**
     * Set by open or by a test and read by the helpers, so the helpers work only once a screen has
     * been built.
     */
    private PlanOffersActivity activity;

    @Before
    public void server() {
        TestSupport.server();
    }

    @After
    public void unpaid() {
        StubServer.setPaymentGate(null);
    }

    private RecyclerView open(String phone) throws Exception {
        WalletTest.signIn(phone);
        activity = Robolectric.buildActivity(PlanOffersActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Rows arrive asynchronously from the server; the test expects four of them.
        assertTrue(TestSupport.await(() -> list.getAdapter().getItemCount() == 4, 10000));
        return list;
    }

    /** The row at that position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView keeps holders only for positions it has laid out, so it scrolls first and
        // lets 50 ms run before asking.
        list.scrollToPosition(position);
        TestSupport.run(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean toast(String text) {
        // Polls for up to 10000 ms, because some toasts follow a server reply.
        return TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private void agreeTerms() {
        activity.findViewById(R.id.checkBoxTNC).performClick();
        assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms dialog appears asynchronously after the tap, so it is awaited before its text
        // is read.
        assertTrue(((TextView) terms.findViewById(R.id.TVText)).getText().toString().startsWith("300 minutes to Indian"));
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run(50);
        // The box counts as checked only after the positive button is pressed.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxTNC)).isChecked());
    }

    @Test
    public void plansRefusedByTheServerCloseTheScreen() throws Exception {
        // Built without signing in, and the server refuses the plans.
        activity = Robolectric.buildActivity(PlanOffersActivity.class).setup().get();
        assertTrue(toast("Please check after some time!"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyingWithAnEmptyWalletStopsAtTheBalanceCheck() throws Exception {
        RecyclerView list = open("9155000001");
        // Row 0 with no top-up button picked has no amount, so Buy asks for one.
        row(list, 0).performClick();
        activity.findViewById(R.id.BTNBuy).performClick();
        assertEquals("Please select amount!", ShadowToast.getTextOfLatestToast());

        row(list, 1).performClick();
        assertEquals("India 300", ((TextView) activity.findViewById(R.id.TVPackageNameVal)).getText().toString());
        assertEquals("30 days", ((TextView) activity.findViewById(R.id.TVValidityVal)).getText().toString());
        activity.findViewById(R.id.BTNBuy).performClick();
        assertEquals("Agree for Terms and conditions!", ShadowToast.getTextOfLatestToast());
        agreeTerms();
        activity.findViewById(R.id.BTNBuy).performClick();
        // Once the terms are agreed, Buy reaches the balance check, and an unfunded wallet closes
        // the screen.
        assertTrue(toast("Insufficient Wallet Balance, Add Money to Wallet!"));
        assertTrue(activity.isFinishing());

        // Leaving by the up arrow while terms load: no dialog on the closed screen.
        Dialog terms = ShadowDialog.getLatestDialog();
        row(list, 2).performClick();
        activity.findViewById(R.id.checkBoxTNC).performClick();
        // Up navigation runs while the terms requested by the tap are still loading.
        activity.onSupportNavigateUp();
        TestSupport.run(1000);
        assertEquals(terms, ShadowDialog.getLatestDialog());
    }

    @Test
    public void paidWalletBuysAPlanAndATopUpAndSetsAutoRenew() throws Exception {
        // The gate returns 20 for any subscriber, item and pin, and the wallet then shows 20.00$.
        StubServer.setPaymentGate((subscriber, what, pin) -> 20);
        RecyclerView list = open("9155000002");
        // Recharges by PIN through the server before anything is bought.
        TestSupport.get("http://recharge-service.example/recharge/RechargeByPin?Subscriber=9155000002&Pin=777");

        row(list, 1).performClick();
        agreeTerms();
        activity.findViewById(R.id.BTNBuy).performClick();
        assertTrue(TestSupport.await(() -> "20.00$".equals(((TextView) activity.findViewById(R.id.TVWalletBalance)).getText().toString()), 10000));
        // 20.00 less this 3$ plan leaves 17.00, the value of WALLET_BALANCE checked after the
        // first top-up.
        assertEquals("3$", ((TextView) activity.findViewById(R.id.TVAmountVal)).getText().toString());
        activity.findViewById(R.id.BTNConfirm).performClick();
        assertTrue(toast("India 300 activated"));
        // The bought plan's row shows its auto-renewal box once the activation has been applied.
        assertTrue(TestSupport.await(() -> row(list, 1).findViewById(R.id.checkBoxAutoRenewal).getVisibility() == View.VISIBLE, 10000));
        row(list, 1).performClick();
        // Selecting a plan that is already active disables Buy and labels it Selected.
        assertFalse(activity.findViewById(R.id.BTNBuy).isEnabled());
        assertEquals("Selected", ((Button) activity.findViewById(R.id.BTNBuy)).getText().toString());

        row(list, 1).findViewById(R.id.checkBoxAutoRenewal).performClick();
        assertTrue(toast("Auto renewal on for India 300"));

        row(list, 0).performClick();
        // Top-up button 2 picks the 10$ amount; button 1, used below, picks 2.50$.
        activity.findViewById(R.id.BTNTopup2).performClick();
        activity.findViewById(R.id.BTNBuy).performClick();
        assertTrue(TestSupport.await(() -> "10$".equals(((TextView) activity.findViewById(R.id.TVAmountVal)).getText().toString()), 10000));
        activity.findViewById(R.id.BTNConfirm).performClick();
        assertTrue(toast("10.00 $ topped up"));
        assertEquals("17.00", TestSupport.prefs(activity).getString("WALLET_BALANCE", ""));

        row(list, 0).performClick();
        activity.findViewById(R.id.BTNTopup1).performClick();
        activity.findViewById(R.id.BTNBuy).performClick();
        assertTrue(TestSupport.await(() -> "2.50$".equals(((TextView) activity.findViewById(R.id.TVAmountVal)).getText().toString()), 10000));
        activity.findViewById(R.id.BTNConfirm).performClick();
        assertTrue(toast("2.50 $ topped up"));
    }
}
