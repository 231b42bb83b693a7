/*
 * Shows the call history screen: on creation it copies stored preferences into SipManager's static
 * settings, then fills a RecyclerView either from a one-time server CDR request or from the local
 * CDR database, and reloads it on resume and, in hybrid mode, on a local "cdr_db_updated"
 * broadcast. Every list passes through refreshRHList, which merges phone-book names, formats start
 * dates with dateFormatter and installs a new RVHistoryAdapter. Tapping a row places a call; if
 * the number maps to a chat user, a push is sent and a rate lookup runs before a dialog offers an
 * app-to-app or an outbound call. Missing permissions are requested first, and a remembered row
 * index lets the call resume once they are granted. The activity also hosts the drawer and bottom
 * navigation and a feedback e-mail, and it binds to WakeUpServices to start polling.
 */
package com.mimenia.mbuzzzglobal.ui.calllog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.InvitefriendActivity;
import com.mimenia.mbuzzzglobal.ui.ProfileEditActivity;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.chat.ChatListActivity;
import com.mimenia.mbuzzzglobal.ui.contacts.PhoneBookActivity;
import com.mimenia.mbuzzzglobal.ui.dialpad.DialPadActivity;
import com.mimenia.mbuzzzglobal.ui.recharge.CallCostActivity;
import com.mimenia.mbuzzzglobal.ui.recharge.PlanOffersActivity;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.ui.wallet.WalletActivity;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's recent call history along with the navigation drawer
 * and the bottom navigation.
 */
