/*
 * Lets the user top up a wallet in one of two ways: by redeeming a coupon pin, or by entering an
 * amount and going on to a PayPal web page. It also keeps the shown wallet balance current.
 * onCreate sets up two collapsible sections, coupon and PayPal, so that opening one closes the
 * other. It then shows the balance cached in the "MyPrefs" SharedPreferences before asking the
 * server for a fresh one. Every server call goes through ASyncTaskFeedValues, and its task code
 * decides how onPostExecute reads the JSON reply. The PayPal path builds a link from the stored
 * phone number and the amount, starts PayPalWebView for a result, and reads the balance again
 * after a "success" result.
 */
package com.mimenia.mbuzzzglobal.ui.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.recharge.PayPalWebView;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity {

    /**
     * Task codes handed to ASyncTaskFeedValues. Both doInBackground and onPostExecute switch on
     * them, so the two values must stay distinct.
     */
    final int ASYNCTASK_READ_BALANCE = 0;
    final int ASYNCTASK_PROCESS_COUPON = 1;

    /**
     * Request code for the PayPalWebView launch. onActivityResult compares against it to recognise
     * this payment's result.
     */
    final int PAYMENT_RESULT = 0;

    /**
     * Store read for "phoneNo", "pass" and the cached "WALLET_BALANCE". It is assigned near the
     * end of onCreate, so nothing that reads it, such as updateBalance, may run before that point.
     */
    SharedPreferences mSharedPreferences;
    /**
     * Subscriber number taken from "phoneNo", or an empty string if none is stored. It goes as is
     * into every JSON body and into the PayPal link.
     */
    private String mPhoneno;

    private EditText mETCouponRecharge;
    private TextView mTVCouponTitle;

    private ConstraintLayout mCLCouponLayout;

    private Button mBTRecharge;

    private TextView mTVPayPal;

    private Button mAMProceed;
    private LinearLayout mAddMoneyLayout;
    private TextInputLayout mTILAddMoneyAmt;
    private ConstraintLayout mCLAddMoney;

    private TextView mWalletBalance;

    private TextView mBTNTopup1;
    private TextView mBTNTopup2;
    private TextView mBTNTopup3;

    TextInputEditText mAMAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);

        mETCouponRecharge = (EditText) findViewById(R.id.ETCouponRecharge);
        mTVCouponTitle = (TextView) findViewById(R.id.TVCouponTitle);
        mBTRecharge = (Button) findViewById(R.id.BTRecharge);
        mTVPayPal = (TextView) findViewById(R.id.TVPayPal);

        mTILAddMoneyAmt = (TextInputLayout) findViewById(R.id.TILAddMoneyAmt);
        mAMProceed = (Button) findViewById(R.id.AMProceed);
        mAddMoneyLayout = (LinearLayout) findViewById(R.id.horizontalLayout);

        mCLCouponLayout = (ConstraintLayout) findViewById(R.id.CLCouponLayout);
        mCLAddMoney = (ConstraintLayout) findViewById(R.id.CLAddMoney);
        mWalletBalance = (TextView) findViewById(R.id.AMBalance);

        mBTNTopup1 = (TextView) findViewById(R.id.BTNTopup1);
        mBTNTopup2 = (TextView) findViewById(R.id.BTNTopup2);
        mBTNTopup3 = (TextView) findViewById(R.id.BTNTopup3);

        mAMAmount = (TextInputEditText) findViewById(R.id.AMAmount);

        Toolbar AddMoneyToolbar = (Toolbar) findViewById(R.id.maintoolbaraddmoney);
        setSupportActionBar(AddMoneyToolbar);

        // Both sections start collapsed, so the pin field and the amount controls stay hidden
        // until a section title is tapped.
        showOrHidePayPal(false);
        showOrHideCoupon(false);

        mTVCouponTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opening the coupon section first closes the PayPal one. The recharge button's
                // visibility serves as the coupon section's open flag, so each tap flips it.
                showOrHidePayPal(false);
                if (mBTRecharge.getVisibility() == View.VISIBLE) {
                    showOrHideCoupon(false);
                } else {
                    showOrHideCoupon(true);
                }
            }
        });
        mTVPayPal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Mirror of the coupon toggle: mAMProceed's visibility is the PayPal section's
                // open flag.
                showOrHideCoupon(false);
                if (mAMProceed.getVisibility() == View.VISIBLE) {
                    showOrHidePayPal(false);
                } else {
                    showOrHidePayPal(true);
                }
            }
        });

        AddMoneyToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        AddMoneyToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mBTNTopup1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps only the digits of the preset's label. For example, "25 $" becomes "25"; a
                // dot or currency sign is dropped too. The cursor then moves to the end, and the
                // preset is highlighted.
                mAMAmount.setText(mBTNTopup1.getText().toString().replaceAll("[^\\d]", ""));
                mAMAmount.setSelection(mAMAmount.getText().length());
                topupSelect(mBTNTopup1.getId());
            }
        });

        mBTNTopup2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAMAmount.setText(mBTNTopup2.getText().toString().replaceAll("[^\\d]", ""));
                mAMAmount.setSelection(mAMAmount.getText().length());
                topupSelect(mBTNTopup2.getId());
            }
        });

        mBTNTopup3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAMAmount.setText(mBTNTopup3.getText().toString().replaceAll("[^\\d]", ""));
                mAMAmount.setSelection(mAMAmount.getText().length());
                topupSelect(mBTNTopup3.getId());
            }
        });

        mAMProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedPay();
            }
        });

        mBTRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processCoupon(mETCouponRecharge.getText().toString());
            }
        });

        // Shows the cached balance at once, or "0" if none is stored, until updateBalance's reply
        // replaces it.
        mSharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String balance = mSharedPreferences.getString("WALLET_BALANCE", "0");
        mWalletBalance.setText(balance + " $");

        // The phone number must be loaded before updateBalance, which puts it in the request body.
        mPhoneno = mSharedPreferences.getString("phoneNo", "");
        updateBalance();
    }

    @Override
    protected void onResume() {
        // Reads the balance each time the screen returns to the front, for example after
        // PayPalWebView closes. On first launch, onCreate and onResume each send one request.
        updateBalance();
        super.onResume();
    }

    /**
     * The visibility set here on mBTRecharge is what the coupon title's click handler reads as the
     * open state. Expanding also gives the title the primary colour, a down arrow and a white
     * background.
     */
    private void showOrHideCoupon(boolean show) {
        if (show) {
            mETCouponRecharge.setVisibility(View.VISIBLE);
            mBTRecharge.setVisibility(View.VISIBLE);
            mTVCouponTitle.setTextColor(getResources().getColor(R.color.primaryColor));
            mTVCouponTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
            mCLCouponLayout.setBackgroundResource(R.color.white_color);
        } else {
            mETCouponRecharge.setVisibility(View.GONE);
            mBTRecharge.setVisibility(View.GONE);
            mTVCouponTitle.setTextColor(getResources().getColor(R.color.font_num));
            mTVCouponTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_24dp, 0);
            mCLCouponLayout.setBackgroundResource(R.color.background_color);
        }
    }

    /**
     * The visibility set here on mAMProceed is the PayPal title's open state. In each branch the
     * second setTextColor call is the one that holds: primaryColor when shown, font_num when
     * hidden.
     */
    private void showOrHidePayPal(boolean show) {

        if (show) {
            mAMProceed.setVisibility(View.VISIBLE);
            mAddMoneyLayout.setVisibility(View.VISIBLE);
            mTILAddMoneyAmt.setVisibility(View.VISIBLE);
            mTVPayPal.setTextColor(getResources().getColor(R.color.font_num));
            mTVPayPal.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
            mTVPayPal.setTextColor(getResources().getColor(R.color.primaryColor));
            mCLAddMoney.setBackgroundResource(R.color.white_color);
        } else {
            mAMProceed.setVisibility(View.GONE);
            mAddMoneyLayout.setVisibility(View.GONE);
            mTILAddMoneyAmt.setVisibility(View.GONE);
            mTVPayPal.setTextColor(getResources().getColor(R.color.primaryColor));
            mTVPayPal.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_black_24dp, 0);
            mTVPayPal.setTextColor(getResources().getColor(R.color.font_num));
            mCLAddMoney.setBackgroundResource(R.color.background_color);
        }
    }

    /**
     * Resets all three presets to the inactive shape, then gives the active shape to the one whose
     * id matches. An id that matches none leaves all three inactive.
     */
    private void topupSelect(int resid) {
        mBTNTopup1.setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapeplans));
        mBTNTopup2.setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapeplans));
        mBTNTopup3.setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapeplans));

        switch (resid) {
            case R.id.BTNTopup1: {
                mBTNTopup1.setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapeplanactive));
                break;
            }
            case R.id.BTNTopup2: {
                mBTNTopup2.setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapeplanactive));
                break;
            }
            case R.id.BTNTopup3: {
                mBTNTopup3.setBackground(ContextCompat.getDrawable(this, R.drawable.cornerbuttonshapeplanactive));
                break;
            }
        }

    }

    /**
     * Checks the typed amount and starts payment. Empty or unparsable text shows a toast.
     * Double.valueOf accepts "5.5" but rejects "abc". The amount must be strictly above 1, so "1"
     * is refused and "1.01" goes through. The typed text, not the parsed number, goes into the
     * link.
     */
    public void proceedPay() {
        String amount = mAMAmount.getText().toString();

        if (amount.length() <= 0) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show();
            return;
        }

        double _amount;
        try {
            _amount = Double.valueOf(amount);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show();
            return;
        }
        if (_amount > 1) {
            // Each placeholder is replaced with plain text. For example, an amount of "20" yields
            // "Amount=20&GateWayName=paypal" in the query.
            final String link = "https://wallet-service.example/OnlineRecharge/AddFund?Subscriber=$DIALNO$&Amount=$AMOUNT$&GateWayName=$PAYMENTMODE$"
                    .replace("$DIALNO$", mPhoneno)
                    .replace("$AMOUNT$", amount)
                    .replace("$PAYMENTMODE$", "paypal");
            goToPayPal(link);
        } else
            Toast.makeText(this, "Please enter more than 1$", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the subscriber and the stored password as JSON. The reply is handled in onPostExecute
     * under ASYNCTASK_READ_BALANCE, which updates both the label and the cache.
     */
    private void updateBalance() {
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("Subscriber", mPhoneno);
            jsonParam.put("Password", mSharedPreferences.getString("pass", ""));

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
            finish();
        }

        new ASyncTaskFeedValues(ASYNCTASK_READ_BALANCE).execute("https://wallet-service.example/dialer/ViewWalletBalance", jsonParam.toString(), "application/json");
    }

    /**
     * Starts the web view after 250 ms, through a Handler bound to the calling thread's looper.
     * The click callers run on the main thread.
     */
    public void goToPayPal(final String link) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPayPal(link);
            }
        }, 250);
    }

    /**
     * The payment outcome comes back through onActivityResult under PAYMENT_RESULT, in the
     * "result" extra.
     */
    private void startPayPal(String link) {
        Intent intent = new Intent(this, PayPalWebView.class);
        intent.putExtra("link", link);
        startActivityForResult(intent, PAYMENT_RESULT);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a "result" extra equal to "success" leads to a balance refresh, 2000
        // ms later. Any other outcome leaves the balance to the next onResume.
        if (requestCode == PAYMENT_RESULT) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if (result.equals("success")) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateBalance();
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Overload with the View parameter that an XML onClick attribute needs. It follows
     * proceedPay()'s rules with different toast text, except that an amount of 1 or less is
     * dropped without any message.
     */
    public void proceedPay(View view) {

        String amount = mAMAmount.getText().toString();

        if (amount.length() == 0) {
            Toast.makeText(this, "Fill Amount!", Toast.LENGTH_SHORT).show();
        } else {
            double _amount;
            try {
                _amount = Double.valueOf(amount);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Fill Amount!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (_amount > 1) {
                final String link = "https://wallet-service.example/OnlineRecharge/AddFund?Subscriber=$DIALNO$&Amount=$AMOUNT$&GateWayName=$PAYMENTMODE$"
                        .replace("$DIALNO$", mPhoneno)
                        .replace("$AMOUNT$", amount)
                        .replace("$PAYMENTMODE$", "paypal");
                goToPayPal(link);
            }
        }
    }

    /**
     * An empty pin shows a toast and sends nothing. Otherwise the button is disabled and greyed
     * until onPostExecute re-enables it, which blocks a second submit while a request is running.
     */
    private void processCoupon(String coupon) {
        if (coupon.length() == 0) {
            Toast.makeText(this, "Please Enter Pin", Toast.LENGTH_SHORT).show();
        } else {
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("Subscriber", mPhoneno);
                jsonParam.put("Password", mSharedPreferences.getString("pass", ""));
                jsonParam.put("Pin", coupon);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
                finish();
            }

            mBTRecharge.setEnabled(false);
            mBTRecharge.setTextColor(ContextCompat.getColor(this, R.color.font_num));

            new ASyncTaskFeedValues(ASYNCTASK_PROCESS_COUPON).execute("https://wallet-service.example/WalletApi/AddFundByPin", jsonParam.toString(), "application/json");
        }
    }

    /**
     * Runs one POST off the main thread. params must be the URL, the JSON body and the content
     * type, in that order.
     */
    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {

        /**
         * Task code that selects the reply handling in onPostExecute.
         */
        int task;

        ASyncTaskFeedValues(int task) {
            this.task = task;
        }

        @Override
        protected String doInBackground(String... params) {

            String feedback = null;
            // Both cases make the same POST; only the handling of the reply differs. Any other
            // task code returns null.
            switch (task) {
                case ASYNCTASK_READ_BALANCE:
                    feedback = (new HTTPOrHTTPSConnectAndStream()).getJSONFeedByPostMethod(params[0], params[1], params[2]);
                    break;
                case ASYNCTASK_PROCESS_COUPON:
                    feedback = (new HTTPOrHTTPSConnectAndStream()).getJSONFeedByPostMethod(params[0], params[1], params[2]);
                    break;
            }
            return feedback;
        }

        @Override
        protected void onPostExecute(String FinalFeed) {

            // Re-enables the recharge button after every task, so a balance reply finishing also
            // restores it.
            mBTRecharge.setEnabled(true);
            mBTRecharge.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));

            // The strings "error" and "timeout" count as connection failures and show the
            // no-internet message. Any other reply is parsed as JSON.
            if (FinalFeed.equals("error") || FinalFeed.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                return;
            }

            switch (task) {
                case ASYNCTASK_READ_BALANCE:
                    try {
                        JSONObject jsonObject = new JSONObject(FinalFeed);
                        // Status is compared case-insensitively. A status other than success
                        // leaves both label and cache as they were. A missing key throws
                        // JSONException, which is caught below.
                        if (jsonObject.getString("Status").equalsIgnoreCase("success")) {
                            String balance = jsonObject.getString("Balance");
                            mWalletBalance.setText(balance + " $");

                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("WALLET_BALANCE", balance);
                            // commit writes synchronously, so the cache read just after returns
                            // the new balance.
                            editor.commit();

                            mWalletBalance.setText(mSharedPreferences.getString("WALLET_BALANCE", "0") + " $");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ASYNCTASK_PROCESS_COUPON:
                    try {
                        JSONObject jsonObject = new JSONObject(FinalFeed);
                        if (jsonObject.getString("Status").equalsIgnoreCase("success")) {
                            // A successful redeem triggers a fresh balance read. The server's
                            // Message is shown whatever the status.
                            updateBalance();
                        }
                        Toast.makeText(getApplicationContext(), jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

}
