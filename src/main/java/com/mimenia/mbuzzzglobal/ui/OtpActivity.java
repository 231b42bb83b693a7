/*
 * Verifies a phone number with a one-time code. On start it checks the SMS read permission and
 * requests a code from the URL passed in the intent. The code is then read from an incoming SMS
 * broadcast or typed into the PIN field. Every network call runs through ReadJSONFeedTasks, whose
 * task code sends the response to requestOTP, verifyOTP, pushNotificationRegister or webRegister
 * on the UI thread. A successful verification stores the returned subscriber id and password,
 * turns them into a SIP account row through buildAccount and saveAccount, and fires push, IVR and
 * web registrations before moving to the profile screen.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.api.SipUri;
import com.mimenia.mbuzzzglobal.db.DBProvider;
import com.mimenia.mbuzzzglobal.models.Filter;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.PreferencesWrapper;
import com.mimenia.mbuzzzglobal.widgets.PinEntryEditText;
import com.mimenia.mbuzzzglobal.wizards.WizardIface;
import com.mimenia.mbuzzzglobal.wizards.WizardUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity {

    private PinEntryEditText mOtpEditText;
    private TextView mOtpResend;
    private Button mBtnAccess;
    private ProgressBar mProgressBarOTP;
    /**
     * Replaced with a new instance on each showProgressBar call; cancelled by cancelProgressBar
     * and by the SMS receiver once a code has been read.
     */
    private Timer mProgresstimer;
    /**
     * Created in onResume and unregistered in onPause, so SMS codes are picked up only while this
     * screen is in the foreground.
     */
    private BroadcastReceiver mIntentReceiver;

    /**
     * Task codes passed to ReadJSONFeedTasks; onPostExecute switches on them to choose the
     * response handler, and TASK_SET_IVR has no case there, so IVR responses are dropped.
     */
    final int TASK_OTP_REQUEST = 0;
    final int TASK_OTP_VERIFY = 1;
    final int TASK_SET_IVR = 2;
    final int TASK_PUSH_REG = 3;
    final int TASK_WEB_REG = 4;

    /**
     * URL for requesting a code, taken from the OTP_REQUEST_API intent extra and reused unchanged
     * for resend.
     */
    String requestotp;
    /**
     * Database id of the SIP account to edit; -1 when the intent carries no "id" extra.
     */
    private long mAccountId;
    private String status;

    /**
     * Loaded in onCreate from mAccountId and completed by buildAccount; saveAccount inserts it
     * when its id is -1 and updates it otherwise.
     */
    protected SipProfile account = null;

    /**
     * exit and seconds implement double-back-to-close: exit marks that one press happened, and
     * seconds holds that press's time in whole epoch seconds.
     */
    int exit = 0;
    long seconds = 0 ;

    String regId = "";
    String deviceId = "";
    private SharedPreferences preferences;
    private String mMobileNo;
    private String mCountryCode,mCountryId;
    private Window window;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the READ_SMS request.
     */
    private int GET_STARTED_ALLOW_PERMISSIONS = 1;
    private String wizardId = "";
    private WizardIface wizard = null;
    private String mUser = "";
    private String mPass = "";
    /**
     * Stays true from a permission request until goToSettingsForPerm runs 500 ms later; a result
     * that arrives while it is still true sends the user to GrantAccessActivity.
     */
    private boolean mInvokeSettings = true;
    private String phoneNo;
    /**
     * Daemon timer that runs goToSettingsForPerm; the task cancels it and nulls it after its first
     * run.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set by requestOTP when the server message mentions signup; makes validateOTP use the
     * user-creation link instead of the validation link.
     */
    private boolean newregister = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        mOtpEditText = (PinEntryEditText) findViewById(R.id.ETEnterOTP);
        mOtpResend = (TextView) findViewById(R.id.TVResend);
        mBtnAccess = (Button) findViewById(R.id.btnAccess);
        mProgressBarOTP = (ProgressBar) findViewById(R.id.progressBarOTP);
        // Holds the phone number, link templates, server addresses and credentials that the
        // methods below read and write.
        preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        phoneNo = preferences.getString("phoneNo", "");

        TextView otpinfo = (TextView) findViewById(R.id.TVOTPInfo);
        // Puts the stored phone number into the $PHONENO$ placeholder of the info text.
        otpinfo.setText(getString(R.string.otp_info).replace("$PHONENO$",phoneNo));

        Intent intent = getIntent();
        mAccountId = intent.getLongExtra("id", -1);
        // Must be read before getStarted, which executes this URL at once when READ_SMS is already
        // granted.
        requestotp = intent.getStringExtra("OTP_REQUEST_API");

        mMobileNo = intent.getStringExtra("mobilenumber");
        mCountryCode = intent.getStringExtra("countrycode");
        mCountryId = intent.getStringExtra("countryid");

        // Requests the code now, or starts the permission request whose result handler requests it
        // later.
        getStarted();

        //Wizard created
        setWizardId(intent.getStringExtra("wizard"));

        // The profile loaded here is rebuilt and stored by saveAccount only after the code has
        // been verified.
        account = SipProfile.getProfileFromDbId(this, mAccountId, DBProvider.ACCOUNT_FULL_PROJECTION);

        //Verify button click
        mBtnAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces are stripped, so a code entered as "12 34" reaches validateOTP as "1234".
                String otp = mOtpEditText.getText().toString().trim().replace(" ", "");
                validateOTP(otp);
            }
        });

        mOtpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        mOtpResend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Resend repeats the permission check, so without READ_SMS it reopens the request
                // instead of sending.
                if(checkAppPermissions()){
                    showProgressBar();
                    new ReadJSONFeedTasks(TASK_OTP_REQUEST).execute(requestotp);
                }
            }
        });

    }

    /**
     * Sends the entered or SMS-read code to the server. It needs an active connection and exactly
     * four characters, and it builds the URL from a preference template, choosing the
     * user-creation template when requestOTP flagged a new signup. The response reaches verifyOTP
     * through TASK_OTP_VERIFY.
     */
    private void validateOTP(String otp) {

        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // Returns before any URL is built, so no task starts while offline.
        if (info == null || !info.isConnected()) {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection),Toast.LENGTH_SHORT).show();
            return;
        }

        String opcode = "030517";
        if(opcode.equals("0")){
            opcode = preferences.getString("opCode", "0");
        }

        // Example: "1234" is sent, while "123" or "12345" only shows the toast.
        if(otp.length() == 4) {

            String validateorusercreate;
            if(newregister)
            {
                // New users are created with empty first, middle and last names in this template.
                validateorusercreate = preferences.getString("otpusercreationlink", "")
                        .replace("$PHNO$", phoneNo)
                        .replace("$OTP$", otp)
                        .replace("$FIRSTNAME$","")
                        .replace("$MIDNAME$","")
                        .replace("$LASTNAME$","")
                        .replace("$OPCODE$", opcode);
            } else {
                validateorusercreate = preferences.getString("otpvalidationlink", "")
                        .replace("$PHNO$", phoneNo)
                        .replace("$OTP$", otp)
                        .replace("$OPCODE$", opcode);
            }
            new ReadJSONFeedTasks(TASK_OTP_VERIFY).execute(validateorusercreate);

        } else{
            Toast.makeText(getApplicationContext(), "Enter valid otp.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blocks every touch on the window with FLAG_NOT_TOUCHABLE, shows the spinner and info texts,
     * and greys the resend link. After 18 seconds a posted runnable calls
     * cancelProgressBar(false), which lifts the block and re-enables resend whether or not a
     * response has arrived.
     */
    private void showProgressBar() {
        // Kept in a field so cancelProgressBar and onStop can clear the flag later.
        window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mProgressBarOTP.setVisibility(View.VISIBLE);
        findViewById(R.id.TVProgressbarText).setVisibility(View.VISIBLE);
        findViewById(R.id.TVOTPInfo).setVisibility(View.VISIBLE);
        mProgresstimer = new Timer();
        mOtpResend.setTextColor(getResources().getColor(R.color.hint_color));
        // 18000 ms fallback that unblocks the screen even if the request never returns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                cancelProgressBar(false);
                return;
            }
        }, 18000);
    }

    /**
     * Reverses showProgressBar. With otpreceived true the resend link stays disabled and grey
     * because the code was accepted; with false it is re-enabled in the normal colour so the user
     * can ask again.
     */
    private void cancelProgressBar(boolean otpreceived) {
        if (mProgresstimer != null) {
            mProgresstimer.cancel();
        }
        mProgressBarOTP.setVisibility(View.INVISIBLE);
        findViewById(R.id.TVProgressbarText).setVisibility(View.INVISIBLE);
        findViewById(R.id.TVOTPInfo).setVisibility(View.INVISIBLE);
        // window stays null until showProgressBar has run at least once.
        if(window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        if(otpreceived) {
            mOtpResend.setEnabled(false);
            mOtpResend.setTextColor(getResources().getColor(R.color.hint_color));
        } else {
            mOtpResend.setEnabled(true);
            mOtpResend.setTextColor(getResources().getColor(R.color.font_name));
        }
    }

    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Called from onCreate; the resend listener and onRequestPermissionsResult repeat the same
     * permission-then-request sequence.
     */
    public void getStarted() {
        if (checkAppPermissions()) {
            showProgressBar();
            new ReadJSONFeedTasks(TASK_OTP_REQUEST).execute(requestotp);
        }
    }

    /**
     * Returns true when the device is below Android 6.0 or READ_SMS is granted. Otherwise it
     * starts the goToSettingsForPerm timer, asks for the permission and returns false, so the
     * caller does not request a code yet; onRequestPermissionsResult makes that request later.
     */
    private boolean checkAppPermissions(){
        boolean status = true;

        // Android M (6.0) and above dangerous permission check
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Adding all the permissions into the dynamic array,
            // which are not in PERMISSION_GRANTED state

            ArrayList<String> permissionList = new ArrayList<>();

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED)
                permissionList.add(Manifest.permission.READ_SMS);

            if (permissionList.size() != 0) {
                // Place all the non granted permissions
                String[] permlist = new String[permissionList.size()];
                int i = 0;
                for (String permission: permissionList) {
                    permlist[i++] = permission;
                }
                // Reset before each request so that an answer arriving too quickly, which means no
                // dialog was shown, can be detected.
                mInvokeSettings = true;
                timerTask = new goToSettingsForPerm();
                timer = new Timer(true);
                // First run is 500 ms from now, and the task cancels the timer on that run, so it
                // acts only once.
                timer.scheduleAtFixedRate(timerTask, 500,500);
                ActivityCompat.requestPermissions(this,
                        permlist, GET_STARTED_ALLOW_PERMISSIONS);
                status = false;
            }
        }

        return status;
    }

    /**
     * Branches on mInvokeSettings. If goToSettingsForPerm has not run yet, the user goes to
     * GrantAccessActivity. Otherwise a denied entry shows a toast and asks again through
     * checkAppPermissions, and a full grant requests the code. Example: a denial 200 ms after the
     * request leads to invokeSettings; a denial after 2 s leads to the toast and a new request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        if(requestCode == GET_STARTED_ALLOW_PERMISSIONS){
            if (!mInvokeSettings) {
                boolean showGetStarted = true;
                // Stops at the first denied entry, so only one toast and one new request are made.
                for(int i = 0; i < grantResults.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(this, "Please allow permissions to validate OTP automatically!",Toast.LENGTH_SHORT).show();
                        showGetStarted = false;
                        checkAppPermissions();
                        break;
                    }
                }

                if(showGetStarted) {
                    showProgressBar();
                    new ReadJSONFeedTasks(TASK_OTP_REQUEST).execute(requestotp);
                }
            } else {
                invokeSettings();
            }
        }
    }

    /**
     * Finishes this screen after launching GrantAccessActivity with the SMS message type, so going
     * back does not return here.
     */
    public void invokeSettings(){
        Intent getStartedIntent = new Intent(this, GrantAccessActivity.class);
        getStartedIntent.putExtra("permission", GrantAccessActivity.GRANT_MESSAGE_TYPE_SMS);
        startActivity(getStartedIntent);
        this.finish();
    }

    /**
     * Resolves the wizard class for the id and instantiates it. A null, unknown or
     * non-instantiable id falls back once to "EXPERT", and the wId check stops that recursion at
     * two levels. False is returned only when "EXPERT" itself fails, which leaves wizard
     * unchanged. On success it stores wizardId and sets the action bar icon.
     */
    private boolean setWizardId(String wId) {
        if (wId == null) {
            return setWizardId("EXPERT");
        }
        WizardUtils.WizardInfo wizardInfo = WizardUtils.getWizardClass(wId);
        if (wizardInfo == null) {
            // Loosy recovery
            if (!wId.equals("EXPERT")) {
                return setWizardId("EXPERT");
            }
            return false;
        } else {
            try {
                wizard = (WizardIface) wizardInfo.classObject.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                if (!wId.equals("EXPERT")) {
                    return setWizardId("EXPERT");
                }
                return false;
            }
            wizardId = wId;
            if (getActionBar() != null) {
                getActionBar().setIcon(WizardUtils.getWizardIconRes(wizardId));
            }
            return true;
        }
    }

    /**
     * The account is always stored with the wizard name "BASIC", whatever setWizardId chose.
     */
    public void saveAccount() {
        saveAccount("BASIC");
    }

    /**
     * Runs buildAccount first so the row holds the current credentials and server addresses. A new
     * account (id -1) is inserted, its id is parsed from the returned URI, and the wizard's
     * default filters are inserted with that id. An existing account is updated in place. Both
     * paths apply the wizard's default preferences between startEditing and endEditing.
     */
    private void saveAccount(String wizardId) {
        PreferencesWrapper prefs = new PreferencesWrapper(getApplicationContext());
        boolean needRestart = false;

        // Ensure map have latest name/values
        account = buildAccount(account);
        account.wizard = wizardId;

        // Save account
        if (account.id == -1) {
            Uri uri_result;
            // Ensure the default values are correct for this wizard
            prefs.startEditing();
            wizard.setDefaultParams(prefs);
            prefs.endEditing();

            // Default values for new accounts
            applyNewAccountDefault(account);
            // We could not use the uri with id since it's not set...
            uri_result = getContentResolver().insert(SipProfile.ACCOUNT_URI,
                    account.getDbContentValues());
            // The id must be set before the filter rows, which refer to it through filter.account.
            account.id = ContentUris.parseId(uri_result);

            List<Filter> filters = wizard.getDefaultFilters(account);
            if(filters != null) {
                for (Filter filter : filters) {
                    filter.account = (int) account.id;
                    getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
                }
            }

            // Only a newly inserted account can ask for a restart; an update never sends the
            // broadcast.
            needRestart = wizard.needRestart();

        } else {
            prefs.startEditing();
            wizard.setDefaultParams(prefs);
            prefs.endEditing();
            getContentResolver()
            .update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
                    account.id), account.getDbContentValues(), null, null);
        }

        // Maybe service should handle this case to not restart
        if (needRestart) {
            Intent intent = new Intent("com.mimenia.mbuzzzglobal.service.ACTION_SIP_REQUEST_RESTART");
            sendBroadcast(intent);
        }
    }

    /**
     * Gives an RFC 5626 account a random instance id in the form "<urn:uuid:...>", and only when
     * it has none, so an existing id is kept.
     */
    private void applyNewAccountDefault(SipProfile account) {
        // If use rfc 5626
        if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
            String autoInstanceId = UUID.randomUUID().toString();
            account.rfc5626_instance_id = "<urn:uuid:"+autoInstanceId+">";
        }
    }

    /**
     * Fills the profile from preferences and SipManager statics and returns the same object. When
     * a SIP address is stored it is used with SipManager.SIP_PORT; otherwise the plain IP address
     * is used with SipManager.PORT_NUM. Example: user 1001, SIP host H and an empty port give
     * acc_id "<sip:1001@H:5060>" and reg_uri "sip:H:5060". The outbound proxy always uses IP and
     * PORT_NUM and is set only when IP is non-empty.
     */
    public SipProfile buildAccount(SipProfile account) {
        String IP = preferences.getString("IpAddress", "");
        String SIP_IP = preferences.getString("sipIpAddress", "");

        if (SIP_IP.length() > 0)
        {
            // Writes the default back into the shared static, so later readers of SIP_PORT also
            // see "5060".
            if(SipManager.SIP_PORT.length() == 0)
                SipManager.SIP_PORT = "5060";

            // SIP Account
            account.acc_id = "<sip:" + SipUri.encodeUser(SipManager.USERNAME) + "@" + SIP_IP + ":" + SipManager.SIP_PORT + ">";

            account.reg_uri = "sip:" + SIP_IP + ":" + SipManager.SIP_PORT;
        }
        else
        {
            // SIP Account
            account.acc_id = "<sip:" + SipUri.encodeUser(SipManager.USERNAME) + "@" + IP + ":" + SipManager.PORT_NUM + ">";

            account.reg_uri = "sip:" + IP + ":" + SipManager.PORT_NUM;
        }

        // Outbound Proxy
        if(IP.length() > 0){
            String regUriOutBoundProxy = "sip:" + IP + ":" +
                    SipManager.PORT_NUM;
            account.proxies = new String[] {
                    regUriOutBoundProxy
            };
        }

        account.realm = "*";
        // verifyOTP sets mUser and mPass just before calling saveAccount, so this must run after
        // verification.
        account.username = mUser;
        account.data = mPass;
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 1;
        return account;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered on every resume and removed in onPause, so one registration
        // is active while the screen is visible.
        IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");

        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The SMS body arrives in the "get_msg" extra.
                String msg = intent.getStringExtra("get_msg");
                if(msg.contains("OTP"))
                {
                    // Extract the OTP digits from the message body
                    String otp = null;
                    boolean found = false;

                    // Splits on runs of non-digits, so "Your OTP is 4821." yields "" and "4821".
                    String[] extractednums = msg.split("\\D++");
                    // Takes the first run of at least four digits; a second such run makes the
                    // code ambiguous and the message is ignored. Example: "OTP 1234 ref 56789"
                    // returns when it reaches "56789".
                    for(int i = 0; i< extractednums.length; i++){
                        if(extractednums[i].length() >= 4){
                            if(found){
                                return;
                            }
                            otp = extractednums[i];
                            found = true;
                        }
                    }

                    if(found){
                        // Longer runs such as "123456" are found but never used.
                        if(otp.length() == 4)
                        {
                            // Shows the code in the field, then verifies it without a button
                            // press.
                            mOtpEditText.setText(otp);
                            mProgresstimer.cancel();

                            validateOTP(otp);
                        }
                    }
                }
            }
        };
        registerReceiver(mIntentReceiver, intentFilter);
    }


    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver(mIntentReceiver);
        super.onPause();
    }

    /**
     * The first press shows the close message and records the time; a second press within five
     * seconds finishes the screen. Example: presses at 100 s and 103 s close it because 103 < 105,
     * while a press at 106 s only restarts the window.
     */
    @Override
    public void onBackPressed(){
        long sec;
        Calendar c = Calendar.getInstance();
        sec = c.getTimeInMillis() / 1000;

        if(exit == 1 && sec < (seconds+5))
        {
            exit = 0;
            disconnect(true);
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.close_msg, Toast.LENGTH_LONG).show();
            exit = 1;
            seconds = sec;
        }
    }

    private void disconnect(boolean quit) {

        if (quit)
            finish();
    }

    @Override
    protected void onStop() {
        // Clears the touch block so a screen stopped mid-request does not leave the window
        // untouchable.
        if(window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {

            // The up arrow goes back to OtpPhoneActivity to enter the number again and finishes
            // this screen.
            case android.R.id.home:
                Intent mediaIntent = new Intent(getApplicationContext(), OtpPhoneActivity.class);
                startActivity(mediaIntent);
                finish();
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;

        }
        return retval;
    }

    //Async Task to access the web service
    public class ReadJSONFeedTasks extends AsyncTask<String, Void, String> {

        /**
         * One of the TASK_ codes; it selects the handler in onPostExecute.
         */
        int mtask;

        /**
         *
         * @param task
         * 0 - phone no send or otp resend
         * 1 - otp validation
         * 2 - ivr setup
         * 3 - push notification registration
         * 4 - web registration of the phone number
         */
        ReadJSONFeedTasks(int task) {
            super();
            mtask = task;
        }

        @Override
        public String doInBackground(String... urls) {
            // Only the first URL is fetched; the handlers treat the bodies "error", "timeout" and
            // "exception" as failure markers.
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // A null or "exception" result is dropped for every task, leaving any overlay to the
            // 18-second fallback.
            if(result != null && !result.equals("exception")) {
                switch (mtask) {
                    case TASK_OTP_REQUEST:
                        requestOTP(result);
                        break;

                    case TASK_OTP_VERIFY:
                        verifyOTP(result);
                        break;

                    case TASK_PUSH_REG:
                        pushNotificationRegister(result);
                        break;

                    case TASK_WEB_REG:
                        webRegister(result);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On "error" or "timeout" it shows a toast and unblocks the screen. Otherwise it only reads
     * "message" to detect a new signup, and the overlay stays until a code arrives or the fallback
     * runs.
     */
    private void requestOTP(String result) {
        if(result.equals("error"))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
        }
        else if(result.equals("timeout")){
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
        }
        else
        {
            String msg = null;

            try {
                JSONObject jsonObj = new JSONObject(result);

                msg = jsonObj.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A JSON error leaves msg null, which keeps the current registration mode.
            if(msg != null){
                if(msg.contains("signup")) {
                    newregister = true;
                }
            }
        }
    }

    /**
     * A "failure" status shows a toast and unblocks the screen. On success the order matters: the
     * credentials are stored and SipManager.USERNAME is set before saveAccount, because
     * buildAccount reads mUser, mPass and that static. The push, IVR and web registrations are
     * then started one after another without waiting for their results.
     */
    private void verifyOTP(String result) {
        if(result.equals("error"))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
        }
        else if(result.equals("timeout")){
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            cancelProgressBar(false);
        }
        else
        {
            try {
                JSONObject jsonObj = new JSONObject(result);

                String opcode = "030517";
                if(opcode.equals("0")){
                    opcode = SipManager.OPERATORCODE;
                }

                // A missing "status" throws into the catch, which only prints the trace.
                status = jsonObj.getString("status");

                if(status.equals("failure"))
                {
                    Toast.makeText(getApplicationContext(), "Wrong OTP entered.", Toast.LENGTH_SHORT).show();
                    cancelProgressBar(false);
                }
                else
                {
                    mUser = jsonObj.getString("subscriberId");
                    mPass = jsonObj.getString("password");

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("user", mUser);
                    editor.putString("pass", mPass);

                    // commit writes synchronously, so the credentials are on disk before the
                    // account row is built.
                    editor.commit();

                    SipManager.USERNAME = mUser;

                    // Save the account details
                    saveAccount();

                    // Push notification registration
                    String api = "https://push.example/notification/MultipleUserInsertion?deviCeType=ANDROID&deviceToken=$DEVICE_TOKEN$&deviceID=$DEVICE_ID$&subscriberId=$USER$&opcode=$OPCODE$"
                            .replace("$DEVICE_TOKEN$",Uri.encode(preferences.getString("reg_id", "")))
                            .replace("$DEVICE_ID$",Uri.encode(preferences.getString("build_id", "")))
                            .replace("$USER$", Uri.encode(mUser))
                            .replace("$OPCODE$","030517");

                    // The response is only logged, by pushNotificationRegister.
                    new ReadJSONFeedTasks(TASK_PUSH_REG).execute(api);

                    // Access ivr link
                    String ivrlink = preferences.getString("ivrlink", "")
                            .replace("$SELLANG$","English")
                            .replace("$USER$",mUser)
                            .replace("$PASS$",mPass)
                            .replace("$OPCODE$", opcode);

                    // onPostExecute has no case for this task, so its response is ignored.
                    new ReadJSONFeedTasks(TASK_SET_IVR).execute(ivrlink);

                    // Phone number web registration
                    String webreg = "https://dialer.example/dialer/WebRegistration?Mobile=$MOBILENO$&DialCode=$COUNTRYCODE$&CountryId=$COUNTRYID$&Password=$PASS$&OpCode=$OPCODE$"
                            .replace("$MOBILENO$",Uri.encode(mMobileNo))
                            .replace("$COUNTRYCODE$",Uri.encode(mCountryCode))
                            .replace("$COUNTRYID$",Uri.encode(mCountryId))
                            .replace("$PASS$", Uri.encode(mPass))
                            .replace("$OPCODE$", opcode);

                    new ReadJSONFeedTasks(TASK_WEB_REG).execute(webreg);

                    // Start the chat service
                    ChatController.startXMPPService(this);

                    // Schedule the background job
                    Intent scheinit = new Intent(OtpActivity.this, WakeUpServices.class);
                    scheinit.setAction("com.mimenia.mbuzzzglobal.service.action.schedulejob");
                    startService(scheinit);


                    // After 3 s the overlay is lifted with resend kept disabled, and this screen
                    // is replaced by ProfileActivity.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressBar(true);

                            Intent intent = new Intent(getApplicationContext(),ProfileActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },3000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the response only; it does not parse it or change the UI.
     */
    private void pushNotificationRegister(String result) {
        Log.d("OtpActivity"," Push notification register result="+result);
    }
    /**
     * Reports only failures; any other body is accepted without parsing, and the progress state is
     * left alone.
     */
    private void webRegister(String result) {
        if(result.equals("error"))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
        }
        else if(result.equals("timeout")){
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
        }
    }

    // A permission result arriving before this task runs means no dialog was shown,
    // so the user is sent to the settings screen instead.
    private class goToSettingsForPerm extends TimerTask {

        @Override
        public void run() {
            // Once this is false, later permission results are handled as answers from a shown
            // dialog.
            mInvokeSettings = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
