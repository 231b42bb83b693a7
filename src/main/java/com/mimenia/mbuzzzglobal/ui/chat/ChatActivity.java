/*
 * Runs a one-to-one chat screen with a single peer, whose address arrives in the launching
 * intent's "roaster" extra. The message list is filled from a bound ChatController service, which
 * answers actions such as actionGetChatsBySender and actionSendMsg with local broadcasts;
 * mChatControllerListener applies those to mChatItemList, and ChatAdapter renders it. Before
 * display, displayWithListHeader rebuilds the list with date header rows inserted. Presence and
 * typing changes from the XMPP layer update the action bar status line, and local typing is sent
 * back as throttled chat states. The action bar also starts a SIP call, gated on runtime
 * permissions, and opens the peer's profile.
 */
package com.mimenia.mbuzzzglobal.ui.chat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatAdapter;
import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.models.ChatStateModel;
import com.mimenia.mbuzzzglobal.models.PresenceModel;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.ChatApplication;
import com.mimenia.mbuzzzglobal.ui.ProfileViewActivity;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;
import com.mimenia.mbuzzzglobal.xmpp.XmppCustomEventListener;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.chatstates.ChatState;

public class ChatActivity extends AppCompatActivity implements TextWatcher
{
    /**
     * Log tag; no shown line here logs with it.
     */
    final String TAG = ChatActivity.class.getSimpleName();
    ChatAdapter mChatAdapter;
    String user;
    private ListView chatListView;
    private TextView title, status;
    final Handler mHandler = new Handler();
    View rootView;
    /**
     * Time of the last composing event on Utils.GetCurrentUTCdatetime's clock; 0 means none yet,
     * so the first keystroke always sends a state.
     */
    long lastcomposetime = 0;
    private EmojiconEditText msgEditText;
    private ImageView emoji;
    EmojIconActions emojIcon;
    XMPPHandler xmppHandler;
    Long accId;
    /**
     * Peer address taken from the "roaster" extra; it filters incoming messages, is sent with
     * every controller action, and has its domain suffix removed to give the id used for photos
     * and calls.
     */
    public String mToOrFromUser;
    /**
     * Posted on mHandler 3000 ms after each composing event and cancelled by the next one, so
     * "paused" goes out only once typing has stopped for that long.
     */
    Runnable userStoppedTyping = new Runnable()
    {
        @Override
        public void run()
        {
            updateChattingStat(ChatState.paused);
        }
    };
    /**
     * False until the first onResume, so the wake-up push sent from onCreate is not sent a second
     * time by the onResume that follows it.
     */
    private boolean pokeagain = false;
    private Timer timer;
    private TimerTask timerTask;
    SharedPreferences preferences;
    /**
     * mGoAwayChatStatus lets onStop send presence 2; onBackPressed clears it and onResume sets it
     * again. nextcalldelay blocks placeCall for 2 seconds after a call starts.
     */
    private boolean mGoAwayChatStatus = true, nextcalldelay;
    private int SIPCALL_ALLOW_PERMISSIONS = 1;
    /**
     * Still true when a permission result arrives within the timer's first 500 ms tick;
     * onRequestPermissionsResult then opens the settings screen instead of checking the grants.
     */
    private boolean mInvokeSettings = true;
    private ImageView dp;
    private ConstraintLayout layoutTitle;
    private ImageView mImageViewCallButton;
    private boolean mActivityTriggerFromNotiMsg = false;
    /**
     * Index 0 is month 1; displayWithListHeader converts the month field of a message date into a
     * month name with it.
     */
    private String[] monthNames =
            { "January", "February", "March", "April", "May", "June", "July", "August", "September",
                    "October", "November", "December" };

    /**
     * Holds the rows the adapter shows: messages plus header items whose mTimeUTC is 0. Receiver
     * branches sometimes replace this reference, so each replacement is passed to the adapter
     * through updateList.
     */
    private ArrayList<ChatItem> mChatItemList = new ArrayList<ChatItem>();