public class RecentHistoryActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemSelectedListener,
        RVHistoryAdapter.ClickEvents {

    // Async Tasks
    private final int ASYNCTASK_READ_RATE = 0;
    /**
     * Selects which branch ReadJSONFeedTask takes in doInBackground and onPostExecute: 0 fetches a
     * rate for one number, 1 fetches the whole call history once.
     */
    private final int ASYNCTASK_ONETIME_CALLHISTORY = 1;
    private BottomNavigationView mBottomNavigationView;
    private RecyclerView mRecyclerView;
    private RVHistoryAdapter mListAdapter;
    private ImageView mIMEmptyGuide;
    private TextView mTVEmptyGuide;
    /**
     * Indexed by month number minus one, so the "03" in a date string maps to index 2, "Mar".
     */
    String[] mMonthName = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
            "Dec"};
    /**
     * Backs the adapter; refreshRHList replaces this reference rather than filling it, and row
     * positions from click callbacks index into whichever list is current.
     */
    private ArrayList<CalllogModel> mRecentCallsArr = new ArrayList<>();
    // Useful for Date/Time parsing
    private Calendar mCalDate = Calendar.getInstance();
    // Current year
    private String mYear = Integer.toString(mCalDate.get(Calendar.YEAR));
    // Today Day & Month
    private int mDay = mCalDate.get(Calendar.DATE);
    /**
     * Calendar months start at 0, so one is added to match the 1-based month in "yyyy-MM-dd"
     * strings; like mYear and mDay it is computed once when the activity object is built and is
     * not updated afterwards.
     */
    private int mMonth = mCalDate.get(Calendar.MONTH) + 1;
    // Data
    private RecyclerView.LayoutManager mLayoutManager;
    private ChatDBAdapter mdbAdapter;
    private SharedPreferences mPreferences;
    // Permissions
    private int SIPCALL_ALLOW_PERMISSIONS = 1;
    /**
     * Set to true just before a permission request; the GoToSettingsForPerm timer clears it after
     * 500 ms, and onRequestPermissionsResult uses it to choose between the settings screen and a
     * retry of the pending call.
     */
    private boolean mInvokeSettings = true;
    CalllogModel mListEntry;
    String mOpcode;
    /**
     * Guards the call-options dialog so that only the first of the rate result and the 1.2 s
     * fallback shows it; whichever runs first clears it.
     */
    private boolean mTriggercall;
    /**
     * Blocks a second call attempt for 2 s after one starts, so repeated taps do not place
     * overlapping calls.
     */
    private boolean nextcalldelay;
    /**
     * Set only when the activity is launched from a missed-call notification; onStart reads it
     * once to delay the service bind.
     */
    private boolean mActivityTriggerFromMissedcall = false;
    private CdrDataBaseAdapter mHandleCdrDBAdapter;
    Long mAccId;

    /**
     * Two way communication with Wakeup Service
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }

        @Override
        public void onServiceConnected(ComponentName cname, IBinder binder) {
            // The binder is cast to WakeUpServices.MyBinder, so this connection only works with a
            // service that returns that binder type.
            WakeUpServices wakeupservice = ((WakeUpServices.MyBinder) binder).getService();
            if (wakeupservice != null) {
                wakeupservice.actionPollServices();
            }
        }

    };
    private TimerTask timerTask;
    private Timer timer;

    /**
     * Asks the phone book for the display name of the first contact that matches the number;
     * returns null when the query gives no cursor or no contact matches.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        // PhoneLookup matches the number the way the contacts provider does, so differently
        // formatted versions of one number can find the same contact.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null,
                null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_history);


        // A "calledfrom" extra of "Missed Call" means the app may have been started cold, so the
        // dialer is initialized and WakeUpServices is started in its SIP-only mode before anything
        // else uses them.
        Intent intent = getIntent();
        if (intent != null) {
            String calledfrom = intent.getStringExtra("calledfrom");
            if (calledfrom != null && calledfrom.equals("Missed Call")) {
                Utils.initDialer(this);
                mActivityTriggerFromMissedcall = true;
                Intent serviceinit = new Intent(this, WakeUpServices.class);
                serviceinit.setAction("com.mimenia.mbuzzzglobal.service.action.siponly");
                startService(serviceinit);
            }
        }

        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        // Must run before the CDR sync and initializeCallList, because both read
        // SipManager.HYBRIDCDR, LOCALCDRDB and CDR_LINK, which are filled here.
        initializeSIPSettings();

        Toast.makeText(this, "Version : 1.0", Toast.LENGTH_SHORT).show();

        mHandleCdrDBAdapter = new CdrDataBaseAdapter(getApplicationContext());
        // In hybrid mode the local database is refreshed from the server in the background, and
        // the screen reloads when the "cdr_db_updated" broadcast arrives.
        if(SipManager.HYBRIDCDR) {
            CdrSyncIntentService.syncRecentCDR(this, SipManager.CDR_LINK, false);
        }
        initializeNavigationDrawer();
        initializeCallList();
        mAccId = mPreferences.getLong("acc_id", 0);

        /**
         * Opens the dial pad
         */
        FloatingActionButton dialbutton = (FloatingActionButton) findViewById(R.id.floatingDialButton);
        dialbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DialPadActivity.class);
                startActivity(intent);
            }
        });

        // get permissions needed
        checkAppPermissions();

    }

    /**
     * Copies each saved setting into a static field on SipManager, falling back to the default
     * given here when the key is absent (for example port "5060" and codec "G729"); later code
     * reads these statics instead of the preferences.
     */
    private void initializeSIPSettings() {
        SipManager.IP_ADDRESS = mPreferences.getString("IpAddress", "");
        SipManager.OPERATORCODE = mPreferences.getString("opCode", "");
        SipManager.SIP_IP_ADDRESS = mPreferences.getString("sipIpAddress", "");
        SipManager.SIP_PORT = mPreferences.getString("SipPort", "5060");
        SipManager.PORT_NUM = mPreferences.getString("Port", "5060");
        SipManager.BALANCE_LINK = mPreferences.getString("Balance", "");
        SipManager.CDR_LINK = mPreferences.getString("Cdr", "");
        SipManager.DIALER_NAME = mPreferences.getString("opcodeDialer", "A1Dialer");
        SipManager.TRANSFERFUND_LINK = mPreferences.getString("T_link", "");
        SipManager.RECHARGE_LINK = mPreferences.getString("R_link", "");
        SipManager.DISPLAYNUMUPDATE_LINK = mPreferences.getString("C_link", "");
        SipManager.UPD_LINK = mPreferences.getString("UpLink", "");
        SipManager.OTP_LINK = mPreferences.getString("OTP_link", "");
        SipManager.USER_AGENT = mPreferences.getString("useragent", "");
        SipManager.CODECCONFIG = mPreferences.getString("codec", "G729");
        SipManager.CONSOLE_LOGLEVEL = mPreferences.getInt("consolelog_level", 0);
        SipManager.LOCALCDRDB = mPreferences.getBoolean("LocalCdrDB", false);
        SipManager.HYBRIDCDR = mPreferences.getBoolean("Hibridcdr", false);
        SipManager.ENC_VALUE = mPreferences.getInt("Enc", 0);
        SipManager.COMP_VALUE = mPreferences.getInt("Comp", 0);
        SipManager.SIP_ENC_VALUE = mPreferences.getInt("sipEnc", 0);
        SipManager.SIP_COMP_VALUE = mPreferences.getInt("sipComp", 0);
        SipManager.UPD_LINK = mPreferences.getString("UpLink", "");
        SipManager.USERNAME = mPreferences.getString("user", "");
        SipManager.LOG_SYNC = mPreferences.getBoolean("LogSync", false);
        SipManager.LOGSYNC_LINK = mPreferences.getString("logsync_link", "");
        SipManager.ACL_LINK = mPreferences.getString("acllink", "");
        SipManager.ACL_LOG = mPreferences.getBoolean("activecalllogging", false);

    }


    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onStart.
        unbindService(mServiceConn);
        super.onDestroy();
    }

    private void loadNavHeader() {
        String nickname = mPreferences.getString("NICKNAME", "");
        String status = mPreferences.getString("STATUS", "");
        // The profile picture is keyed by the stored user name without its first three characters.
        Bitmap dip = ChatImageStore.getProfilePic(mPreferences.getString("user", "").substring(3));

        ((TextView) findViewById(R.id.TVHeaderTitle)).setText(nickname);
        ((TextView) findViewById(R.id.TVProfileStatus)).setText(status);

        ImageView dp = (ImageView) findViewById(R.id.IVHeaderPhoto);
        // set imageview corner radius
        if (dip != null) {
            // A circular drawable replaces the picture, and the tint from the placeholder branch
            // is cleared so it does not color the photo.
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(this.getResources(), dip);
            dr.setCircular(true);
            dp.clearColorFilter();
            if (dr != null) {
                dp.setImageDrawable(dr);
            }
        } else {
            // Without a stored picture, a tinted default account icon is shown.
            dp.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp));
            dp.setColorFilter(ContextCompat.getColor(this, R.color.iconBackground));
        }
    }

    private void initializeNavigationDrawer() {
        ///////////////////Hamburger Menu Setting/////////////////////////////////
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The header is reloaded every time the drawer opens, so a new nickname, status or
                // picture shows without restarting the activity.
                loadNavHeader();

            }
        };

        drawer.setDrawerListener(toggle);

        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Marks History as the current tab; onResume sets it again so the bar shows History after
        // returning from another tab's screen.
        mBottomNavigationView.setSelectedItemId(R.id.BNHistory);
        mBottomNavigationView.setSelected(true);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);
    }

    private void initializeCallList() {
        //Initialize the recycler view
        mRecyclerView = (RecyclerView) findViewById(R.id.RVRecentHistoryList);
        //Use Linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        //Set layout manager
        mRecyclerView.setLayoutManager(mLayoutManager);

        mIMEmptyGuide = (ImageView) findViewById(R.id.IMEmptyGuide);
        mTVEmptyGuide = (TextView) findViewById(R.id.TVEmptyGuide);

        // Starts with the empty list; refreshRHList later installs a new adapter holding the
        // loaded rows.
        mListAdapter = new RVHistoryAdapter(this, mRecentCallsArr);

        mRecyclerView.setAdapter(mListAdapter);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);

        if ("030517".equals("0"))
            mOpcode = mPreferences.getString("opCode", "0");
        else
            mOpcode = "030517";

        // Server mode: the CDR link is a template whose placeholders are filled with the saved
        // user, password, a fixed start time, the operator code and the end of today, and the JSON
        // result arrives through ReadJSONFeedTask's processCallRecords.
        if (!SipManager.LOCALCDRDB && !SipManager.HYBRIDCDR) {
            String cdr = SipManager.CDR_LINK;
            Date today = mCalDate.getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            cdr = cdr.replace("$USER$", mPreferences.getString("user", ""))
                    .replace("$PASS$", mPreferences.getString("pass", ""))
                    .replace("$FROMDATETIME$", "2017-01-01 00:00:00")
                    .replace("$OPCODE$", mOpcode)
                    .replace("$TODATETIME$", df.format(today) + " 23:59:59");
            new ReadJSONFeedTask(ASYNCTASK_ONETIME_CALLHISTORY).execute(cdr);
        } else {
            // Local or hybrid mode reads the grouped call log straight from the database on the
            // main thread.
            refreshRHList(mHandleCdrDBAdapter.getCalllogListWithGrouping());
        }
    }

    /**
     * Expects each entry's start date in raw "yyyy-MM-dd HH:mm:ss" form, because dateFormatter
     * rewrites it in place; passing a list that has already been shown would format the text a
     * second time. The list given here is changed in place and becomes the displayed list.
     */
    private void refreshRHList(ArrayList<CalllogModel> callslist) {
        // After the reversal, index 0 holds what was the last element of the database list;
        // checkforUpdateAndRefresh compares against that first row.
        if (SipManager.LOCALCDRDB || SipManager.HYBRIDCDR) Collections.reverse(callslist);
        for (Iterator<CalllogModel> it = callslist.iterator(); it.hasNext(); ) {
            mListEntry = it.next();

            // A stored name that is the number itself is not repeated in brackets
            if (mListEntry.getNumber().equals(mListEntry.getName())) mListEntry.setName(null);
            // Display names combine the phone-book name (or the number when there is none) with
            // any stored name in brackets; for example, contact "Home" with stored name "3"
            // becomes "Home (3)", and no contact with no stored name shows just the number.
            String name = RecentHistoryActivity.getContactName(this, mListEntry.getNumber());
            // If the contact name is empty
            if (name != null && name.length() == 0) {
                if (mListEntry.getName() != null) {
                    mListEntry.setName(mListEntry.getNumber() + " (" + mListEntry.getName() + ")");
                } else {
                    mListEntry.setName(mListEntry.getNumber());
                }
            } else if (name != null) {
                // If the list contains the name
                if (mListEntry.getName() != null && mListEntry.getName().length() > 0) {
                    mListEntry.setName(name + " (" + mListEntry.getName() + ")");
                } else {
                    mListEntry.setName(name);
                }
            } else {
                if (mListEntry.getName() != null && mListEntry.getName().length() > 0) {
                    mListEntry.setName(mListEntry.getNumber() + " (" + mListEntry.getName() + ")");
                } else {
                    mListEntry.setName(mListEntry.getNumber());
                }
            }
            //format the date and set
            mListEntry.setStartDate(dateFormatter(mListEntry.getStartDate()));
        }
        // From here on, handleClick and handleLongClick positions refer to this list.
        mRecentCallsArr = callslist;
        if (mRecentCallsArr.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            // The empty-list guide appears only until a non-empty history has been shown once;
            // after that the "cdrguideshown" flag keeps it hidden.
            if (!mPreferences.getBoolean("cdrguideshown", false)) {
                mIMEmptyGuide.setVisibility(View.VISIBLE);
                mTVEmptyGuide.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mIMEmptyGuide.setVisibility(View.GONE);
            mTVEmptyGuide.setVisibility(View.GONE);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("cdrguideshown", true);
            editor.commit();
        }
        // A fresh adapter is built each time instead of notifying the old one, so the view redraws
        // from the new list reference.
        mListAdapter = new RVHistoryAdapter(this, mRecentCallsArr);

        mRecyclerView.setAdapter(mListAdapter);

    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back with the drawer closed goes to the home screen instead of finishing the
            // activity.
            Intent a = new Intent();
            a.setAction(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            startActivity(a);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.my_profile) {
            Intent intent = new Intent(this, ProfileEditActivity.class);
            startActivity(intent);
        } else if (id == R.id.my_wallet) {
            Intent intent = new Intent(this, WalletActivity.class);
            startActivity(intent);
        } else if (id == R.id.call_rates) {
            Intent intent = new Intent(this, CallCostActivity.class);
            startActivity(intent);
        } else if (id == R.id.plans) {
            Intent intent = new Intent(this, PlanOffersActivity.class);
            startActivity(intent);
        } else if (id == R.id.invitefriend) {
            Intent intent = new Intent(this, InvitefriendActivity.class);
            startActivity(intent);
        } else if (id == R.id.menufeedback) {
            sendFeedBack();
        }
        else if (id == R.id.BNContacts) {
            Intent intent = new Intent(getApplicationContext(), PhoneBookActivity.class);
            startActivity(intent);
        } else if(id == R.id.BNChat) {
            Intent intent = new Intent(getApplicationContext(), ChatListActivity.class);
            startActivity(intent);
        }
        // The drawer is closed for every selection, including bottom-bar ones, and true marks the
        // item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void sendFeedBack() {
        // The recipient comes from the "supportemail" preference, falling back to a built-in
        // support address.
        String feedbackmail = mPreferences.getString("supportemail", "feedback@helpdesk.example");
        boolean cc = true;
        // A stored value of the form "address,!" followed by the built-in address means: send only
        // to the first address and do not CC the built-in one.
        if (feedbackmail.contains(",!feedback@helpdesk.example")) {
            String ml[] = feedbackmail.split(",!");
            feedbackmail = ml[0];
            cc = false;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                .fromParts(
                        "mailto", feedbackmail, null));

        // Otherwise the built-in address is added as CC unless it is already part of the
        // recipient.
        if (cc) {
            if (!feedbackmail.contains("feedback@helpdesk.example")) {
                emailIntent.putExtra(Intent.EXTRA_CC,
                        new String[]{"feedback@helpdesk.example"});
            }
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        // A chooser with no title lets the user pick any app that handles mailto.
        startActivity(Intent.createChooser(emailIntent, null));
    }


    /**
     * Remembers the last tapped row so onRequestPermissionsResult can retry the call after
     * permissions are granted; -1 means no call is pending.
     */
    private int mListId = -1;

    private void placeCall(final int listid) {
        mListId = listid;
        // When permissions are missing, checkAppPermissions starts a request and returns false;
        // the call is then retried only from onRequestPermissionsResult.
        if (checkAppPermissions()) {
            if (!nextcalldelay) {
                nextcalldelay = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextcalldelay = false;
                    }
                }, 2000);
                final String digits = mRecentCallsArr.get(listid).getNumber();
                // A non-null JID means the number belongs to a chat user, so both app-to-app and
                // outbound calls are offered; any other number goes straight to an outbound call.
                final String jid = getChatUserJID(digits);
                if (jid != null) {
                    // The push is sent to the local part of the JID, the text before the "@".
                    new pokeOtherUserAsync().execute(jid.split("@")[0]);
                    mTriggercall = true;
                    // The rate lookup and the 1.2 s timer below both try to show the call options;
                    // both run on the main thread, so the mTriggercall check lets only the first
                    // one through, and the timer's dialog has no rate.
                    new ReadJSONFeedTask(ASYNCTASK_READ_RATE).execute(digits);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mTriggercall) {
                                mTriggercall = false;
                                placeCallOptions(digits, null);
                            }
                        }
                    }, (1200));
                } else {
                    placeCall(digits, false);
                }
            }
        }
    }

    private void placeCall(String digits, boolean isapp2app) {
        // An empty number is ignored and no call is placed.
        if (digits.length() > 0) {
            SipCallDelegate.getInstance(this.getApplicationContext()).placeCall(digits, isapp2app);
        }
    }

    private void placeCallOptions(final String digits, final String rate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Call By");
        String[] calltypes = {"mBuzzz Talk Free", "mBuzzz Out"};
        if (rate != null) {
            // With a rate of "0.02", for example, the second option reads "mBuzzz Out -
            // $0.02p/min".
            calltypes[1] += " - $" + rate + "p/min";
        }
        builder.setItems(calltypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 places an app-to-app call (isapp2app true) and item 1 places an outbound
                // call.
                switch (which) {
                    case 0:
                        placeCall(digits, true);
                        break;
                    case 1:
                        placeCall(digits, false);
                        break;
                }
            }
        });
        AlertDialog callOptionDialog = builder.create();
        callOptionDialog.show();
    }

    private String getChatUserJID(String number) {
        String jid = null;
        // Numbers shorter than 8 characters are never looked up and give null.
        if (number.length() >= 8) {
            String numdigitsonly;
            String numaddedcountrycode = null;
            String countrycode = mPreferences.getString("countrycode", "91");
            int clen = countrycode.length();
            mdbAdapter = new ChatDBAdapter(this);
            mdbAdapter.open();
            // A number without a leading "+" is reduced to its digits and, when it does not
            // already start with the saved country code (default "91"), a second candidate with
            // the code prepended is built; for example "0123 456789" gives "0123456789" and
            // "910123456789".
            if (number.charAt(0) != '+') {
                numdigitsonly = number.replaceAll("[^\\d]", "");
                numaddedcountrycode = numdigitsonly;
                // substring(0, clen) needs at least clen digits; the length check above counts
                // characters, not digits.
                if (!countrycode.equals(numdigitsonly.substring(0, clen)))
                    numaddedcountrycode = countrycode + numdigitsonly;
            } else {
                numdigitsonly = number.replaceAll("[^\\d]", "");
            }
            // The digits-only form is tried first and the country-code form second; a candidate
            // counts only when hasChatHead returns 2, and the JID is that candidate followed by
            // the chat domain.
            if (mdbAdapter.hasChatHead(numdigitsonly + "@chat.example") == 2) {
                jid = numdigitsonly + "@chat.example";
            } else if (numaddedcountrycode != null && mdbAdapter.hasChatHead(numaddedcountrycode + "@chat.example") == 2) {
                jid = numaddedcountrycode + "@chat.example";
            }
            mdbAdapter.close();
        }
        return jid;
    }

    private boolean checkAppPermissions() {

        boolean result = true;
        ArrayList<String> permissionList = new ArrayList<String>();

        // Runtime permissions exist only from Android M, so older versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(android.Manifest.permission.READ_CONTACTS);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(android.Manifest.permission.CALL_PHONE);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // The list is copied into an array for requestPermissions, the 500 ms timer that
            // clears mInvokeSettings is started, and false tells the caller the request is still
            // pending.
            if (permissionList.size() != 0) {
                String[] permlist = new String[permissionList.size()];
                int j = 0;
                for (String i : permissionList) {
                    permlist[j++] = i;
                }
                mInvokeSettings = true;
                timerTask = new GoToSettingsForPerm();
                timer = new Timer(true);
                // Although the timer is set to repeat, GoToSettingsForPerm cancels it on its first
                // run, so it fires only once.
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, SIPCALL_ALLOW_PERMISSIONS);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == SIPCALL_ALLOW_PERMISSIONS) {
            // A result arriving after the timer fired is checked grant by grant: one denial shows
            // a toast, and full success resumes the call for mListId. A result arriving within 500
            // ms of the request opens GrantAccessActivity instead.
            if (!mInvokeSettings) {
                boolean permit = true;
                int i = 0;
                for (String permission : permissions) {
                    if (grantResults[i++] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Please allow permissions to function consistently!", Toast.LENGTH_SHORT).show();
                        permit = false;
                        break;
                    }
                }
                if (permit) {
                    if (mListId != -1)
                        placeCall(mListId);
                }
            } else {
                invokeSettings();
            }
        }
    }

    private void invokeSettings() {
        Intent intent = new Intent(this, GrantAccessActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the list reacts to database updates only
        // while the screen is in the foreground.
        if (SipManager.HYBRIDCDR)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    cdrUpdateRefreshList);
        super.onPause();
    }

    @Override
    protected void onStart() {
        // From a missed-call launch, the bind waits 1 s so the service started in onCreate can get
        // going; the flag is then cleared so later starts bind at once.
        if (!mActivityTriggerFromMissedcall) {
            Intent bindwakeupintent = new Intent(this, WakeUpServices.class);
            bindService(bindwakeupintent, mServiceConn, Context.BIND_IMPORTANT);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent bindwakeupintent = new Intent(getApplicationContext(), WakeUpServices.class);
                    bindService(bindwakeupintent, mServiceConn, Context.BIND_IMPORTANT);
                }
            }, 1000);
            mActivityTriggerFromMissedcall = false;
        }
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each return to the activity starts a new hybrid sync; its broadcast reloads the list
        // while the activity is resumed.
        if(SipManager.HYBRIDCDR)
            CdrSyncIntentService.syncRecentCDR(this, SipManager.CDR_LINK, false);
    }

    @Override
    protected void onResume() {
        Intent pollintent = new Intent(this, WakeUpServices.class);
        // The "poll" action is sent on every resume, in addition to the actionPollServices call
        // made when the bound service connects.
        pollintent.setAction("com.mimenia.mbuzzzglobal.service.action.poll");
        startService(pollintent);
        mBottomNavigationView.setSelectedItemId(R.id.BNHistory);
        if (SipManager.HYBRIDCDR)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    cdrUpdateRefreshList,
                    new IntentFilter("cdr_db_updated"));
        checkforUpdateAndRefresh();
        super.onResume();
    }

    /**
     * Reloads from the database only when it looks newer than the screen: the last database
     * entry's start date is formatted the way displayed rows are and compared with the first row;
     * an empty list or no last entry always reloads.
     */
    private void checkforUpdateAndRefresh() {
        if (!SipManager.LOCALCDRDB && !SipManager.HYBRIDCDR) return;
        CalllogModel lastEntry = mHandleCdrDBAdapter.getLastEntry();
        if (lastEntry != null && mRecentCallsArr.size() > 0) {
            if (!dateFormatter(lastEntry.mcallstartdate).equals(mRecentCallsArr.get(0).mcallstartdate))
                refreshRHList(mHandleCdrDBAdapter.getCalllogListWithGrouping());
        } else {
            refreshRHList(mHandleCdrDBAdapter.getCalllogListWithGrouping());
        }
    }

    /**
     * Formatting the date to be displayed on UI screen
     */
    String dateFormatter(String dateinput) {
        // Runs of whitespace become single spaces so the split yields a date part at index 0 and a
        // time part at index 1.
        dateinput = dateinput.replaceAll("\\s+", " ");
        String[] datentime = dateinput.split(" ");
        // TIME PART FORMATTING
        String time = datentime[1];
        // On a 12-hour device, "14:30:00" becomes "2:30 pm" (seconds dropped), "12:05:00" becomes
        // "12:05:00 pm" (seconds kept), and "09:15:00" becomes "09:15:00 am".
        if (!DateFormat.is24HourFormat(this)) {
            String[] times = time.split(":");
            int hour = Integer.valueOf(times[0]);
            if (hour >= 12) {
                if (hour == 12)
                    time += " pm";
                else {
                    time = Integer.toString(hour - 12) + ":" + times[1] + " pm";
                }
            } else {
                time += " am";
            }
        }

        // DATE PART FORMATTING
        if (mYear.equals((dateinput.substring(0, 4)))) {
            String month = Integer.toString(mMonth);
            String todate = Integer.toString(mDay);
            // Month and day are zero-padded to two digits so the built string matches the
            // "yyyy-MM-dd" date part.
            if (mMonth <= 9) month = "0" + month;
            if (mDay <= 9) todate = "0" + todate;
            if (!datentime[0].equals(mYear + "-" + month + "-" + todate)) {
                time = dateinput.substring(8, 10) + " " + mMonthName[Integer.valueOf(dateinput.substring(5, 7)) - 1] + " | " + time;

            }
        } else {
            time = dateinput;
        }
        return time;
    }

    /**
     * Asks for confirmation and, on OK, logs out completely through disconnect(true); the dialog
     * cannot be dismissed by touching outside it.
     */
    private void alertPopUp() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Message
        alertDialog.setMessage("Do you really want to exit?");

        alertDialog.setCancelable(false);
        // On pressing OK button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                disconnect(true);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Logging out: marks the app as quit, broadcasts an unregister request naming this activity,
     * disconnects XMPP, stores "check" as "off", closes the CDR database in local or hybrid mode,
     * and then closes every activity in the task on API 16 and later or just this one on older
     * versions.
     */
    private void disconnect(boolean quit) {
        if (quit) {
            (new PreferencesProviderWrapper(this)).setPreferenceBooleanValue(
                    "has_been_quit", true);
            Intent intent = new Intent("com.mimenia.mbuzzzglobal.service.ACTION_OUTGOING_UNREGISTER");
            intent.putExtra("outgoing_activity", new ComponentName(this,
                    RecentHistoryActivity.class));
            sendBroadcast(intent);
            XMPPHandler xmppHandler = XMPPHandler.getInstance();
            xmppHandler.disconnect();
            // Setting login off
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("check", "off");
            editor.commit();

            if (SipManager.LOCALCDRDB || SipManager.HYBRIDCDR)
                mHandleCdrDBAdapter.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        }
    }

    private BroadcastReceiver cdrUpdateRefreshList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each "cdr_db_updated" broadcast reloads the whole grouped list from the database.
            refreshRHList(mHandleCdrDBAdapter.getCalllogListWithGrouping());
        }
    };

    @Override
    public void handleClick(View v, int position) {
        switch (v.getId()) {
            // The photo, name and time views fall through to the same call action; only the info
            // icon opens the detail screen.
            case R.id.IVCallerPhoto:

            case R.id.TVCallerName:
            case R.id.TVCallTime:
                placeCall(position);
                break;
            case R.id.IVCallInfo:
                Intent i = new Intent(getApplicationContext(), CallDetailActivity.class);
                // The start date sent on is the already-formatted display text, not the raw
                // database value.
                i.putExtra("startdate", mRecentCallsArr.get(position).getStartDate());
                i.putExtra("number", mRecentCallsArr.get(position).getNumber());
                // Digits in brackets in the display name are sent as "mincallcount"; for example
                // "Home (3)" sends 3, while a name with no bracketed digits sends no count.
                Pattern pattern = Pattern.compile("[(](\\d+)[)]");
                String name = mRecentCallsArr.get(position).getName();
                if (name != null) {
                    Matcher m = pattern.matcher(name);
                    if (m.find()) {
                        i.putExtra("mincallcount", Integer.valueOf(m.group(1)));
                    }
                }
                startActivity(i);
                break;
        }
    }

    @Override
    public void handleLongClick(int position) {
        // Server rows carry no local row ids to delete
        if (mRecentCallsArr.get(position).mrowIds != null) showAlertDialog(mRecentCallsArr.get(position));
    }

    private void showAlertDialog(
            final CalllogModel calllog) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage("Are you sure?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes every database row behind the grouped entry, then reloads the list so
                // the positions stay in step with the adapter.
                mHandleCdrDBAdapter.deleteByRowIds(calllog.mrowIds);
                refreshRHList(mHandleCdrDBAdapter.getCalllogListWithGrouping());
            }
        });
        String negativeText = getString(android.R.string.cancel);
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public String getEmailBody() {
        // Blank lines leave room for the user's message above the device and Android version
        // block.
        return "\n" + "\n" + "\n" + "\n" + "\n"
                + "\n" + " Regards" + "\n" + "\n" + "\n" + "\n" + "*Please keep below*" + "\n" +
                "-------------------------------------"
                + "\n" + "My Device = " + getDeviceName() + "\n" + "Android Version = "
                + Build.VERSION.RELEASE + "\n" +
                "-------------------------------------";

    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Models that already start with the manufacturer name are not prefixed again:
        // manufacturer "Acme" with model "Acme X1" gives "ACME X1", and model "X1" gives "ACME X1"
        // as well.
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    public String getEmailSubject() {
        String version = "1.0";
        // The subject is the app label, the fixed version string and SipManager.USERNAME, as in
        // "[Label] 1.0 (user)".
        return "[" + getApplicationInfo().loadLabel(getPackageManager()) + "] " +
                version + " (" + SipManager.USERNAME + ")";

    }

    /**
     * Runs one HTTP GET in the background and handles the reply on the main thread; the task code
     * passed to the constructor decides which URL is used and how the reply is parsed.
     */
    public class ReadJSONFeedTask extends AsyncTask<String, Integer, String> {

        String number;
        int task;

        ReadJSONFeedTask(int task) {
            super();
            this.task = task;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... urls) {
            String msg;
            if (task == ASYNCTASK_READ_RATE) {
                String url = "https://rates.service.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";
                // The number is kept so onPostExecute can offer the call options for the same
                // destination.
                number = urls[0];
                // User, password and destination are URI-encoded before they go into the query
                // string; the operator code is inserted as it is.
                url = url.replace("$USER$", Uri.encode(SipManager.USERNAME))
                        .replace("$PASS$", Uri.encode(mPreferences.getString("pass", "")))
                        .replace("$OPCODE$", mOpcode)
                        .replace("$DEST$", Uri.encode(urls[0]));
                msg = new HTTPOrHTTPSConnectAndStream().getJSONFeed(url);
            } else {
                msg = new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
            }
            return msg;
        }


        @Override
        protected void onPostExecute(String result) {
            // The stream helper reports failure with the strings "error" and "timeout"; in these
            // cases no dialog is shown here, so a pending call still relies on the 1.2 s fallback
            // in placeCall.
            if (result.equals("error")) {
                Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            } else if (result.equals("timeout")) {
                Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            } else {
                switch (task) {
                    case ASYNCTASK_READ_RATE:
                        String rate = null;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getString("Status").equalsIgnoreCase("success")) {
                                rate = jsonObject.getString("Rate");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block shows the options even when parsing fails or the
                            // status is not success; the rate is then null and the outbound option
                            // has no price.
                            if (mTriggercall) {
                                mTriggercall = false;
                                placeCallOptions(number, rate);
                            }
                        }
                        break;
                    case ASYNCTASK_ONETIME_CALLHISTORY:
                        processCallRecords(result);
                        break;
                }
            }
        }

        private void processCallRecords(String result) {
            ArrayList<CalllogModel> arrayList = new ArrayList<>();
            try {
                String str;
                JSONObject values = new JSONObject(result);

                if (values.getString("status").equals("success")) {
                    str = values.getString("message");
                    // Records are read only when the trimmed message is exactly "records found";
                    // any other message leaves the screen unchanged.
                    if (!str.trim().equals("No records found") && str.trim().equals("records found")) {
                        str = values.getString("records");
                        JSONArray jsonArray = new JSONArray(str);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            mListEntry = new CalllogModel();
                            // Name and number both start as the destination alias; refreshRHList
                            // then clears the name because it equals the number, so the row shows
                            // the phone-book name or the bare number.
                            mListEntry.mname = mListEntry.mnumber = c.getString("originaldestinationalias");
                            mListEntry.mcallstartdate = c.getString("startdate");
                            mListEntry.mcallstartdate += " " + c.getString("starttime");
                            // A value such as "00:01:20 Cost:0.05" splits into duration "00:01:20"
                            // and cost "0.05"; without " Cost:" the whole value is the duration
                            // and the cost is "0".
                            String[] durationcost = c.getString("durationcost").split(" Cost:");
                            mListEntry.mduration = durationcost[0];
                            if (durationcost.length == 2) {
                                mListEntry.mcost = durationcost[1];
                            } else {
                                mListEntry.mcost = "0";
                            }
                            arrayList.add(mListEntry);
                        }
                        // Runs only on the success path, so a reply with no records or a JSON
                        // error leaves the current list as it was.
                        refreshRHList(arrayList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fires once, 500 ms after a permission request: it clears mInvokeSettings and cancels its
     * timer so it does not repeat.
     */
    private class GoToSettingsForPerm extends TimerTask {

        @Override
        public void run() {
            mInvokeSettings = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Sends a priority push with message "sip" and title "wakeup" to the subscriber id "OTT" plus
     * the given user id, before an app-to-app call is offered; nothing is done with the reply.
     */
    public class pokeOtherUserAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... userids) {
            String url = "http://push.service.example/mbuzzzPushnotification/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";
            url = url.replace("$USER$", "OTT" + userids[0])
                    .replace("$MESSAGE$", "sip")
                    .replace("$OPCODE$", "030517")
                    .replace("$TITLE$", "wakeup");

            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(url);
        }


    }

}
