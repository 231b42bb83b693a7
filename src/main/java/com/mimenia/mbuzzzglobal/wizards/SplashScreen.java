/*
 * Runs the launch screen: it fetches dialer configuration from a remote JSON service, copies it
 * into the "MyPrefs" preferences and static SipManager fields, then routes the user onward.
 * onCreate starts ReadJSONFeedTask, whose onPostExecute parses and commits the configuration on
 * the main thread and then calls goNextOrFinish. That method opens the update screen; or, for a
 * stored user and password, starts the SIP, XMPP and wake-up services and shows call history; or
 * polls the country list through a Timer before opening the get-started screen; or finishes after
 * two seconds when no configuration was ever loaded. The preferences, user and pass fields read in
 * onCreate are shared by all of these steps.
 */
package com.mimenia.mbuzzzglobal.wizards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.api.SipUri;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.GetStartedActivity;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.util.AppUpdateActivity;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.Compatibility;
import com.mimenia.mbuzzzglobal.utils.CountryCodesList;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.utils.PreferencesWrapper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity shown at launch; it implements ServiceConnection with empty callbacks, so binding
 * results are ignored.
 */
public class SplashScreen extends Activity implements ServiceConnection {

    /**
     * Stored password, read once in onCreate; together with user it decides whether the services
     * are started.
     */
    String pass;
    CountryCodesList mCountryList;

    /**
     * Task and timer exist only while the country list is being polled; the task cancels the timer
     * and nulls it once loading ends either way.
     */
    private TimerTask mTimerTask;
    private Timer mTimer;

    /**
     * Created while the activity is built on the main thread, so runnables posted here from the
     * timer thread run on the main thread.
     */
    Handler mHandler = new Handler();
    private PreferencesProviderWrapper prefProviderWrapper;

    private final String TAG = SplashScreen.class.getCanonicalName();
    SharedPreferences preferences;
    /**
     * Stored user name, empty when none is saved; it also gates the account rewrite after a server
     * change.
     */
    String user;
    PreferencesWrapper preferencesWrapper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes before anything else so the splash layout is visible while the
        // network fetch runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initDialer();
        PreferencesProviderWrapper preferencesProviderWrapper = new PreferencesProviderWrapper(this);
        // Clears the quit flag on every launch, so a previous quit does not carry over into this
        // session.
        preferencesProviderWrapper.setPreferenceBooleanValue("has_been_quit",false);

        prefProviderWrapper = new PreferencesProviderWrapper(this);

        preferencesWrapper = new PreferencesWrapper(this);
        preferences =  getSharedPreferences("MyPrefs",MODE_PRIVATE);
        // Missing keys read as empty strings, which the length checks below treat as no user or
        // password.
        user = preferences.getString("user","");
        pass = preferences.getString("pass","");

        Log.d(TAG,"Jordan User="+user);

