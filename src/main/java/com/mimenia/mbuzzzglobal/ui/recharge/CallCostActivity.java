/*
 * Looks up the per-minute rate for a typed number. The button handler keeps only the digits,
 * rejects fewer than six, clears the old rate and starts ReadRateTask. The task builds the query
 * from the user and pass stored in MyPrefs and fetches it off the main thread. Back on the main
 * thread it shows a connection message, the rate with its country name, or a not-found text.
 */
package com.mimenia.mbuzzzglobal.ui.recharge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.utils.CountryCodesList;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call rates: the user enters a number with its country code and gets the rate per minute from
 * the rates service, as the dial pad asks it.
 */
public class CallCostActivity extends Activity {

    private SharedPreferences mPreferences;
    private EditText mETNumber;
    private TextView mTVRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_cost);
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        mETNumber = (EditText) findViewById(R.id.ETCallCostNumber);
        mTVRate = (TextView) findViewById(R.id.TVCallCostRate);
        findViewById(R.id.BTNCallCost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: "+1 (555) 010-2000" becomes "15550102000", eleven digits, which passes
                // the length check.
                String number = mETNumber.getText().toString().replaceAll("[^\\d]", "");
                if (number.length() < 6) {
                    Toast.makeText(getApplicationContext(), "Enter the number with its country code", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Cleared first so a failed lookup does not leave the previous number's rate on
                // screen.
                mTVRate.setText("");
                new ReadRateTask().execute(number);
            }
        });
    }

    private class ReadRateTask extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs afterwards, to find this
         * number's country.
         */
        String number;

        @Override
        protected String doInBackground(String... query) {
            number = query[0];
            String link = "http://rates.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$"
                    .replace("$USER$", mPreferences.getString("user", ""))
                    .replace("$PASS$", mPreferences.getString("pass", ""))
                    .replace("$OPCODE$", "030517")
                    .replace("$DEST$", number);
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(link);
        }

        @Override
        protected void onPostExecute(String result) {
            // These two strings are treated as a failed and a timed-out fetch; any other text is
            // parsed as JSON.
            if (result.equals("error")) {
                Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            } else if (result.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject resObject = new JSONObject(result);
                    if (resObject.getString("Status").equalsIgnoreCase("success")) {
                        String country = CountryCodesList.getInstance().getCountryByNumber(number);
                        // Example: Rate "0.02" shows "$ 0.02/min", prefixed with the country name
                        // and " : " when the number's country is found.
                        String rate = "$ " + resObject.getString("Rate") + "/min";
                        mTVRate.setText(country != null ? country + " : " + rate : rate);
                    } else {
                        mTVRate.setText(R.string.rate_not_found);
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key only prints the stack trace, leaving the
                    // rate empty.
                    e.printStackTrace();
                }
            }
        }
    }
}
