/*
 * Lets the user redeem a recharge pin: rechargePin checks the typed pin, fills a URL template kept
 * in the "MyPrefs" preferences, and hands the link to ASyncTaskFeedValues, which fetches the
 * response off the main thread. Back on the main thread, a response of "error" or "timeout" shows
 * a toast and closes the screen. Any other response is parsed for its "Message" text, which is
 * shown in a dialog after the pin field is cleared, unless the screen is closing by then.
 */
package com.mimenia.mbuzzzglobal.ui.recharge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeByPinActivity extends AppCompatActivity {

    /**
     * Task id passed to ASyncTaskFeedValues so that doInBackground and onPostExecute pick the
     * recharge branch of their switches; it is the only id used here.
     */
    final int ASYNCTASK_RECHARGE = 0;
    private SharedPreferences mPreferences;

    EditText mETRechargePin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_by_pin);

        // This preference file supplies the "R_link" URL template, the "user" value and the
        // "opCode" fallback read in rechargePin.
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        mETRechargePin = (EditText) findViewById(R.id.ETRechargePin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onSupportNavigateUp() {
        //This method is called when the up button is pressed. Just close the activity.
        finish();
        return true;
    }

    /**
     * Takes a View argument so it can serve as a click handler; an empty pin or a missing "R_link"
     * template each end with a toast and no request.
     */
    public void rechargePin(View v){
        String pin = mETRechargePin.getText().toString();
        if(pin.length()==0){
            Toast.makeText(this,"Please Enter Pin",Toast.LENGTH_SHORT).show();
        }else{
            String opcode = "030517";
            if(opcode.equals("0"))
                opcode = mPreferences.getString("opCode","0");
            String link = mPreferences.getString("R_link", "");
            if(link.length()==0){
                Toast.makeText(getApplicationContext(),"Please try after sometime",Toast.LENGTH_SHORT).show();
            }else{
                // Every occurrence of each placeholder is replaced; for a template ending in
                // "?u=$USER$&p=$PIN$&o=$OPCODE$", user "abc" and pin "1234" give
                // "?u=abc&p=1234&o=030517".
                link = link.replace("$USER$", mPreferences.getString("user", "")).
                        replace("$PIN$", pin).replace("$OPCODE$",opcode);
                new ASyncTaskFeedValues(ASYNCTASK_RECHARGE).execute(link);
            }

        }
    }

    /**
     * Each instance runs one request, and the int given to the constructor selects which branch
     * handles both the link and the response.
     */
    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {

        int task;
        ASyncTaskFeedValues(int task) {
            this.task = task;
        }

        @Override
        protected String doInBackground(String... params) {

            String link = null;
            switch (task){
                case ASYNCTASK_RECHARGE:
                    link = params[0];
                    break;
            }
            // Runs on a background thread; onPostExecute compares the returned string against
            // "error" and "timeout" to detect a failed fetch.
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(link);
        }

        @Override
        protected void onPostExecute(String jsonObject) {

            // Runs on the main thread, so it can touch views and show toasts; any other string,
            // even one that is not JSON, is passed on to rechargePinResponse.
            if(!jsonObject.equals("error") && !jsonObject.equals("timeout")) {
                switch (task){
                    case ASYNCTASK_RECHARGE:
                        rechargePinResponse(jsonObject);
                        break;

                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                // The one-second delay lets the toast appear before the activity finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }


        /**
         * If the text is not JSON or has no "Message" field, the pin stays in the field, no dialog
         * appears and a toast asks to try again.
         */
        private void rechargePinResponse(String result) {
            if (isFinishing())
                return;
            try {
                JSONObject jsonResult = new JSONObject(result);
                String message = jsonResult.getString("Message");
                mETRechargePin.getText().clear();
                popupDialog(message);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Please try after sometime", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The OK button has an empty listener, so pressing it only dismisses the dialog.
     */
    private void popupDialog(final String Message){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(Message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }
}
