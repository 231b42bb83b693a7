/*
 * Shows the wallet screen: a toolbar with a back arrow, a Recharge/History pager kept in step with
 * a tab strip, and the account balance. The balance is shown at once from SharedPreferences. It is
 * then refreshed by an AsyncTask that posts the stored phone number and password as JSON and, on a
 * "success" status, displays and saves the returned balance. updateBalance runs at the end of
 * onCreate and again in every onResume, so a fresh launch sends the request twice.
 */
package com.mimenia.mbuzzzglobal.ui.wallet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    private Button mAddMoney;
    private TextView mBalanceAmount;
    SharedPreferences mSharedPreferences;
    /**
     * Task code passed to ASyncTaskFeedValues. It selects the branch taken in both doInBackground
     * and onPostExecute, and it is the only code the task handles.
     */
    final int ASYNCTASK_READ_BALANCE=0;

    private String mPhoneno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        mBalanceAmount=(TextView)findViewById(R.id.AMBalance);
        mAddMoney=(Button)findViewById(R.id.WAAddMoney);

        //========================================ToolBar
        Toolbar myToolbar =(Toolbar)findViewById(R.id.maintoolbaraddmoney);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
        });


        //==========================================TabLayout for Recharge and History======================
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayoutWallet);
        // Tab positions 0 and 1 are used directly as pager page indices, and WalletPager is given
        // the tab count, so tabs must be added before the adapter is built.
        tabLayout.addTab(tabLayout.newTab().setText("Recharge"));
        tabLayout.addTab(tabLayout.newTab().setText("History"));
        tabLayout.setTabTextColors(getResources().getColor(R.color.font_num),getResources().getColor(R.color.primaryColor));
        tabLayout.setTabTextColors(getResources().getColor(R.color.font_num),getResources().getColor(R.color.primaryColor));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager)findViewById(R.id.pagerWallet);
        final WalletPager adapter = new WalletPager
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // The two listeners keep the tabs and pages in step in both directions: a swipe selects
        // the matching tab, and a tab tap moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //  UPDATE BALANCE
        mSharedPreferences=getSharedPreferences("MyPrefs",MODE_PRIVATE);
        // The cached balance appears before the network reply arrives; if nothing has been stored
        // yet it shows "0 $".
        String balance=mSharedPreferences.getString("WALLET_BALANCE","0");
        mBalanceAmount.setText(balance+" $");
        // Defaults to an empty string when no phone number has been saved, and that empty value is
        // still sent as Subscriber.
        mPhoneno=mSharedPreferences.getString("phoneNo","");
        updateBalance();

    }

    /**
     * Posts {"Subscriber": phone, "Password": stored pass} to the balance endpoint. It also sets
     * the Add Money click listener, replacing the previous one on each call.
     */
    private void updateBalance() {
        String url="https://wallet-service.example/dialer/ViewWalletBalance";
        JSONObject jsonParam = new JSONObject();
        try{
            jsonParam.put("Subscriber",mPhoneno);
            jsonParam.put("Password",mSharedPreferences.getString("pass",""));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
            finish();
        }

        // The three arguments reach doInBackground in this order as strings[0] (URL), strings[1]
        // (request body) and strings[2] (content type).
        new ASyncTaskFeedValues(ASYNCTASK_READ_BALANCE).execute(url, jsonParam.toString(), "application/json");

        mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(getApplicationContext(),AddMoneyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This refresh also covers returning from AddMoneyActivity, so a balance changed there is
        // shown without restarting this screen.
        updateBalance();
    }

    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {

        int task;
        ASyncTaskFeedValues(int task){
            this.task=task;
        }
        @Override
        protected String doInBackground(String... strings) {
            // Stays null if the task code matches no case.
            String responseFeed = null;
            switch (task){
                case ASYNCTASK_READ_BALANCE:
                    System.out.println();
                    responseFeed = new HTTPOrHTTPSConnectAndStream().getJSONFeedByPostMethod(strings[0], strings[1], strings[2]);

                    break;

            }
            return responseFeed;
        }

        @Override
        protected void onPostExecute(String result) {
            String response = "null";
            // The literal replies "error" and "timeout" count as failures and produce the
            // no-internet toast. Any other string is parsed as JSON.
            if (!(result.equals("error")) && !(result.equals("timeout"))) {
                switch (task){
                    case ASYNCTASK_READ_BALANCE:
                        System.out.println(result);
                        try {
                            JSONObject outObject = new JSONObject(result);
                            // "Status" is compared with "success" ignoring case; any other status
                            // leaves the balance as it was. A missing "Status" or "Balance" key
                            // throws JSONException, which is caught, so the display also stays
                            // unchanged.
                            response = outObject.getString("Status");
                            if (response.equalsIgnoreCase("success")) {
                                 String balance=outObject.getString("Balance");
                                mBalanceAmount.setText(balance+" $");
                                SharedPreferences.Editor editor;
                                editor=mSharedPreferences.edit();
                                editor.putString("WALLET_BALANCE",balance);
                                // commit writes synchronously, so the read on the next line
                                // already returns the new balance.
                                editor.commit();
                                mBalanceAmount.setText(mSharedPreferences.getString("WALLET_BALANCE","0")+" $");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
