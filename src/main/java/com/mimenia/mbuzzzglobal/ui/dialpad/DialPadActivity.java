/*
 * Drives a phone dial pad screen: digits come from the Dialpad widget, the keyboard or a "num"
 * intent extra, and each edit refreshes a country label, a per-minute rate fetched in the
 * background, and a matching contact name. A content observer on the account status URI keeps an
 * online/registering label in step with the SIP registration state. Pressing call checks runtime
 * permissions and ignores repeat presses for two seconds. It then looks the number up as a chat
 * user in the local database: on a match it sends a wake-up push and offers an app-to-app or
 * outgoing call, otherwise it places an outgoing call directly.
 */
package com.mimenia.mbuzzzglobal.ui.dialpad;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;
import com.mimenia.mbuzzzglobal.utils.CountryCodesList;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;
import com.mimenia.mbuzzzglobal.widgets.Dialpad;
import com.mimenia.mbuzzzglobal.wizards.CountrylistActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DialPadActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, Dialpad.OnDialKeyListener, TextWatcher {
    /**
     * Request code for the country list, passed to startActivityForResult and matched in
     * onActivityResult.
     */
    final int SELECT_COUNTRYCODE_REQUEST = 1;
    /**
     * Task selector for ASyncTaskFeedValues; it is the only case either switch in that task
     * handles.
     */
    private final int ASYNCTASK_READ_RATE = 0;

    private Dialpad mLLDialPad;
    private ImageView mIVBackSpace;
    private DigitsEditText mDialedDigits;
    private ImageView mbuttoncall;
    private SharedPreferences mPreferences;
    /**
     * Text of the field at the last successful rate reply; updateCallRate skips a new query while
     * the current text still contains it and it is at least 7 characters long.
     */
    private String mLastQueriedNumber;

    private ChatDBAdapter mdbAdapter;
    private TextView mTVCountryCurr;
    private TextView mTVCountry;
    private TextView mTVName;
    private Handler mHandler = new Handler();

    /**
     * Request code for runtime permissions; it only has to match itself in
     * onRequestPermissionsResult, so sharing a value with the country request code does not clash.
     */
    private int SIPCALL_ALLOW_PERMISSIONS = 1;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set true just before a permission request and cleared by GoToSettingsForPerm after 500 ms;
     * onRequestPermissionsResult reads it to tell an immediate answer from one the user gave.
     */
    private boolean mInvokeSettings = true;
    private AccountStatusContentObserver mStatusObserver = null;
    /**
     * Set when a call press is accepted and cleared 2000 ms later, so further presses in that
     * window do nothing.
     */
    private boolean nextcalldelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences supply the default country code, the user and pass for rate queries, and an
        // opCode fallback.
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_pad);

        mDialedDigits = (DigitsEditText) findViewById(R.id.digitsText);
        mLLDialPad = (Dialpad) findViewById(R.id.LLDialPad);
        mIVBackSpace = (ImageView) findViewById(R.id.IVBackSpace);
        mIVBackSpace.setColorFilter(getResources().getColor(R.color.hint_color));

        mDialedDigits.addTextChangedListener(this);
        mLLDialPad.setOnDialKeyListener(this);
        mIVBackSpace.setOnClickListener(this);
        mIVBackSpace.setOnLongClickListener(this);
        mDialedDigits.setOnClickListener(this);
        // DialerKeyListener limits keyboard input to dialer characters; the cursor stays hidden
        // until the field is tapped.
        mDialedDigits.setKeyListener(DialerKeyListener.getInstance());
        mDialedDigits.setCursorVisible(false);

        // Sets the status label from the current state before the observer reports any change.
        notifyRegistrationState(SipCallDelegate.getInstance(this.getApplicationContext()).getRegistrationState());

        // Registered once here and unregistered in onDestroy; passing true also reports changes on
        // URIs below the status URI.
        if (mStatusObserver == null) {
            mStatusObserver = new AccountStatusContentObserver(mHandler);
            getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, mStatusObserver);
        }

        mbuttoncall = (ImageView) findViewById(R.id.buttoncall);
        mbuttoncall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeCall();
            }
        });
        // Must run before the extra is applied below, since setText fires afterTextChanged, which
        // uses the country views this call looks up.
        configureViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String num = extras.getString("num");
            // Setting the text fires afterTextChanged, so a prefilled number gets its country,
            // rate and contact lookups at once.
            mDialedDigits.setText(num.trim());
        }
    }

    /**
     * Looks up the country and rate labels, wires a tap on the country label to open the country
     * list, and sets their first visibility from the field length.
     */
    private void configureViews() {
        mTVCountry = (TextView) findViewById(R.id.TVCountry);
        mTVCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), CountrylistActivity.class);
                startActivityForResult(i, SELECT_COUNTRYCODE_REQUEST);
            }
        });

        mTVCountryCurr = (TextView) findViewById(R.id.TVCountryCurr);
        mTVName = (TextView) findViewById(R.id.TVName);
        showHideCountryCurrency(mDialedDigits.getText().length());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_COUNTRYCODE_REQUEST) {
            if (resultCode == RESULT_OK) {
                String countrycode = data.getStringExtra("code");
                String country = data.getStringExtra("country");

                if (countrycode != null && countrycode.length() > 0) {
                    mDialedDigits.setText(countrycode);
                    mDialedDigits.setSelection(countrycode.length());
                }
                if (country != null && country.length() > 0) {
                    mTVCountryCurr.setText(country);
                }
            }
        }
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        keyPressed(keyCode);
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        int id = view.getId();
        if (id == R.id.button0) {
            keyPressed(KeyEvent.KEYCODE_PLUS);
            handled = true;
        } else if (id == R.id.IVBackSpace) {
            mDialedDigits.setText("");
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == mDialedDigits.getId()) {
            mDialedDigits.setCursorVisible(true);
        } else if (id == mIVBackSpace.getId()) {
            deleteChar();
        }

    }

    public void deleteChar() {
        keyPressed(KeyEvent.KEYCODE_DEL);
    }

    /**
     * Sends a synthetic key-down to the field rather than appending text, so the edit goes through
     * its key listener at the caret and then reaches the text watcher.
     */
    private void keyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDialedDigits.onKeyDown(keyCode, event);
    }

    /**
     * true shows "Online", false shows "Registering.."; the label is looked up on every call.
     */
    public void notifyRegistrationState(boolean state) {
        TextView tvregistrationstatus = (TextView) findViewById(R.id.TVRegistrationStatus);

        if (state) {
            tvregistrationstatus.setText("Online");
        } else {
            tvregistrationstatus.setText("Registering..");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        showHideCountryCurrency(editable.length());
        updateCallRate(editable.toString());
        updateContactName(editable.toString());
    }

    /**
     * Matches contacts on the last 7 characters so numbers with and without a prefix both match.
     * For example, "+919876543210" is looked up as "6543210". Shorter input, or no match, clears
     * the name.
     */
    private void updateContactName(String typed) {

        int length = typed.length();
        if (length >= 7) {
            String tempnum = typed.substring(length - 7, length);
            String name = ContactsWrapper.getInstance().getContactDisplayNameByNumber(this, tempnum);
            if (name != null) {
                mTVName.setText(name);
            } else {
                mTVName.setText("");
            }
        } else {
            mTVName.setText("");
        }
    }

    /**
     * Picks one of three outcomes. If the text still contains a successful earlier query of 7 or
     * more characters, nothing changes. Otherwise 6 or more characters start a background rate
     * request, 2 to 5 set only the country name, and 0 or 1 leave the label alone. For example,
     * after a success on "9876543", typing "98765432" sends no new request.
     */
    private void updateCallRate(final String queryNumber) {
        boolean lastNumberAvailable = false;
        if (mLastQueriedNumber != null && mLastQueriedNumber.length() >= 7 && queryNumber.contains(mLastQueriedNumber)) {
            lastNumberAvailable = true;
        }
        if (!lastNumberAvailable) {
            if (queryNumber.length() >= 6) {
                ASyncTaskFeedValues feedRead = new ASyncTaskFeedValues(ASYNCTASK_READ_RATE);
                feedRead.execute(queryNumber);
            } else if (queryNumber.length() >= 2) {
                // Country lookup uses digits only; "+44 20" becomes "4420".
                final String country = CountryCodesList.getInstance().getCountryByNumber(queryNumber.replaceAll("\\D", ""));
                if (country != null) {
                    mTVCountryCurr.setText(country);
                } else {
                    mTVCountryCurr.setText("");
                }
            }
        }
    }

    private void showHideCountryCurrency(int length) {

        if (length > 0) {
            mTVCountry.setVisibility(View.GONE);
            mTVCountryCurr.setVisibility(View.VISIBLE);
        } else {
            mTVCountry.setVisibility(View.VISIBLE);
            mTVCountryCurr.setText("");
            mTVCountryCurr.setVisibility(View.GONE);
        }
    }

    /**
     * Called after a successful rate reply; the country comes from the field's current text, which
     * can differ from the number that was queried.
     */
    private void setRateForNumber(String price) {
        String country = CountryCodesList.getInstance().getCountryByNumber(mDialedDigits.getText().toString().replaceAll("\\D", ""));
        if (country != null) {
            mTVCountryCurr.setText(country + " : " + formatRate(price));
        } else {
            mTVCountryCurr.setText(formatRate(price));
        }
    }

    /**
     * Drops trailing zeros from the fractional part and the dot when nothing is left, then
     * prefixes "$ ". For example, "0.0250" gives "$ 0.025", "1.000" gives "$ 1" and "3" gives "$
     * 3".
     */
    private String formatRate(String val) {
        String arr[] = val.split("\\.");
        String precision = null;

        if (arr.length > 1) {
            for (int i = arr[1].length() - 1; i >= 0; i--) {
                if (arr[1].charAt(i) != '0') {
                    precision = arr[1].substring(0, i + 1);
                    break;
                }
            }
        }
        String value = arr[0];
        if (precision != null) {
            value += "." + precision;
        }
        value = "$ " + value;
        return value;
    }

    private void placeCall() {
        // When permissions are missing, the request is made and the call resumes from
        // onRequestPermissionsResult; the delay flag stays unset, so that retry is not blocked.
        if (checkAppPermissions() && !nextcalldelay) {
            nextcalldelay = true;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextcalldelay = false;
                }
            }, 2000);

            String digits = mDialedDigits.getText().toString();

            // Keeps digits only; "+1 (555) 010" becomes "1555010". Input with no digits places no
            // call.
            String digitsonly = digits.replaceAll("[^\\d]", "");

            if (digitsonly.length() != 0) {
                String jid = getChatUserJID(digitsonly);
                // A label such as "India : $ 0.02" splits into two parts, and the second becomes
                // the rate suffix in the dialog. A label with no country has no colon, so the
                // suffix is empty.
                String countryAndRate[] = mTVCountryCurr.getText().toString().split(":");
                if (jid != null) {
                    pokeOtherUserAsync pokeOtherUser = new pokeOtherUserAsync();
                    // The push target is the part of the chat id before '@'.
                    String mobilenum = jid.split("@")[0];
                    pokeOtherUser.execute(mobilenum);
                    if (countryAndRate.length == 2)
                        placeCallOptions(countryAndRate[1] + "p/min", digitsonly);
                    else
                        placeCallOptions("", digitsonly);
                } else {
                    // No chat user matched, so an outgoing call is placed at once without offering
                    // a choice.
                    placeCall(digitsonly, false);
                }
            }
        }
    }

    /**
     * Numbers shorter than 8 characters return null without touching the database. The country
     * code defaults to "91". A match requires hasChatHead to return 2, and the number as given is
     * tried before the country-code variant. For example, with code "91" and "9876543210", "98"
     * differs from "91", so "919876543210" is also tried.
     */
    private String getChatUserJID(String num) {
        String countrycode;
        String numaddedcountrycode = null;
        String numdigitsonly = null;
        String chatuser = null;

        int clen;

        if (num.length() >= 8) {
            countrycode = mPreferences.getString("countrycode", "91");
            clen = countrycode.length();
            // The adapter is opened and closed within this call; the field only holds the latest
            // instance.
            mdbAdapter = new ChatDBAdapter(this);
            mdbAdapter.open();

            if (num.charAt(0) != '+') {
                numdigitsonly = num.replaceAll("[^\\d]", "");
                numaddedcountrycode = numdigitsonly;
                //number from contact list or may be added by user in dialpad
                //we need number that start with typed value if thats not countryode.
                if (!countrycode.equals(numdigitsonly.substring(0, clen))) {
                    numaddedcountrycode = countrycode + numdigitsonly;
                }
            } else {
                numdigitsonly = num.replaceAll("[^\\d]", "");
            }

            //first with typed number
            int head = mdbAdapter.hasChatHead(numdigitsonly + "@chat.example");
            if (head == 2) {
                chatuser = numdigitsonly + "@chat.example";
            } else if (numaddedcountrycode != null) {
                head = mdbAdapter.hasChatHead(numaddedcountrycode + "@chat.example");
                if (head == 2) {
                    chatuser = numaddedcountrycode + "@chat.example";
                }
            }
            mdbAdapter.close();
        }
        return chatuser;
    }

    /**
     * An empty number is ignored; isapp2app picks app-to-app (true) or outgoing (false) in the
     * delegate.
     */
    private void placeCall(String digits, boolean isapp2app) {
        if (digits.length() > 0) {
            SipCallDelegate.getInstance(getApplicationContext()).placeCall(digits, isapp2app);
        }
    }

    /**
     * Shows a two-item list whose second label gets the rate suffix. Choice 0 places an app-to-app
     * call and choice 1 an outgoing call.
     */
    private void placeCallOptions(String number, final String digits) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Call By");

        String[] calltypes = {"mBuzzz Talk Free", "mBuzzz Out"};

        if (number != null) {
            calltypes[1] += number;
        }

        builder.setItems(calltypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        placeCall(digits, true);
                        break;
                    case 1:
                        placeCall(digits, false);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog optionscalldialog = builder.create();
        optionscalldialog.show();
    }

    /**
     * Below API 23 it returns true without checking. Otherwise it collects each of five
     * permissions not yet granted, and if any are missing it arms the timer, requests them and
     * returns false.
     */
    private boolean checkAppPermissions() {
        boolean permissions = true;
        int i = 0;
        ArrayList<String> permissionList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.READ_CONTACTS);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.CALL_PHONE);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissionList.size() != 0) {
                permissions = false;
                String permlist[] = new String[permissionList.size()];

                for (String perm : permissionList)
                    permlist[i++] = perm;

                // The flag is raised and the timer armed just before the request. A result that
                // arrives within 500 ms finds the flag still set and sends the user to the grant
                // screen instead of retrying.
                mInvokeSettings = true;
                timerTask = new GoToSettingsForPerm();
                timer = new Timer(true);
                // Runs on a daemon timer thread; the first run cancels the timer, so the task
                // fires once.
                timer.scheduleAtFixedRate(timerTask, 500, 500);

                ActivityCompat.requestPermissions(this, permlist,
                        SIPCALL_ALLOW_PERMISSIONS);
            }
        }
        return permissions;
    }

    private class GoToSettingsForPerm extends TimerTask {
        public void run() {
            mInvokeSettings = false;

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        int j = 0;
        boolean perm = true;
        if (requestCode == SIPCALL_ALLOW_PERMISSIONS) {
            if (!mInvokeSettings) {
                for (String perms : permissions) {
                    if (grantResults[j++] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Please allow permissions to function consistently!", Toast.LENGTH_SHORT).show();
                        perm = false;
                        break;
                    }
                }
                if (perm) {
                    placeCall();
                }
            } else {
                invokeSettings();
            }
        }
    }

    @Override
    protected void onRestart() {
        // Clears the digits whenever the screen returns after being stopped, so a stale number is
        // not redialed.
        mDialedDigits.setText("");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mStatusObserver);
        super.onDestroy();
    }

    public void invokeSettings() {
        // Opens the grant screen with the message type for all missing permissions.
        Intent gotosettingstoperm = new Intent(this, GrantAccessActivity.class);
        gotosettingstoperm.putExtra("permission", GrantAccessActivity.GRANT_MESSAGE_TYPE_ALL_MISSING);
        startActivity(gotosettingstoperm);
    }

    /**
     * Its Handler is built on the thread that creates the activity, so onChange runs there and can
     * update the status label; state is read through the delegate's static getter.
     */
    class AccountStatusContentObserver extends ContentObserver {

        public AccountStatusContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            notifyRegistrationState(SipCallDelegate.getRegistrationStat(getApplicationContext()));
        }
    }

    /**
     * Fetches a rate off the main thread; the task kind is fixed at construction and selects the
     * switch branch in both phases.
     */
    private class ASyncTaskFeedValues extends AsyncTask<String, Void, String> {
        int task;
        String number;

        ASyncTaskFeedValues(int t) {
            task = t;
        }

        @Override
        protected String doInBackground(String... query) {
            String opCode;
            String GetRatePassword = null;
            switch (task) {
                case ASYNCTASK_READ_RATE:
                    number = query[0];
                    GetRatePassword = "https://rates.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";
                    if ("030517".equals("0")) {
                        opCode = mPreferences.getString("opCode", "0");
                    } else {
                        opCode = "030517";
                    }
                    // Fills the URL template: user and pass are URI-encoded from preferences, and
                    // the destination is reduced to digits.
                    GetRatePassword =
                            GetRatePassword.replace("$USER$", Uri.encode(mPreferences.getString("user", "")))
                                    .replace("$PASS$", Uri.encode(mPreferences.getString("pass", "")))
                                    .replace("$OPCODE$", opCode)
                                    .replace("$DEST$", query[0].replaceAll("[^\\d]", ""));
                    break;
            }
            HTTPOrHTTPSConnectAndStream downloader = new HTTPOrHTTPSConnectAndStream();
            // The downloader returns the body as text; onPostExecute treats "error" and "timeout"
            // as failures.
            return downloader.getJSONFeed(GetRatePassword);
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure a snackbar appears only when there is no network; other failures leave
            // the label as it was.
            if (result.equals("error") || result.equals("timeout")) {
                // check network connection
                // if is no network connection then post no network connection
                // or else ignore
                boolean networkstate = HTTPOrHTTPSConnectAndStream.checkNwConnection(getApplicationContext());
                if (!networkstate) {
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.CRLDialPad);
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_internet), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            } else {
                switch (task) {
                    case ASYNCTASK_READ_RATE:
                        String status;
                        try {
                            JSONObject resObject = new JSONObject(result);
                            status = resObject.getString("Status");

                            if (status
                                    .equalsIgnoreCase("success")) {
                                // Records the current text, not the queried number, so later edits
                                // that still contain it skip new queries.
                                mLastQueriedNumber = mDialedDigits.getText().toString();
                                setRateForNumber(resObject.getString("Rate"));
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only logged; the rate label keeps
                            // its previous text.
                            e.printStackTrace();
                        }
                }
            }
        }
    }

    /**
     * Sends a one-way push naming the callee as "OTT" plus the number; with no onPostExecute, the
     * reply is discarded.
     */
    public class pokeOtherUserAsync extends AsyncTask<String, Void, String> {
        public pokeOtherUserAsync() {
        }

        @Override
        protected String doInBackground(String... mToOrFromUser) {
            String fromToNotificationLink = "http://push.example/Pushnotification/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";
            fromToNotificationLink = fromToNotificationLink
                    .replace("$USER$", "OTT" + mToOrFromUser[0])
                    .replace("$MESSAGE$", "sip")
                    .replace("$OPCODE$", "030517")
                    .replace("$TITLE$", "wakeup");
            System.out.println("Alex call pocked mToOrFromUser="
                    + mToOrFromUser[0] + " link=" + fromToNotificationLink);
            HTTPOrHTTPSConnectAndStream downloader = new HTTPOrHTTPSConnectAndStream();
            return downloader.getJSONFeed(fromToNotificationLink);
        }
    }
}
