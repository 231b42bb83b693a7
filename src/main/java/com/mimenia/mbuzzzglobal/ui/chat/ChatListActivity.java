/*
 * Runs the chat home screen: the list of conversations, bottom navigation to call history and the
 * phone book, a button that opens ChatContactActivity, and long-press deletion. The screen is
 * bound to ChatController from onCreate to onDestroy. onResume registers for four local broadcasts
 * and calls RefreshList, which fetches at once if the service is bound and otherwise polls with a
 * timer until it is. A_CC_FETCH_CHATLIST delivers the list, which gets relative dates before
 * reaching ChatHeadAdapter. Other broadcasts either refetch or update one message's state in
 * place. XMPP presence goes to 1 on resume and to 2 when leaving, except when leaving to open a
 * chat.
 */
package com.mimenia.mbuzzzglobal.ui.chat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatHeadAdapter;
import com.mimenia.mbuzzzglobal.models.ContactModel;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.ChatApplication;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.contacts.PhoneBookActivity;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatListActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, ServiceConnection, ChatHeadAdapter.adapterCallback {
    PreferencesProviderWrapper prefProviderWrapper;
    private ChatHeadAdapter mChatListAdapter ;
    private ChatController mChatController;
    private BottomNavigationView mBottomNavigationView;
    private RecyclerView userListView;
    RecyclerView.LayoutManager mLayoutManager;
    DividerItemDecoration mDividerItemDecoration;
    private ArrayList<ContactModel> mChatListArr = new ArrayList<>();
    private String mToChatRosterID;
    private String mToChatName;
    SharedPreferences preferences;
    /**
     * onResume sets this true and goToChat sets it false. onStop sends presence 2 only while it is
     * true.
     */
    private boolean mGoAwayChatStatus=true;
    private Timer timer;
    private TimerTask timerTask;
    FloatingActionButton actionButton;
    private  boolean mActivityTriggerFromNotiMsgs=false;

    /**
     * Opens the chat chosen through invokeChatting. Clearing the flag stops the onStop that
     * follows from sending presence 2.
     */
    private void goToChat()
    {
        Intent chati = new Intent(ChatListActivity.this, ChatActivity.class);
        chati.putExtra("roaster", mToChatRosterID);
        chati.putExtra("userjid", mToChatName);
        chati.putParcelableArrayListExtra("chats", null);
        startActivity(chati);
        mGoAwayChatStatus=false;
    }
    @Override
    protected void onStop() {
               if (mGoAwayChatStatus) {
            // Any exception from getting the service or updating presence is ignored, so
            // super.onStop always runs.
            try{
            ChatApplication.getXmppService().xmpp.updatePresence(2);
        }
        catch (Exception e){}}
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // The task, not the timer: its run may clear the timer field on the timer's thread.
        if (timerTask != null)
            timerTask.cancel();
        // Matches the bindService call in onCreate.
        unbindService(this);
        super.onDestroy();
    }

    /**
     * Changes each item in place. The time is always run through Utils.timeFormatter. Today's date
     * becomes "". Yesterday's date becomes "" and its time is replaced by "YESTERDAY". Older dates
     * are left as they are.
     */
    private  void applyRelativeDate(ArrayList<ContactModel> chats) {
        String today = Utils.getToday();
        String yesterday = Utils.getYesterday();
        for (ContactModel chat : chats) {
            chat.time = Utils.timeFormatter(chat.time);
            if (chat.date.equals(today)) {
                chat.date = "";
            }
            else if (chat.date.equals(yesterday)) {
                chat.date = "";
                chat.time ="YESTERDAY";
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent= getIntent();
        if(intent!=null) {
            String calledfrom = intent.getStringExtra("calledfrom");
            // When launched from a notification, it sets up the dialer and starts WakeUpServices
            // with the xmpponly action.
            if (calledfrom != null && calledfrom.equals("noti")) {
                Utils.initDialer(this);
                mActivityTriggerFromNotiMsgs=true;
                Intent serviceinit = new Intent(ChatListActivity.this, WakeUpServices.class);
                serviceinit.setAction("com.mimenia.mbuzzzglobal.service.action.xmpponly");
                startService(serviceinit);
            }
        }
        Intent b_intent = new Intent(ChatListActivity.this, ChatController.class);
        // Binding starts here, but onServiceConnected arrives later, so the first onResume may
        // still find mChatController null.
        bindService(b_intent, this, BIND_AUTO_CREATE);

        setContentView(R.layout.activity_chat_list);
        preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        prefProviderWrapper=new PreferencesProviderWrapper(this);
        userListView = (RecyclerView) findViewById(R.id.user_list);
        actionButton = findViewById(R.id.fab);
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation_chatlist);
        // Set before the listener is attached, so it starts nothing. The same call in onResume
        // does reach the listener, but BNChat matches neither branch there.
        mBottomNavigationView.setSelectedItemId(R.id.BNChat);
        mBottomNavigationView.setSelected(true);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(),ChatContactActivity.class);
                startActivity(intent);
            }
        });
        initList();

    }
    private void initList()
    {
        // The adapter starts empty. Later lists reach it through updateList in the broadcast
        // receiver.
        mChatListAdapter = new ChatHeadAdapter(ChatListActivity.this, mChatListArr);
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        userListView.setLayoutManager(mLayoutManager);
        userListView.setItemAnimator(new DefaultItemAnimator());
        userListView.setAdapter(mChatListAdapter);
        mDividerItemDecoration = new DividerItemDecoration(userListView.getContext(),
                LinearLayoutManager.VERTICAL);
        userListView.addItemDecoration(mDividerItemDecoration);
        mChatListAdapter.notifyDataSetChanged();
    }
    @Override
    public void onResume() {
        // If the service is not bound yet, the ping and the presence update are skipped.
        // onServiceConnected sends the ping instead.
        mGoAwayChatStatus=true;
        XMPPHandler.cancelNotification(ChatListActivity.this);
        if (mChatController!=null) {
            mChatController.actionPingChatService();
            try {
                ChatApplication.getXmppService().xmpp.updatePresence(1);
            }
            catch (Exception e){}
        }

        mBottomNavigationView.setSelectedItemId(R.id.BNChat);
        IntentFilter intentFilter = new IntentFilter("A_CC_FETCH_CHATLIST");
        intentFilter.addAction("A_CC_NEW_MSG_RECEIVED");
        intentFilter.addAction("A_CC_MODIFY_MSG_STATE");
        intentFilter.addAction("A_CC_CHAT_CONVERSION_DELETED");
        LocalBroadcastManager.getInstance(ChatListActivity.this).registerReceiver(mChatControllerListener, intentFilter);
        RefreshList();
        // A poll request goes to WakeUpServices on every resume.
        Intent pollintent = new Intent(ChatListActivity.this, WakeUpServices.class);
        pollintent.setAction("com.mimenia.mbuzzzglobal.service.action.poll");
        startService(pollintent);
        super.onResume();
    }
   /**
    * Fetches now if the service is bound. Otherwise a daemon timer checks every 500 ms until it is
    * bound. Calling this again before binding replaces the earlier timer, and onDestroy cancels it.
    */
   private void RefreshList(){
       if (mChatController != null)
          mChatController.actionFetchChatList();
       else {
           // poll until the service is bound
           if (timer != null)
               timer.cancel();
           timerTask = new scheduleRead();
           // scheduleAtFixedRate runs the task on the timer's own thread, so mChatController is
           // read off the main thread.
           timer = new Timer(true);
           timer.scheduleAtFixedRate(timerTask, 500,500);

       }
   }

    @Override
    public void invokeChatting(String chatHead, String con_name) {
        mToChatRosterID=chatHead;
        mToChatName=con_name;
        goToChat();
    }

    @Override
    public void longPressAction(final ContactModel jid) {
        showAlertDialog(jid);
    }
    private void showAlertDialog(final ContactModel jid) {
        // Confirms before deleting a conversation. Cancel only closes the dialog.
        AlertDialog.Builder  builder  = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder .setMessage("Are you sure to delete conversation with " + jid.contact + " ?");


        builder .setPositiveButton("Delete", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Nothing is deleted while the service is disconnected. The list refreshes
                // through A_CC_CHAT_CONVERSION_DELETED.
                if (mChatController != null)
                    mChatController.actionDeleteChat(jid.chatHead);
            }
        });

        String negativeText = getString(android.R.string.cancel);
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });

        AlertDialog dialog = builder.create();
        // display dialog

        dialog.show();

    }



    /**
     * Each tick does nothing until the service is bound. The first tick after binding fetches once
     * and cancels the timer. For example, if binding completes at 1.2 s, the ticks at 0.5 s and
     * 1.0 s pass and the one at 1.5 s fetches.
     */
    private class scheduleRead extends TimerTask {
        @Override
        public void run() {
            if (mChatController != null) {
                mChatController.actionFetchChatList();
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(ChatListActivity.this).unregisterReceiver(mChatControllerListener);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles four actions. A chat list replaces the shown list. A new message or a deletion
     * triggers a refetch. A state change updates one row.
     */
    private BroadcastReceiver mChatControllerListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("A_CC_FETCH_CHATLIST")) {
                mChatListArr = intent.getParcelableArrayListExtra("chatlist");
                // With no chats, the guide appears only if a non-empty list has never been shown.
                // The list view is hidden, while the adapter keeps its old items.
                if (mChatListArr.size() == 0) {
                    if (!preferences.getBoolean("chatguideshown", false)) {
                        findViewById(R.id.IMEmptyGuide).setVisibility(View.VISIBLE);
                        findViewById(R.id.TVEmptyGuide).setVisibility(View.VISIBLE);
                    }
                    userListView.setVisibility(View.INVISIBLE);
                } else {
                    userListView.setVisibility(View.VISIBLE);
                    findViewById(R.id.IMEmptyGuide).setVisibility(View.GONE);
                    findViewById(R.id.TVEmptyGuide).setVisibility(View.GONE);
                    applyRelativeDate(mChatListArr);
                    mChatListAdapter.updateList(mChatListArr);
                    mChatListAdapter.notifyDataSetChanged();
                    // commit writes synchronously. Once set, the empty-list guide never appears
                    // again.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("chatguideshown", true);
                    editor.commit();
                }

            } else if (action.equals("A_CC_NEW_MSG_RECEIVED") ||
                    action.equals("A_CC_CHAT_CONVERSION_DELETED")) {
                // The whole list is refetched rather than patched.
                RefreshList();
            } else if(action.equals("A_CC_MODIFY_MSG_STATE"))
            {
                String receiptid=intent.getStringExtra("receiptid");
                // If the broadcast has no state extra, state defaults to -1.
                int state=intent.getIntExtra("state",-1);
                ArrayList<ContactModel> list=mChatListAdapter.getList();
                // Only the first chat whose receipt id matches is updated, then the loop stops.
                for (ContactModel chat : list) {
                    if(chat.mReceiptId.equals(receiptid))
                    {
                        chat.msgstate = state;

                        mChatListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id  = menuItem.getItemId();

        if (id == R.id.BNHistory) {
            Intent intent = new Intent(getApplicationContext(),RecentHistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.BNContacts) {
            Intent intent = new Intent(getApplicationContext(),PhoneBookActivity.class);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        try{
        ChatApplication.getXmppService().xmpp.updatePresence(2);
        }
        catch (Exception e){}
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a ping is sent here. The list fetch comes from the RefreshList timer once it sees
        // mChatController set.
        ChatController.MyBinder b = (ChatController.MyBinder) service;
        mChatController = b.getService();
        if (mChatController != null) {
            mChatController.actionPingChatService();
        }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mChatController = null;
    }
}
