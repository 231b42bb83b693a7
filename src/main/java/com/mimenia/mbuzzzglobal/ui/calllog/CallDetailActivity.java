/*
 * Shows the call history and call actions for one phone number passed in the "number" intent
 * extra. onCreate reads the extras and preferences, then initializeViews fills the history from
 * the call-record database, requests the per-minute rate from a web service, and resolves the
 * contact's name and photo. It then shows chat and free-call actions or an SMS invite, depending
 * on whether getChatUserJID finds a chat head for the number. Calls pass through a permission
 * check, whose result callback and a short timer share mInvokeSettings to choose between retrying
 * the call and opening the permission screen. When a chat ID exists, a background request also
 * sends a wake-up push to that user.
 */
package com.mimenia.mbuzzzglobal.ui.calllog;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.models.CallerInfo;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.chat.ChatActivity;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDetailActivity extends AppCompatActivity {

    /**
     * Task id passed to ReadJSONFeedTask so that onPostExecute routes the response to processRate.
     */
    private final int ASYNC_TASK_CALLRATE = 0;
    private String mNumber;
    String name;

    private TextView mIVName;
    RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mLVCallsByUser;
    private ArrayList<CalllogModel> mRecentCallsArr;
    private HistoryListAdapter historyListAdapter;
    private ImageView mIVPhoto;
    private CallerInfo mCallerInfo;
    private String mChatId;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    /**
     * Formatted start time of the call the user opened; prepareRecentList stops at the row whose
     * formatted date equals it, so the "startdate" extra must be present.
     */
    private String mHistoryStartDate;
    /**
     * Number of calls, counting the opened one, kept in the list; defaults to 3 when the extra is
     * missing.
     */
    private int mMinCallCount;
    private SharedPreferences mPreferences;
    private CdrDataBaseAdapter mHandleCdrDBAdapter;
    private ChatDBAdapter mdbAdapter;
    DividerItemDecoration mDividerItemDecoration;
    private Timer timer;
    private TimerTask timerTask;
    String[] mMonthName = new String[]{"Jan", "Feb", "Mar","Apr", "May", "Jun",
            "Jul","Aug","Sep","Oct", "Nov", "Dec"};
    /**
     * Today's year, month and day are captured once, when the activity instance is created, so
     * dateFormatter's "today" test uses that moment. mMonth is 1-based to match the month digits
     * in the stored date text.
     */
    private Calendar mCalDate = Calendar.getInstance();
    private String mYear = Integer.toString(mCalDate.get(Calendar.YEAR));
    private int mDay=mCalDate.get(Calendar.DATE),mMonth=mCalDate.get(Calendar.MONTH)+1;
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult.
     */
    private int SIPCALL_ALLOW_PERMISSIONS = 1;
    /**
     * True from a permission request until GoToSettingsForPerm runs 500 ms later; a result that
     * arrives while it is still true opens the settings screen instead of retrying the call.
     */
    private boolean mInvokeSettings=true;
    /**
     * mIsapp2app remembers the call kind so that a granted permission result retries the same
     * call; nextcalldelay blocks new calls for 2 seconds after one is placed.
     */
    private boolean mIsapp2app=false,nextcalldelay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_detail);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mIVName = (TextView) findViewById(R.id.IVName);
        mHandleCdrDBAdapter = new CdrDataBaseAdapter(getApplicationContext());
        mNumber = getIntent().getStringExtra("number");
        mHistoryStartDate = getIntent().getStringExtra("startdate");
        mMinCallCount = getIntent().getIntExtra("mincallcount", 3);
        // Preferences must be loaded before initializeViews, because getChatUserJID reads the
        // country code from them.
        mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.maincollapsing);
        final AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbarcalldetail);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The title shows only when the bar is fully collapsed, that is when the upward
                // offset equals the app bar height minus the toolbar height; at any other position
                // a blank space is set, so the expanded header shows the name view instead.
                if (-verticalOffset == mAppBarLayout.getHeight() - toolbar.getHeight()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCollapsingToolbarLayout.setTitle(mIVName.getText());
                        }
                    }, 500);
                } else {
                    mCollapsingToolbarLayout.setTitle(" ");
                }
            }
        });
        // initializeViews also sets mCallerInfo, which onCreateOptionsMenu reads later, so it has
        // to run here in onCreate.
        initializeViews();
        // The JID lookup is repeated here; only the part before '@' is sent to the wake-up push as
        // the subscriber id.
        final String jid=getChatUserJID(mNumber);
        if(jid!=null){
           new pokeOtherUserAsync().execute(jid.split("@")[0]);
        }
    }

    /**
     * Looks up the caller and loads a circular contact photo when the contact has one, or a tinted
     * placeholder otherwise. It sets the displayed name and falls back to the raw number; name is
     * later passed to ChatActivity.
     */
    private void initializeToolLayout() {
        final ContactsWrapper contactswrapper = ContactsWrapper.getInstance();
        mCallerInfo = contactswrapper.findCallerInfo(CallDetailActivity.this, mNumber);
        if (mCallerInfo.photoUri != null) {
            // The photo is decoded in a Runnable posted to this thread's handler, so it runs after
            // the current setup finishes, still on the same thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap img = contactswrapper.getContactPhoto(getApplicationContext(), mCallerInfo.contactContentUri, true, R.drawable.ic_account_circle_white_24dp);
                    if (img != null) {
                        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), img);
                        dr.setCircular(true);
                        if (dr != null) {
                            mIVPhoto.setImageDrawable(dr);
                            mIVPhoto.clearColorFilter();
                        }
                    }
                }
            });
        } else {
            mIVPhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp));
            mIVPhoto.setColorFilter(ContextCompat.getColor(this,R.color.splash_back));
        }
        if (mCallerInfo.name != null && mCallerInfo.name.length() > 0) {
            mIVName.setText(mCallerInfo.name);
            name=mCallerInfo.name;
        } else {
            mIVName.setText(mNumber);
            name=mNumber;
        }
    }

    /**
     * Builds the screen in a fixed order: the history list first, then the rate request, then the
     * caller header, and finally the action cards that depend on the chat lookup.
     */
    private void initializeViews() {
        ((TextView) findViewById(R.id.TVCallMain)).setText(mNumber);
        mIVPhoto = (ImageView) findViewById(R.id.IVPhoto);
        mLVCallsByUser = (RecyclerView) findViewById(R.id.LVCallsByUser);
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        prepareRecentList(list);
        historyListAdapter = new HistoryListAdapter(getApplicationContext(), list);
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mLVCallsByUser.setLayoutManager(mLayoutManager);
        mLVCallsByUser.setItemAnimator(new DefaultItemAnimator());
        mLVCallsByUser.setAdapter(historyListAdapter);
        mLVCallsByUser.setEnabled(false);
        historyListAdapter.notifyDataSetChanged();
        getCallRate();
        initializeToolLayout();
        mChatId =getChatUserJID(mNumber);
        if (mChatId != null) {
            // A chat head exists, so the invite card is hidden and a free app-to-app call and chat
            // are offered.
            findViewById(R.id.CVLogInvite).setVisibility(View.GONE);
            findViewById(R.id.CVLogFreeCall).setVisibility(View.VISIBLE);
            findViewById(R.id.IVLogCallStartFree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This listener calls the delegate directly, so it skips checkAppPermissions
                    // and the 2-second guard used by placeCall(boolean).
                    placeCall(mNumber,true);
                }
            });
            findViewById(R.id.IVLogChat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), ChatActivity.class);
                    i.putExtra("roaster", mChatId);
                    i.putExtra("userjid", name);
                    startActivity(i);
                }
            });
        } else {
            // No chat head, so an SMS invite is offered, prefilled with the number and a fixed
            // message.
            findViewById(R.id.CVLogFreeCall).setVisibility(View.GONE);
            findViewById(R.id.CVLogInvite).setVisibility(View.VISIBLE);
            findViewById(R.id.BTNLogInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shareBody = "Check out mBuzzz for your smart phone. Download it from playstore.";
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    smsIntent.setData(Uri.parse("sms:"));
                    smsIntent.putExtra("address", mNumber);
                    smsIntent.putExtra("sms_body", shareBody);
                    startActivity(smsIntent);
                }
            });
        }
    }

    /**
     * Returns a chat ID for the number only when hasChatHead returns 2 for one of the tried forms,
     * and null otherwise; numbers shorter than 8 characters are not looked up.
     */
    private String getChatUserJID(String number) {
        String JID=null;
        if(number.length()>=8){
            String numdigitsonly;
            String numaddedcountrycode=null;
            String countrycode=mPreferences.getString("countrycode","91");
            int clen=countrycode.length();
            mdbAdapter = new ChatDBAdapter(CallDetailActivity.this);
            mdbAdapter.open();
            // Local numbers are reduced to digits and, unless they already start with the stored
            // country code (default "91"), a second form with that code prepended is built. For
            // example "98765 43210" gives 9876543210, whose first two digits 98 differ from 91, so
            // 919876543210 is also tried. Numbers starting with '+' are only stripped to digits.
            if(number.charAt(0)!='+'){
                numdigitsonly =number.replaceAll("[^\\d]","");
                numaddedcountrycode=numdigitsonly;
                if(!countrycode.equals(numdigitsonly.substring(0,clen)))
                    numaddedcountrycode=countrycode+numdigitsonly;
            }
            else
                numdigitsonly =number.replaceAll("[^\\d]","");

            // The digits-only form is tried first, then the country-code form; the adapter is
            // opened on each lookup and closed before returning.
            if(mdbAdapter.hasChatHead(numdigitsonly+"@chat.example")==2)
                JID =numdigitsonly+"@chat.example";
            else if(numaddedcountrycode!=null && mdbAdapter.hasChatHead(numaddedcountrycode+"@chat.example")==2)
                JID=numaddedcountrycode+"@chat.example";
            mdbAdapter.close();
        }
        return JID;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add-contact menu is shown only for numbers with no saved contact name.
        if (mCallerInfo.name == null) {
            MenuInflater menuinflater = getMenuInflater();
            menuinflater.inflate(R.menu.call_detail_view_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Opens the system contact editor with the number prefilled.
            case R.id.action_add_contact:
                Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                i.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber);
                startActivity(i);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void getCallRate() {
        // The placeholders are replaced below; user name, password and destination are
        // URL-encoded, while the opcode is inserted as is.
        String link = "https://api.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";
        String opcode;
        // The two literals compared differ, so the fixed opcode literal is always used and the
        // stored "opCode" preference is not read.
        if("030517".equals("0"))
            opcode=mPreferences.getString("opCode", "0");
        else
            opcode="030517";
        link = link.replace("$USER$", Uri.encode(mPreferences.getString("user", ""))).replace("$PASS$",
                Uri.encode(mPreferences.getString("pass", ""))).replace("$OPCODE$", opcode).replace("$DEST$", Uri.encode(mNumber));
        // The response arrives later in ReadJSONFeedTask.onPostExecute, which fills the cost view.
        new ReadJSONFeedTask(ASYNC_TASK_CALLRATE).execute(link);
    }

    /**
     * Fills list with one map per call for the number, holding the formatted date, type label,
     * icon resource id as text and duration, then reverses the rows relative to the database
     * order.
     */
    void prepareRecentList(ArrayList<HashMap<String, String>> list) {
        CalllogModel acall;
        HashMap<String, String> hashMap;
        mRecentCallsArr = mHandleCdrDBAdapter.getCalllogByNumber(mNumber);
        list.clear();
        Iterator<CalllogModel> iterator = mRecentCallsArr.iterator();
        // Indexed by mcalltype, so the order must match CALL_INCOMING, CALL_OUTGOING and
        // CALL_MISSED, that is 0, 1 and 2.
        int[] calltypeicons = new int[]{R.drawable.ic_call_history_incoming_call, R.drawable.ic_call_history_outgoing_call, R.drawable.ic_call_history_missed_call};
        while (iterator.hasNext()) {
            acall = iterator.next();
            hashMap = new HashMap<>();
            hashMap.put("calldate", dateFormatter(acall.getStartDate()));
            hashMap.put("calltypeicon", Integer.toString(calltypeicons[acall.mcalltype]));
            switch (acall.mcalltype) {
                case CalllogModel.CALL_INCOMING:
                    hashMap.put("calltype", "incoming");
                    break;
                case CalllogModel.CALL_OUTGOING:
                    hashMap.put("calltype", "outgoing");
                    break;
                case CalllogModel.CALL_MISSED:
                    hashMap.put("calltype", "missed");
                    break;
            }
            hashMap.put("duration", acall.getDuration());
            list.add(hashMap);
            // Stop at the selected call and keep only the most recent mMinCallCount entries up to it
            if (mHistoryStartDate.equals(dateFormatter(acall.getStartDate()))) {
                // For example, with 5 rows collected and a minimum of 3, the first 2 added rows
                // are removed, leaving the selected call and the two rows added just before it.
                int size = list.size();
                if (size > this.mMinCallCount) {
                    for (int i = 0; i < size - this.mMinCallCount; i++)
                        list.remove(0);
                }
                // If no row matches, every call for the number stays in the list.
                break;
            }
        }
        // Reversing puts the last added row, which is the selected call when one matched, at the
        // top.
        Collections.reverse(list);
    }

    /**
     * Turns a "yyyy-MM-dd time" text into a short label: only the time for today, "dd Mon | time"
     * for other days of this year, and the whitespace-normalized input unchanged for other years.
     */
    String dateFormatter(String dateinput) {
        String formatdate;
        // Runs of whitespace collapse to one space, so the split yields the date at index 0 and
        // the time at index 1.
        dateinput = dateinput.replaceAll("\\s+", " ");
        String[] datentime = dateinput.split(" ");
        String datepart,timepart;
        String[] times;
        boolean istoday;
        datepart=datentime[0];
        timepart=datentime[1];
        int hour;
        // In 12-hour mode, hour 12 keeps its text and gains "pm", and later hours subtract 12 and
        // keep only the minutes, so 14:30:00 becomes "2:30 pm". Earlier hours keep their text and
        // gain "am", so 09:15:00 becomes "09:15:00 am".
        if(!DateFormat.is24HourFormat(this)) {
            times = timepart.split(":");
            hour = Integer.valueOf(times[0]);
            if (hour >= 12) {
                if (hour == 12)
                    timepart = timepart + " pm";
                else
                    timepart =Integer.toString(hour-12)+":"+times[1]+" pm";
            }
            else{
                timepart = timepart + " am";
            }
        }
        String month,todate;
        // Only the year is compared first; month and day are then zero-padded to build today's
        // date text for an exact match.
        if (mYear.equals(dateinput.substring(0, 4))) {
            month=Integer.toString(mMonth);
            todate=Integer.toString(mDay);
            if(mMonth<=9)
                month="0"+month;
            if(mDay<=9)
                todate="0"+todate;
            istoday = datepart.equals(mYear+"-"+month+"-"+todate);
            if(!istoday) {
                // Day and month are read from fixed positions of the input, so month digits 03 and
                // day digits 05 give "05 Mar | " followed by the time.
                timepart=dateinput.substring(8, 10) + " " + mMonthName[Integer.valueOf(dateinput.substring(5, 7)) - 1] + " | " + timepart;
            }
            formatdate = timepart;
        }
        else
            formatdate = dateinput;
        return formatdate;
    }

    /**
     * Click handler taking the tapped view: the regular call button places a normal call and the
     * free-call button places an app-to-app call.
     */
    public void placeCall(View v) {
        switch (v.getId()) {
            case R.id.IVCallStart:
                placeCall(false);
                break;
            case R.id.IVLogCallStartFree:
                placeCall(true);
                break;


        }
    }
    /**
     * Runs the permission check first; if any permission is missing, the call is retried from
     * onRequestPermissionsResult with the stored mIsapp2app.
     */
    private void placeCall(boolean isapp2app) {
        mIsapp2app=isapp2app;
        if(checkAppPermissions()) {
            // The flag resets after 2000 ms, so taps within that window are ignored.
            if(!nextcalldelay) {
                nextcalldelay = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextcalldelay=false;
                    }
                },2000);
                placeCall(mNumber,isapp2app);
            }
        }
    }
    /**
     * Hands the number and the call kind to the shared SipCallDelegate instance.
     */
    private void placeCall(String digits,boolean isapp2app) {
        SipCallDelegate mCallDelegate = SipCallDelegate.getInstance(getApplicationContext());
        mCallDelegate.placeCall(digits,isapp2app);
    }
    /**
     * Below Android 6.0 this returns true at once. Otherwise it collects each of the five
     * call-related permissions not yet granted; if any are missing, it requests them, starts the
     * settings timer and returns false.
     */
    private boolean checkAppPermissions() {
        int i;
        boolean result=true;
        ArrayList<String> permissionList=new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Each test checks the same permission twice, once by its string and once by the
            // Manifest constant; either form not being granted adds the permission once.
            if((ContextCompat.checkSelfPermission(this,"android.permission.READ_CONTACTS")!= PackageManager.PERMISSION_GRANTED)
                    || ((ContextCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_DENIED)))
                permissionList.add(Manifest.permission.READ_CONTACTS);
            if((ContextCompat.checkSelfPermission(this,"android.permission.CALL_PHONE")!= PackageManager.PERMISSION_GRANTED)
                    || ((ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_DENIED)))
                permissionList.add(Manifest.permission.CALL_PHONE);
            if((ContextCompat.checkSelfPermission(this,"android.permission.ACCESS_COARSE_LOCATION")!= PackageManager.PERMISSION_GRANTED)
                    || ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_DENIED)))
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if((ContextCompat.checkSelfPermission(this,"android.permission.RECORD_AUDIO")!= PackageManager.PERMISSION_GRANTED)
                    || ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_DENIED)))
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            if((ContextCompat.checkSelfPermission(this,"android.permission.READ_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED)
                    || ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)))
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if(permissionList.size()!=0) {
                String[] permlist=new String[permissionList.size()];
                i=0;
                for(String perm:permissionList)
                    permlist[i++]=perm;
                mInvokeSettings=true;
                timerTask=new GoToSettingsForPerm();
                // Daemon timer whose first run, 500 ms after scheduling, clears mInvokeSettings
                // and cancels the timer.
                timer=new Timer(true);
                timer.scheduleAtFixedRate(timerTask,500,500);
                ActivityCompat.requestPermissions(CallDetailActivity.this,permlist,SIPCALL_ALLOW_PERMISSIONS);
                result=false;
            }
        }
        return result;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int i;
        boolean allpermgranted=true;
        // Only this screen's request code is handled.
        if(requestCode==SIPCALL_ALLOW_PERMISSIONS){
            if(!mInvokeSettings){
                i=0;
                for(String perm:permissions){
                    // Stops at the first denied permission and shows a toast; the call is retried
                    // only when every requested permission was granted.
                    if(grantResults[i++]!=PackageManager.PERMISSION_GRANTED){
                        Toast.makeText(this,"Please allow permissions to function consistently!",Toast.LENGTH_SHORT).show();
                        allpermgranted=false;
                        break;
                    }
                }
                if(allpermgranted){
                    placeCall(mIsapp2app);
                }
            }else{
                invokeSettings();
            }
        }
    }
    /**
     * Opens GrantAccessActivity so the user can grant the permissions there.
     */
    public void invokeSettings(){
        Intent intent=new Intent(this,GrantAccessActivity.class);
        startActivity(intent);
    }
    // A permission result arriving before this runs means no dialog was shown, so the user is sent to settings instead
    private class GoToSettingsForPerm extends TimerTask {
        @Override
        public void run() {
            mInvokeSettings=false;
            if(timer!=null){
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Fetches a URL off the main thread and handles the returned text on the main thread; the task
     * id chooses the handler.
     */
    public class ReadJSONFeedTask extends AsyncTask<String, Integer, String> {
        int task;

        ReadJSONFeedTask(int task) {
            this.task = task;
        }

        protected String doInBackground(String... urls) {
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        protected void onPostExecute(String result) {
            // "error" and "timeout" are sentinel results of getJSONFeed and show a toast; any
            // other text is treated as the JSON body.
            if (result.equals("error"))
                Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection), Toast.LENGTH_SHORT).show();
            else if (result.equals("timeout"))
                Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime), Toast.LENGTH_SHORT).show();
            else
                switch (task) {
                    case ASYNC_TASK_CALLRATE:
                        processRate(result);
                        break;
                }

        }

        /**
         * Shows the rate only when "Status" equals "success", ignoring case; malformed JSON is
         * only logged, which leaves the cost view unchanged.
         */
        private void processRate(String result) {
            try {
                JSONObject values = new JSONObject(result);
                if (values.getString("Status").equalsIgnoreCase("success")) {
                    TextView tvcallcost = (TextView) findViewById(R.id.TVCallCost);
                    tvcallcost.setText(formatRate(values.getString("Rate")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Drops trailing zeros from the fractional part and wraps the value as dollars per minute.
         * For example "0.0150" gives "$0.015/min", "2.000" has no non-zero fraction digit so it
         * gives "$2/min", and "3" gives "$3/min".
         */
        private String formatRate(String val) {
            String result, precision = null;
            String[] parts = val.split("\\.");
            if (parts.length > 1) {
                for (int i = parts[1].length() - 1; i >= 0; i--) {
                    if (parts[1].charAt(i) != '0') {
                        precision = parts[1].substring(0, i + 1);
                        break;
                    }
                }
            }
            result = parts[0];
            if (precision != null)
                result += "." + precision;
            result = "$" + result + "/min";
            return result;
        }
    }
    /**
     * Sends a push notification to the given subscriber id with a fixed message and title; the
     * response is returned but not handled, since the class has no onPostExecute.
     */
    public class pokeOtherUserAsync extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... urls) {
            HTTPOrHTTPSConnectAndStream handlestream = new HTTPOrHTTPSConnectAndStream();
            String url = "http://push.example/mbuzzzPushnotification/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";
            // Only the subscriber id comes from the caller, and it is inserted without URL
            // encoding.
            url = url.replace("$USER$",urls[0]).replace("$MESSAGE$","sip").replace("$OPCODE$", "030517").replace("$TITLE$","wakeup");
            return handlestream.getJSONFeed(url);
        }

    }
}