        // The two literals never match, so this test is true and the fetch runs whether or not a
        // user is stored.
        if(user.length() > 0 || !"030517".equals("0")) {
            String opcode;
            if("030517".equals("0")) {
                opcode = preferences.getString("opCode", "0");
            } else {
                // Because of the same literal comparison, the stored "opCode" is not read and the
                // code sent is always "030517".
                opcode = "030517";
            }
            // The revision saved by the last successful load is sent back, starting at "0" on a
            // first run.
            String revision = preferences.getString("Revision","0");
            // The placeholders are replaced in the template; for example opcode "030517" and
            // revision "4" give ...?opCode=030517&Revision=4.
            new ReadJSONFeedTask().execute("https://dialer-config.example/Service1.svc/GetDialerDetailsJson?opCode=$OPCODE$&Revision=$REVISION$"
                    .replace("$OPCODE$",opcode)
                    .replace("$REVISION$",revision));
        }
    }

    /**
     * Loads the country list singleton that CheckCountryListLoaded later polls; ChatImageStore and
     * Utils are built only for their construction with this context, and the instances are not
     * kept.
     */
    void initDialer() {

        mCountryList = CountryCodesList.getInstance();

        new ChatImageStore(this);
        new Utils(this);
    }

    /**
     * Chooses the next screen from preferences committed by onPostExecute, including values from
     * earlier runs if this fetch failed.
     */
    private void goNextOrFinish() {
        boolean updateAvailable = preferences.getBoolean("Update_available", false);
        if (updateAvailable) {
            String dialerVersion = preferences.getString("Dialer_version","0");
            // Parts after the first dot join its fraction, so "1.2" and "1.0.1" are above 1.0, which
            // opens the update screen. Double.valueOf throws NumberFormatException if the stored
            // version is not numeric.
            int dot = dialerVersion.indexOf('.') + 1;
            Double appver = Double.valueOf(dialerVersion.substring(0, dot) + dialerVersion.substring(dot).replace(".", ""));
            Double lastver = Double.valueOf("1.0");
            if(appver > lastver) {
                // Returns without finishing, so the splash stays under the update screen and no
                // services are started.
                showAlert();
                return;
            } else {
                // A version that is not above 1.0 clears the flag, so the update check is skipped
                // on later launches until a new fetch sets it again.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("Update_available", false);
                editor.commit();
            }
        }

        // "configload" is set only after a fully parsed successful response, on this run or an
        // earlier one.
        if (preferences.getBoolean("configload", false)) {
            if (user.length()>0 && pass.length() > 0) {
                // SIP and XMPP start before the two wake-up actions and the history screen so
                // calls and chat are available once the history opens.
                SipCallDelegate.startSIPService(getApplicationContext());
                ChatController.startXMPPService(SplashScreen.this);

                Intent scheinit = new Intent(this, WakeUpServices.class);
                scheinit.setAction("com.mimenia.mbuzzzglobal.service.action.schedulejob");
                startService(scheinit);

                Intent servicinit = new Intent(this, WakeUpServices.class);
                servicinit.setAction("com.mimenia.mbuzzzglobal.service.action.poll");
                startService(servicinit);

                Intent historyIntent = new Intent(this, RecentHistoryActivity.class);
                startActivity(historyIntent);
                finish();
            } else {
                // Poll until the country list has finished loading
                mTimerTask = new CheckCountryListLoaded();
                mTimer = new Timer(true);
                mTimer.scheduleAtFixedRate(mTimerTask, 500, 500);
            }
        } else {
            // Without any loaded configuration the app cannot go on, so it shows a notice and
            // closes after 2000 ms.
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            int SPLASH_TIME_OUT = 2000;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Broadcasts an unregister request naming RecentHistoryActivity as the outgoing activity; with
     * quit true it also saves "check" as "on" before finishing.
     */
    private void disconnect(boolean quit) {
        Intent intent = new Intent("com.mimenia.mbuzzzglobal.service.ACTION_OUTGOING_UNREGISTER");
        intent.putExtra("outgoing_activity",
                new ComponentName(this, RecentHistoryActivity.class));
        sendBroadcast(intent);
        if(quit) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("check", "on");
            editor.commit();
            finish();
        }
    }


    @Override
    public void onBackPressed() {
    }

    /**
     * Opens AppUpdateActivity on top of this activity without finishing it.
     */
    public void showAlert() {

        Intent intent = new Intent(this,AppUpdateActivity.class);
        startActivity(intent);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }



    /**
     * Fetches the configuration JSON on a background thread and applies it on the main thread.
     */
    public class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            // Only the first URL is used; the helper returns the response body or the words
            // "error" or "timeout".
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // On "error" or "timeout" nothing is parsed, and control goes straight to
            // goNextOrFinish.
            if (!result.equals("error") && !result.equals("timeout")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("Status");
                    if (status.equals("success")) {

                        // "data" holds a JSON object as a string, so it is parsed a second time.
                        JSONObject dataJson = new JSONObject(jsonObject.getString("data"));

                        // The previous server, port and codec values are read first so they can be
                        // compared with the new ones further down.
                        String prevencServer = preferences.getString("IpAddress","");
                        String prevSipServer = preferences.getString("sipIpAddress","");
                        String prevport = preferences.getString("Port","");
                        String prevsipport = preferences.getString("SipPort","");
                        String prevcodec = preferences.getString("codec","");
                        SharedPreferences.Editor editor = preferences.edit();
                        String newencServer,newport,sipServer,sipport,ptime;
                        // Any missing key throws JSONException before commit, so none of the
                        // editor's writes are saved, though SipManager fields assigned before that
                        // key keep their new values.
                        newencServer = dataJson.getString("Encryption_srvr");
                        SipManager.IP_ADDRESS = newencServer;
                        // Spaces are stripped from ports, so " 5060" is stored as "5060".
                        newport = dataJson.getString("Port").replace(" ", "");
                        SipManager.PORT_NUM = newport;

                        editor.putString("IpAddress", newencServer);
                        editor.putString("Port", newport);

                        sipServer = dataJson.getString("sipdomainip");
                        SipManager.SIP_IP_ADDRESS = sipServer;
                        editor.putString("sipIpAddress", sipServer);
                        sipport = dataJson.getString("SipPort").replace(" ", "");
                        editor.putString("SipPort", sipport);
                        SipManager.SIP_PORT = sipport;

                        ptime = dataJson.getString("ptime");
                        // An empty ptime leaves the current setting unchanged; a value is trimmed
                        // before being applied.
                        if(ptime != null && ptime.length() > 0) {
                            Compatibility.updateptime(getApplicationContext(), ptime.trim());
                        }

                        editor.putString("Balance", dataJson.getString("B_link"));
                        editor.putString("Cdr", dataJson.getString("Cdr_link"));
                        editor.putString("opcodeDialer", dataJson.getString("Name"));
                        editor.putString("T_link", dataJson.getString("T_link"));
                        editor.putString("R_link", dataJson.getString("R_link"));
                        editor.putString("C_link", dataJson.getString("C_link"));

                        SipManager.CDR_LINK = dataJson.getString("Cdr_link");
                        editor.putString("ivrlink", dataJson.getString("ivrlink"));

                        editor.putString("UpLink", dataJson.getString("Update_status_link"));
                        editor.putString("AuthenticateLink", dataJson.getString("AuthenticateLink"));
                        editor.putString("OTP_link", dataJson.getString("OTP_link"));


                        String acl_link = dataJson.getString("acllink");
                        editor.putString("acllink",acl_link);
                        SipManager.ACL_LINK = acl_link;

                        String acl_log = dataJson.getString("activecalllogging");

                        editor.putString("otpvalidationlink",dataJson.getString("otpvalidationlink"));
                        editor.putString("otpusercreationlink", dataJson.getString("otpusercreationlink"));

                        editor.putString("logsync_link", dataJson.getString("logsync_link"));
                        editor.putString("supportemail", dataJson.getString("supportemail"));

                        String new_agent = dataJson.getString("useragent");
                        editor.putString("useragent",new_agent);
                        prefProviderWrapper.setPreferenceStringValue("user_agent",new_agent);

                        String newcodec = dataJson.getString("Codec");
                        editor.putString("codec",newcodec);
                        SipManager.CODECCONFIG = newcodec;
                        String version = dataJson.getString("Dialer_version");
                        String update = dataJson.getString("Update_available");
                        // Only the exact string "True" counts as true here and in each flag below;
                        // "true" or "1" turn the flag off.
                        if(update.equals("True")){
                            editor.putBoolean("Update_available",true);
                        }else{
                            editor.putBoolean("Update_available",false);
                        }

                        editor.putString("Dialer_version",version);

                        String logLevel = dataJson.getString("consolelog_link");

                        // Only a one-character level such as "3" is parsed and stored; a longer or
                        // empty value leaves the saved level as it was.
                        if(logLevel !=null && logLevel.length()==1) {
                            int consoleLogLevel = Integer.valueOf(logLevel);

                            editor.putInt("consolelog_level", consoleLogLevel);
                            SipManager.CONSOLE_LOGLEVEL = consoleLogLevel;
                        }
                        if(dataJson.getString("Local_CDR").equals("True")){
                            editor.putBoolean("LocalCdrDB",true);
                            SipManager.LOCALCDRDB = true;
                        }else{
                            editor.putBoolean("LocalCdrDB",false);
                        }
                        if(dataJson.getString("Hibridcdr").equals("True")){
                            editor.putBoolean("Hibridcdr",true);
                            SipManager.HYBRIDCDR = true;
                        }else{
                            editor.putBoolean("Hibridcdr",false);
                            SipManager.HYBRIDCDR = false;
                        }
                        if(dataJson.getString("logsync").equals("True")){
                            editor.putBoolean("LogSync",true);
                            SipManager.LOG_SYNC = true;
                        }else{
                            editor.putBoolean("LogSync",false);
                            SipManager.LOG_SYNC = false;
                        }

                        if(dataJson.getString("EncryptionEnabled").equals("True"))
                        {
                            editor.putInt("Enc",1);
                            SipManager.ENC_VALUE = 1;

                        } else {
                            editor.putInt("Enc",0);
                            SipManager.ENC_VALUE = 0;
                        }

                        if(dataJson.getString("CompressionEnabled").equals("True"))
                        {
                            editor.putInt("Comp",1);
                            SipManager.COMP_VALUE = 1;
                        } else {
                            editor.putInt("Comp",0);
                            SipManager.COMP_VALUE = 0;
                        }

                        if(dataJson.getString("SIPEncryption").equals("True"))
                        {
                            editor.putInt("sipEnc", 1);
                            SipManager.SIP_ENC_VALUE = 1;
                        } else {
                            editor.putInt("sipEnc",0);
                            SipManager.SIP_ENC_VALUE = 0;
                        }

                        if(dataJson.getString("Sipcompression").equals("True"))
                        {
                            editor.putInt("sipComp", 1);
                            SipManager.SIP_COMP_VALUE = 1;
                        } else {
                            editor.putInt("sipComp",0);
                            SipManager.SIP_COMP_VALUE = 0;
                        }

                        // activecalllogging was read earlier, next to the ACL link, and is applied
                        // here like the other flags.
                        if(acl_log.equals("True")) {
                            editor.putBoolean("activecalllogging", true);
                            SipManager.ACL_LOG = true;
                        } else {
                            editor.putBoolean("activecalllogging",false);
                            SipManager.ACL_LOG = false;
                        }

                        if(dataJson.getString("otp").equals("True")) {
                            editor.putBoolean("otp", true);
                        } else {
                            editor.putBoolean("otp",false);
                        }

                        // The account row is rewritten only when a server or port changed and
                        // a user is stored.
                        if((!prevencServer.equals(newencServer) || !prevport.equals(newport) || !prevSipServer.equals(sipServer) || !prevsipport.equals(sipport)) && user.length() >= 1) {
                            String accId;
                            String regUri;
                            String[] proxy = null;

                           // Used as the proxy value when neither branch below sets a proxy.
                           String strip = "";
                            if(sipServer.length() > 0)
                            {
                                // An empty SIP port falls back to 5060 for the URIs and
                                // SipManager, but the empty value is what the editor already holds
                                // for "SipPort".
                                if(sipport.length()==0) {
                                    sipport = "5060";
                                    SipManager.SIP_PORT="5060";
                                }
                                accId = "<sip:" + SipUri.encodeUser(user) + "@"+sipServer+ ":"+sipport+">";
                                regUri = "sip:" + sipServer + ":"+sipport;
                            } else {
                                // With no SIP server, the encryption server and its port serve as
                                // both registrar and proxy.
                                accId = "<sip:" + SipUri.encodeUser(user) + "@"+newencServer+ ":"+newport+">";
                                regUri = "sip:" + newencServer + ":"+newport;
                                proxy = new String[1];
                                proxy[0] = regUri;
                            }


                            // A non-empty encryption server replaces any proxy set above, so
                            // registration always goes through it as outbound proxy.
                            if(newencServer.length() > 0) {
                                String regUriOutBoundProxy = "sip:" + newencServer + ":"+newport;
                                proxy = new String[1];
                                proxy[0] = regUriOutBoundProxy;
                            }

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("acc_id", accId);
                            contentValues.put("reg_uri", regUri);

                            if (proxy != null) {
                                // Proxies are stored as one string joined with "|"; here the array
                                // has one entry.
                                contentValues.put("proxy", TextUtils.join("|", proxy));
                            } else {
                                contentValues.put("proxy", strip);
                            }

                            // The account row is updated without a selection, so which rows change
                            // is left to the provider for that URI.
                            getContentResolver().update(SipProfile.ACCOUNT_URI, contentValues,null,null);
                        }

                        // Codec settings are rebuilt only when the codec string differs from the
                        // one stored before.
                        if(!prevcodec.equals(newcodec)) {
                            Compatibility.updateCodec(getApplicationContext(),preferencesWrapper,newcodec);
                        }

                        // Written last, so "configload" and the new revision are saved only after
                        // every key above was read without error.
                        editor.putBoolean("configload",true);
                        editor.putString("Revision", dataJson.getString("Revision"));
                        editor.commit();
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged; goNextOrFinish still runs with whatever was
                    // committed before.
                    e.printStackTrace();
                }
            }
            goNextOrFinish();
        }
    }

    /**
     * Runs on the Timer thread every 500 ms; a load state of 1 opens the get-started screen, -1
     * exits, and any other value keeps polling.
     */
    private class CheckCountryListLoaded extends TimerTask {
        public void run() {
            switch (mCountryList.getLoadStat()) {
                case 1 :
                    // Cancelling before navigating stops later ticks from starting a second
                    // activity or calling finish again.
                    if(mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    Intent intent = new Intent(SplashScreen.this, GetStartedActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case  -1 :
                    if(mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    exitApp();
                    break;
            }
        }
    }

    /**
     * Called from the Timer thread, so the toast is posted to mHandler, because Toast needs a
     * thread with a Looper; finish follows 2000 ms later through the same handler.
     */
    private void exitApp() {
        mHandler.post(new Runnable() { public void run() {
            Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
        }});
        int SPLASH_TIME_OUT = 2000;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