    /**
     * Bridges the bind made in onStart. Most controller calls in this class are guarded by a null
     * check on mChatController, because the service may not be bound yet or may have disconnected.
     */
    protected ServiceConnection mServerConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            mChatController = ((ChatController.MyBinder) binder).getService();
            if (mChatController != null)
            {
                // An empty list means the intent carried no chats, so the history is requested;
                // the answer comes back as A_CC_LEVEL1_LIST_FROMDB.
                if (mChatItemList.size() == 0)
                {
                    mChatController.actionGetChatsBySender(mToOrFromUser);
                }
                mChatController.actionPingChatService();
                // An XMPP connection is made only when the XMPP service already runs; otherwise
                // xmppHandler stays null and initChatHeader returns null, which hides the status
                // line.
                if (XMPPService.isServiceRunning)
                {
                    xmppHandler = XMPPHandler.getInstance();
                    if (!XMPPHandler.connected)
                    {
                        xmppHandler.connect();
                    }
                }
                // Marks this peer as the open conversation and updates its read state, then
                // fetches the header status off the main thread.
                mChatController.setActiveUser(mToOrFromUser);
                mChatController.actionModifyReadState(mToOrFromUser);

                new FetchUserStatus().execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes the guarded calls elsewhere skip the controller until
            // the next bind.
            mChatController = null;
        }
    };

    /**
     * Registered as the application's event listener in onCreate. Presence changes recompute the
     * status line; a composing state shows "typing..", and paused puts the presence text back.
     */
    private XmppCustomEventListener xmppCustomEventListener = new XmppCustomEventListener()
    {

        @Override
        public void onPresenceChanged(PresenceModel presenceModel)
        {
            updateChatStat(initChatHeader());
        }

        @Override
        public void onChatStateChanged(ChatStateModel chatStateModel)
        {
            ChatState state = chatStateModel.getChatState();
            if (state != null)
            {
                if (state == ChatState.composing)
                    status.setText("typing..");
                else if (state == ChatState.paused)
                    updateChatStat(initChatHeader());
            }
        }
    };
    private ChatController mChatController;

    @Override
    protected void onPause()
    {
        // The receiver is unregistered only while bound; onResume registers it again under the
        // same condition.
        if (mChatController != null)
        {
            mChatController.setActiveUser("");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatControllerListener);
        }
        super.onPause();
    }

    /**
     * Receives the controller's local broadcasts, which are told apart by action string. Every
     * branch changes mChatItemList and then refreshes the adapter.
     */
    private BroadcastReceiver mChatControllerListener = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A full history reload replaces the list with a headered copy and then posts a read
            // receipt only for the newest received message. With mSentOrReceived values 1,0,1,0,
            // the backward scan stops at index 2.
            if (action.equals("A_CC_LEVEL1_LIST_FROMDB"))
            {
                ArrayList<ChatItem> chats = intent.getParcelableArrayListExtra("chats");
                mChatItemList.clear();
                mChatItemList = displayWithListHeader(chats);
                mChatAdapter.updateList(mChatItemList);
                mChatAdapter.notifyDataSetChanged();
                if (mChatController != null)
                {
                    for (int i = chats.size() - 1; i >= 0; i--)
                    {
                        if (chats.get(i).mSentOrReceived == 1)
                        {
                            mChatController.actionPostReadReceipt(mToOrFromUser,
                                    chats.get(i).getReceiptId());
                            break;
                        }
                    }
                }
            }
            else if (action.equals("A_CC_NEW_MSG_RECEIVED"))
            {
                // Messages for other peers are ignored. The new message is appended with no date
                // header; headers appear only when displayWithListHeader rebuilds the list.
                ChatItem newchat = intent.getParcelableExtra("chat");
                if (newchat.mToOrFromUser.equals(mToOrFromUser))
                {
                    mChatItemList.add(newchat);
                    mChatAdapter.notifyDataSetChanged();
                    if (mChatController != null)
                    {
                        mChatController.actionModifyReadState(mToOrFromUser);
                        mChatController.actionPostReadReceipt(mToOrFromUser, newchat.getReceiptId());
                    }

                }

            }
            else if (action.equals("A_CC_MODIFY_MSG_STATE"))
            {
                // Header rows, which have mTimeUTC 0, are skipped before receipt ids are compared,
                // and the loop stops at the first match. A missing "state" extra gives -1.
                String  receiptid = intent.getStringExtra("receiptid");
                int state = intent.getIntExtra("state", -1);
                for (ChatItem chat : mChatItemList)
                {
                    if (chat.mTimeUTC != 0)
                    {
                        if (chat.getReceiptId().equals(receiptid))
                        {
                            chat.setState(state);
                            mChatAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            else if (action.equals("A_CC_LEVEL2_LIST_SUB_FROM_FILE"))
            {
                // Older messages are put in front of the current ones and the whole list is
                // re-headered. Existing header rows have mTimeUTC 0 and are dropped by
                // displayWithListHeader, so no date header is duplicated.
                ArrayList<ChatItem> chats = intent.getParcelableArrayListExtra("chatslevel2");
                ArrayList<ChatItem> moremessage = chats;
                moremessage.addAll(mChatItemList);

                moremessage = displayWithListHeader(moremessage);

                mChatItemList = moremessage;
                mChatAdapter.updateList(mChatItemList);
                mChatAdapter.notifyDataSetChanged();
            }
            else if (action.equals("A_CC_MESSAGES_DELETED"))
            {
                // Removes the adapter's current selections, which were the ones sent with
                // actionDeleteMessages from the confirmation dialog, then unchecks every row.
                ArrayList<ChatItem> deletelist = mChatAdapter.getMessageSelections();
                for (ChatItem del : deletelist)
                    mChatItemList.remove(del);

                int count = chatListView.getCount();
                for (int i = 0; i < count; i++)
                {
                    chatListView.setItemChecked(i, false);
                }
                mChatAdapter.updateList(mChatItemList);
                Toast.makeText(getApplicationContext(), "Messages Deleted", Toast.LENGTH_SHORT).show();
            }
            else if (action.equals("A_CC_NEW_SEND_MSG"))
            {
                // A sent message is appended the same way as a received one, with no header
                // rebuild.
                mChatItemList.add((ChatItem) intent.getParcelableExtra("chat"));
                mChatAdapter.notifyDataSetChanged();
            }
            else if (action.equals("A_CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL"))
            {
                // Moves every message in state 2 to state 3 in a single pass; other states are
                // left unchanged.
                for (ChatItem msg : mChatItemList)
                {
                    if (msg.mMsgState == 2)
                    {
                        msg.mMsgState = 3;
                    }
                }

                mChatAdapter.notifyDataSetChanged();
            }
            else if (action.equals("A_CC_MODIFY_VIEWED_STATE"))
            {
                // Sets state 4 on each non-header message whose receipt id appears in the
                // broadcast list.
                ArrayList<String> viewedlist = intent.getStringArrayListExtra("viewedlist");
                for (ChatItem chat : mChatItemList)
                {
                    if (chat.mTimeUTC != 0)
                    {
                        if (viewedlist.contains(chat.getReceiptId()))
                            chat.setState(4);
                    }
                }
                mChatAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Drives the multi-select mode on the message list; the only action handled is delete, which
     * asks for confirmation.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener
    {


        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode,
                                              int position,
                                              long id,
                                              boolean checked)
        {
            // Header rows have mTimeUTC 0, so checking one is undone immediately. Only message
            // rows reach the adapter's selection and the subtitle count.
            if (position < mChatItemList.size())
            {
                ChatItem item = mChatItemList.get(position);
                if (item.mTimeUTC == 0)
                {
                    if (chatListView.isItemChecked(position))                  // Do not allow date item selection for action
                        chatListView.setItemChecked(position, false);
                }
                else
                {
                    if (checked)
                        mChatAdapter.setSelection(position);
                    else
                        mChatAdapter.clearSelection(position);

                    // Rebinds only the affected row, so its selected look changes without a full
                    // data refresh.
                    updateListRow(position);
                    final int checkedCount = chatListView.getCheckedItemCount();
                    switch (checkedCount)
                    {
                        case 0:
                            actionMode.setSubtitle(null);
                            break;
                        case 1:
                            actionMode.setSubtitle("One item selected");
                            break;
                        default:
                            actionMode.setSubtitle("" + checkedCount + " items selected");
                            break;
                    }
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            getMenuInflater().inflate(R.menu.list_select_menu, menu);
            actionMode.setTitle("Select Items");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem )
        {
            switch (menuItem.getItemId())
            {
                // Deletion needs at least one checked row and a bound controller; the dialog then
                // sends the adapter's selections to the controller.
                case R.id.delete:
                    int count = chatListView.getCheckedItemCount();
                    if (count > 0)
                    {
                        if (mChatController != null)
                            showAlertDialog();
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            // Called when the mode ends, whether after a delete or a cancel, so no selections are
            // left in the adapter.
            mChatAdapter.clearAllSelection();
        }

    }

    /**
     * The child index is the adapter position minus the first visible position; for example,
     * position 12 with 10 first visible rebinds child 2 in place through getView.
     */
    private void updateListRow(int selection)
    {
        int start = chatListView.getFirstVisiblePosition();
        View view = chatListView.getChildAt(selection - start);
        chatListView.getAdapter().getView(selection, view, chatListView);
    }

    /**
     * Builds a new list with a header item before each run of messages sharing a date; items with
     * mTimeUTC 0 are dropped. A null input gives an empty list. mDate is split on "/" as
     * day/month/year, so "7/3/yyyy" becomes the header "7 March yyyy", and a date equal to
     * Utils.getToday() gets "Today" instead.
     */
    private ArrayList<ChatItem> displayWithListHeader(ArrayList<ChatItem> chats)
    {
        String today = Utils.getToday();
        boolean todayflag = false;
        String lastdate = "";
        ArrayList<ChatItem> list = new ArrayList<ChatItem>();
        if (chats != null)
        {
            for (ChatItem chat : chats)
            {
                if (chat.mTimeUTC != 0)
                {
                    // todayflag lets only one "Today" header be added; later same-day messages
                    // match lastdate and add no header.
                    if (!todayflag && (chat.mDate.equals(today)))
                    {
                        list.add(new ChatItem("Today"));
                        todayflag = true;
                    }
                    else if (!lastdate.equals(chat.mDate))
                    {
                        String[] day = chat.mDate.split("/");
                        list.add(new ChatItem(day[0] + " " + monthNames[Integer.valueOf(day[1]) - 1] + " " + day[2]));
                    }
                    list.add(chat);
                    lastdate = chat.mDate;
                }
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // A launch with calledfrom "noti" sets up the dialer and starts only the XMPP part of
        // WakeUpServices.
        Intent intent = getIntent();
        if (intent != null)
        {
            final String calledfrom = intent.getStringExtra("calledfrom");
            if (calledfrom != null)
            {
                if (calledfrom.equals("noti"))
                {
                    Utils.initDialer(this);
                    mActivityTriggerFromNotiMsg = true;
                    Intent serviceinit = new Intent(this, WakeUpServices.class);
                    serviceinit.setAction("com.mimenia.mbuzzzglobal.service.action.xmpponly");                   // Init only XMPP Service
                    startService(serviceinit);
                }
            }
        }

        ChatApplication mChatApp = ChatApplication.getInstance();
        if (mChatApp != null)
        {
            // Routes presence and chat-state events from the application's receiver to this
            // screen.
            mChatApp.getEventReceiver().setListener(xmppCustomEventListener);
        }
        XMPPHandler.cancelNotification(this);

        preferences = this.getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The extras must be read before initTitleBar, which calls replace on mToOrFromUser and
        // shows user.
        Bundle data = intent.getExtras();
        if (data != null)
        {
            mToOrFromUser = (String) data.get("roaster");
            user = (String) data.get("userjid");
        }
        new pokeOtherUserAsync().execute();
        accId = preferences.getLong("acc_id", 0);
        // initTypeMessageUI has to run before initList, because initList attaches the text watcher
        // to msgEditText.
        initTitleBar();
        initTypeMessageUI();
        initList();
    }

    @Override
    protected void onStop()
    {
        // Leaving the screen sends the "gone" chat state. Presence 2 is sent only when not leaving
        // through the back key, and any error from the XMPP service is ignored.
        updateChattingStat(ChatState.gone);
        if (mGoAwayChatStatus)
        {
            try
            {
                ChatApplication.getXmppService().xmpp
                        .updatePresence(2);
            }
            catch (Exception e)
            {

            }
        }
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        // The bind is made on every start, while only onDestroy unbinds.
        Intent bindintent = new Intent(this, ChatController.class);
        bindService(bindintent, mServerConn, BIND_IMPORTANT);
        try
        {
            // Sends presence 1 when the screen starts; this mirrors the presence 2 sent in onStop,
            // and failures are ignored.
            ChatApplication.getXmppService().xmpp
                    .updatePresence(1);
        }
        catch (Exception e)
        {

        }
        super.onStart();
    }

    /**
     * Replaces the action bar title with a custom view that shows photo, name and status. The call
     * button, the title area and the photo are wired here; both the title area and the photo open
     * the profile screen.
     */
    private void initTitleBar()
    {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.actionbar, null);


        dp = (ImageView) mCustomView.findViewById(R.id.imageViewDP1);
        title = (TextView) mCustomView.findViewById(R.id.toolbar_title1);
        status = (TextView) mCustomView.findViewById(R.id.toolbar_status);
        status.setTextColor(ContextCompat.getColor(this, R.color.white_color));

        layoutTitle = (ConstraintLayout) mCustomView.findViewById(R.id.layoutToolbar);
        mImageViewCallButton = (ImageView) mCustomView.findViewById(R.id.imageViewCallButton);
        mImageViewCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                placeCall();
            }
        });

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
        setPhoto(mToOrFromUser.replace("@chat.example", ""), dp);
        title.setText(user);
        layoutTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), ProfileViewActivity.class);
                intent.putExtra("name", user);
                intent.putExtra("jid", mToOrFromUser);
                startActivity(intent);
            }
        });

        dp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), ProfileViewActivity.class);
                intent.putExtra("name", user);
                intent.putExtra("jid", mToOrFromUser);
                startActivity(intent);
            }
        });
    }

    /**
     * A call starts only when every required permission is held and no call has started in the
     * last 2 seconds; the peer id with its domain suffix removed is dialled.
     */
    private void placeCall()
    {
        if (checkAppPermissions() && !nextcalldelay)
        {
            nextcalldelay = true;
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    nextcalldelay = false;
                }
            }, 2000);
            SipCallDelegate.getInstance(getApplicationContext())
                    .placeCall(mToOrFromUser.replace("@chat.example", ""), true);
        }
    }

    /**
     * On API 23 and above, it collects each of the five permissions that is not granted. If any
     * are missing it returns false, requests them all at once and starts the timer used by
     * onRequestPermissionsResult; below API 23 it always returns true.
     */
    private boolean checkAppPermissions()
    {
        boolean iscallon = true;
        ArrayList<String> permissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                    || PackageManager.PERMISSION_DENIED == ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS))
            {
                permissionList.add(Manifest.permission.READ_CONTACTS);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                    || PackageManager.PERMISSION_DENIED == ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.CALL_PHONE))
            {
                permissionList.add(Manifest.permission.CALL_PHONE);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    || PackageManager.PERMISSION_DENIED == ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    || PackageManager.PERMISSION_DENIED == ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO))
            {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (PackageManager.PERMISSION_GRANTED != ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    || PackageManager.PERMISSION_DENIED == ContextCompat
                    .checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissionList.size() != 0)
            {
                String permlist[] = new String[permissionList.size()];
                int i = 0;
                for (String perm : permissionList)
                {
                    permlist[i++] = perm;
                }

                // mInvokeSettings is set back to true, and the daemon timer clears it after 500
                // ms. The result handler reads this flag to tell an immediate answer from one
                // given later.
                iscallon = false;
                mInvokeSettings = true;
                timerTask = new ChatActivity.GoToSettingsForPerm();
                timer = new Timer(true);
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, SIPCALL_ALLOW_PERMISSIONS);
            }
        }
        return iscallon;
    }

    /**
     * Runs once: on its first tick it clears mInvokeSettings and cancels its own timer.
     */
    private class GoToSettingsForPerm extends TimerTask
    {
        @Override
        public void run()
        {
            mInvokeSettings = false;
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // On the delayed path, the first permission not granted shows a toast and stops the loop.
        // Only when all are granted is placeCall retried, which passes the permission check this
        // time.
        if (requestCode == SIPCALL_ALLOW_PERMISSIONS)
        {
            if (!mInvokeSettings)
            {
                int i = 0;
                boolean granted = true;
                for (String perm : permissions)
                {
                    if (grantResults[i++] != PackageManager.PERMISSION_GRANTED)
                    {
                        Toast.makeText(this,
                                "Please allow permissions to function consistently!",
                                Toast.LENGTH_SHORT).show();
                        granted = false;
                        break;
                    }
                }

                if (granted)
                    placeCall();
            }
            else
                invokeSettings();
        }
    }

    private void invokeSettings()
    {
        Intent intent = new Intent(this, GrantAccessActivity.class);
        startActivity(intent);
    }


    /**
     * Uses the stored profile picture as a circular background when one exists, with a transparent
     * image over it; otherwise it shows the default account icon. The drawing is posted to the
     * handler, so it runs after the current main-thread work.
     */
    private void setPhoto(final String number, final ImageView dpimageview)
    {
        if (ChatImageStore.hasDPImage(number))
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    Bitmap img = ChatImageStore.getProfilePic(number);
                    RoundedBitmapDrawable dr =
                            RoundedBitmapDrawableFactory.create(getApplicationContext()
                                    .getResources(), img);
                    dr.setCircular(true);
                    if (dr != null)
                    {
                        dpimageview.setBackground(dr);
                        dpimageview.setImageResource(R.drawable.transparent);
                        dpimageview.clearColorFilter();
                    }
                }
            });
        }
        else
        {
            dpimageview.setImageResource(R.drawable.ic_account_circle_black);
        }
    }

    /**
     * Works out the presence text on a background thread and applies it to the status line on the
     * main thread.
     */
    public class FetchUserStatus extends AsyncTask<String, Integer, String>
    {

        @Override
        protected String doInBackground(String... strings)
        {
            return initChatHeader();
        }

        @Override
        protected void onPostExecute(String stat)
        {
            updateChatStat(stat);
        }

    }

    @Override
    public void onBackPressed()
    {
        // Clearing the flag keeps onStop from sending presence 2. If the last shown item has
        // mSentOrReceived 0, its state is reported to the controller, and then the chat list
        // screen is opened.
        mGoAwayChatStatus = false;
        if (mChatController != null)
        {
            ArrayList<ChatItem> list= mChatAdapter.getList();
            int size = list.size();
            if (size > 0)
            {
                ChatItem item = list.get(size - 1);
                if (item.mSentOrReceived == 0)
                {
                    mChatController.actionModifySentState(item.mReceiptId, item.mMsgState);
                }
            }
        }
        Intent intent = new Intent(this, ChatListActivity.class);
        startActivity(intent);
        finish();
    }

    private void initList()
    {
        chatListView = (ListView) findViewById(R.id.msgListView);
        // Long-pressing starts the modal multi-select handled by ModeCallback.
        chatListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        chatListView.setMultiChoiceModeListener(new ModeCallback());

        // Chats passed in the intent are shown at once. An empty result makes the service
        // connection request the history from the controller.
        ArrayList<ChatItem> chats = getIntent().getParcelableArrayListExtra("chats");
        mChatItemList = displayWithListHeader(chats);
        mChatAdapter = new ChatAdapter(getApplicationContext(), mChatItemList);
        chatListView.setAdapter(mChatAdapter);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("A_CC_LEVEL1_LIST_FROMDB");
        intentFilter.addAction("A_CC_NEW_MSG_RECEIVED");
        intentFilter.addAction("A_CC_LEVEL2_LIST_SUB_FROM_FILE");
        intentFilter.addAction("A_CC_MODIFY_MSG_STATE");
        intentFilter.addAction("A_CC_NEW_SEND_MSG");
        intentFilter.addAction("A_CC_MESSAGES_DELETED");
        intentFilter.addAction("A_CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL");
        intentFilter.addAction("A_CC_MODIFY_VIEWED_STATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mChatControllerListener, intentFilter);
        // The list fills from the bottom and scrolls to the newest row whenever data changes.
        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatListView.setStackFromBottom(true);
        msgEditText.addTextChangedListener(this);
    }

    /**
     * Links the emoji button to the message field so the emoji keyboard can toggle with the soft
     * keyboard; the send button submits the field's text.
     */
    private void initTypeMessageUI()
    {
        rootView = findViewById(R.id.root_view);
        emoji = (ImageView) findViewById(R.id.emoji_btn);
        emoji.setColorFilter(ContextCompat.getColor(this, R.color.primaryColor));
        msgEditText = (EmojiconEditText) findViewById(R.id.messageEditText);
        emoji.setFocusableInTouchMode(true);
        emojIcon = new EmojIconActions(this, rootView, msgEditText, emoji);
        emojIcon.ShowEmojIcon();
        emojIcon.setIconsIds(R.drawable.ic_action_keyboard,
                R.drawable.ic_insert_emoticon_black_24dp);

        ImageButton sendChatBtn = (ImageButton) findViewById(R.id.sendMessageButton);
        sendChatBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendTextMessage(v);
            }
        });
    }

    /**
     * Returns "Online" for presence 1; null for presence 2 or 3, or when there is no connection or
     * getPresence throws; and otherwise the last-seen text. A last-seen result of "exception"
     * sends a request to the peer and leaves null. When connected, the active chat state is also
     * sent.
     */
    private String initChatHeader()
    {
        String stat = null;
        int pres;
        if (xmppHandler != null)
        {
            if (xmppHandler.isConnected())
            {
                try
                {
                    pres = xmppHandler.getPresence(mToOrFromUser);
                }
                catch (Exception e)
                {
                    return stat;
                }
                switch (pres)
                {
                    case 1:
                        stat = "Online";
                        break;
                    case 2:
                    case 3:
                        break;

                    default:

                        String lastseen =
                                xmppHandler.getLastSeen(mToOrFromUser, this);
                        if (lastseen.equals("exception"))
                        {
                            xmppHandler
                                    .sendRequestTo(mToOrFromUser);
                        }
                        else
                        {
                            stat = lastseen;
                        }
                }

                updateChattingStat(ChatState.active);
            }
        }
        return stat;
    }

    /**
     * Composing events closer together than 3000 on Utils.GetCurrentUTCdatetime's clock are not
     * sent, and each one restarts the 3000 ms paused timer. With keystrokes at 0, 1000 and 5000
     * ms, composing is sent at 0 and 5000 and paused at 4000. Every other state is sent at once,
     * and send errors are ignored.
     */
    private void updateChattingStat(ChatState s)
    {
        boolean setstate = true;

        switch (s)
        {
            case composing:
                long utctime = Utils.GetCurrentUTCdatetime();
                if (lastcomposetime != 0 && (utctime - lastcomposetime) < 3000)
                {
                    setstate = false;
                }
                else
                    setstate = true;
                lastcomposetime = utctime;
                // This removes every callback on mHandler; userStoppedTyping is the only runnable
                // posted to it in this class.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(userStoppedTyping, 3000);
                break;

            case active:
            case inactive:
            case gone:
            case paused:
            default:
                break;
        }

        if (setstate)
        {
            try
            {
                ChatApplication.xmppService.xmpp.updateChatStatus(mToOrFromUser, s);
            }
            catch (Exception e)
            {
            }
        }

    }

    /**
     * Sends only text containing a non-space character, and only while bound; the sent message is
     * shown when the controller broadcasts A_CC_NEW_SEND_MSG.
     */
    public void sendTextMessage(View v)
    {
        String message = msgEditText.getEditableText().toString();
        if (isValidChatMessageText(message) && mChatController != null)
        {
            ChatItem chatMessage = new ChatItem(message, 0, mToOrFromUser,
                    1, null, 0);
            mChatController.actionSendMsg(chatMessage);
            msgEditText.setText("");
        }
    }

    /**
     * Only the space character counts as blank, so "   " is rejected while " a" or a lone tab
     * passes.
     */
    private boolean isValidChatMessageText(String msg)
    {
        int len = msg.length();

        if (len > 0)
        {
            for (int i = 0; i < len; i++)
            {
                if (msg.charAt(i) != ' ')
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Every edit, including clearing the field after a send, counts as typing and goes through
        // the composing throttle.
        updateChattingStat(ChatState.composing);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    protected void onResume()
    {
        // Restores presence 2 for the next onStop and reloads history unless a multi-select is in
        // progress, which would otherwise lose its checked rows.
        mGoAwayChatStatus = true;
        if (mChatController != null)
        {
            mChatController.setActiveUser(mToOrFromUser);
            if (!mChatAdapter.isOnSelection())
                mChatController.actionGetChatsBySender(mToOrFromUser);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("A_CC_LEVEL1_LIST_FROMDB");
            intentFilter.addAction("A_CC_NEW_MSG_RECEIVED");
            intentFilter.addAction("A_CC_LEVEL2_LIST_SUB_FROM_FILE");
            intentFilter.addAction("A_CC_MODIFY_MSG_STATE");
            intentFilter.addAction("A_CC_NEW_SEND_MSG");
            intentFilter.addAction("A_CC_MESSAGES_DELETED");
            intentFilter.addAction("A_CC_MODIFY_TO_SENT_TO_SENTRECEIPT_STATE_ALL");
            intentFilter.addAction("A_CC_MODIFY_VIEWED_STATE");
            // A pause before the binding left initList's registration in place: one registration only.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatControllerListener);
            LocalBroadcastManager.getInstance(this).registerReceiver(mChatControllerListener, intentFilter);
        }
        // Sends the wake-up push again on every resume after the first.
        if (pokeagain)
        {
            new pokeOtherUserAsync().execute();
        }
        else
            pokeagain = true;

        // Asks WakeUpServices to poll for messages each time the screen resumes.
        Intent pollintent = new Intent(this, WakeUpServices.class);
        pollintent.setAction("com.mimenia.mbuzzzglobal.service.action.poll");                            // Set action for Poll messages
        startService(pollintent);

        super.onResume();
    }

    /**
     * Calls a push endpoint to wake the peer's device. It fills the URL template's placeholders
     * with "OTT" plus the part of the peer address before "@", and returns the response text,
     * which is not used.
     */
    public class pokeOtherUserAsync extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            String url = "http://push.example/pushservice/SendPriorityNotification"
                    + "?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";
            String user = "OTT" + mToOrFromUser.split("@")[0];

            url = url.replace("$USER$", user);
            url =
                    url.replace("$MESSAGE$", "xmpp")
                            .replace("$OPCODE$", "030517").replace("$TITLE$", "wakeup");

            return new HTTPOrHTTPSConnectAndStream()
                    .getJSONFeed(url);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering and unbinding here balance the registration in initList and the bind in
        // onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatControllerListener);
        unbindService(mServerConn);
        super.onDestroy();
    }

    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    /**
     * Sends the current selections to the controller only after "Delete" is pressed; the list is
     * updated when A_CC_MESSAGES_DELETED arrives. Cancel does nothing.
     */
    private void showAlertDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage("Are you sure?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mChatController.actionDeleteMessages(mChatAdapter.getMessageSelections());
            }
        });
        String negativeText = getString(android.R.string.cancel);
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null status hides the line. "Online" is shown as it is, and any other text is prefixed
     * with "last seen ".
     */
    private void updateChatStat(String stat)
    {
        if (stat == null)
            status.setVisibility(View.GONE);
        else
        {
            status.setVisibility(View.VISIBLE);
            if (!stat.equals("Online"))
                stat = "last seen " + stat;
            status.setText(stat);
        }
    }
}
