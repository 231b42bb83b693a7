/*
 * Shows the contacts the chat service reports, lets the user filter them from a search field in
 * the action bar, and opens a chat with the one tapped. onStart binds to ChatController. Once
 * connected, it asks for the app users, and the result comes back as an A_CC_FETCH_CHATUSERS local
 * broadcast, which replaces the full list and the adapter. Searching builds a filtered list behind
 * a new adapter, and a click reads from whichever adapter is current, so positions always match
 * what is on screen. A click looks up a display name in the phone's contacts, starts ChatActivity
 * and finishes this screen.
 */
package com.mimenia.mbuzzzglobal.ui.chat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Contacts;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.models.ContactModel;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;

import java.util.ArrayList;

public class ChatContactActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ServiceConnection {
    public final String TAG = getClass().getSimpleName();
    private Toolbar mToolbar;
    SharedPreferences preferences;
    private ListView mUserListView;
    private ContactAdapter mContactAdapter;
    /**
     * The full, unfiltered list. Searches only read it, and each users broadcast replaces it
     * outright.
     */
    private ArrayList<ContactModel> mUserList = new ArrayList<>();
    private ChatController mChatController;
    private EditText edtSearch;
    private MenuItem mSearchAction;
    private boolean isSearchOpened = false;
    /**
     * The query searchContact last applied. Because it starts empty, clearing the search before
     * any filtering skips the rebuild.
     */
    private String mlastsearch = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_contact);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle("Select Contact");
        mToolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white_color));
        // The call below replaces this icon with the white back arrow.
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        Drawable backicon=ContextCompat.getDrawable(this,R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationIcon(backicon);
        // The toolbar arrow closes the screen, as android.R.id.home does in onOptionsItemSelected.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mUserListView=findViewById(R.id.user_list);
        mUserListView.setOnItemClickListener(this);
        // The adapter starts on the still-empty list. Rows appear only once the users broadcast
        // installs a new adapter.
        mContactAdapter = new ContactAdapter(getApplicationContext(), mUserList);
        mUserListView.setAdapter(mContactAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // handleMenuSearch swaps this item's icon, so it relies on the menu having been prepared
        // first.
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled  = true;
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                handleMenuSearch();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    /**
     * Toggles between title mode and search mode. Closing hides the keyboard, restores the open
     * icon and resets the list. Opening installs search_bar as the action bar's custom view, looks
     * up a new EditText in it, attaches listeners, focuses it and shows the keyboard.
     */
    protected void handleMenuSearch(){
        ActionBar action = getSupportActionBar(); //get the actionbar
        if(isSearchOpened){ //test if the search is open
            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar
            View view = getCurrentFocus();
            //hides the keyboard
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            //add the search icon in the action bar
            mSearchAction.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_open_search));
            isSearchOpened = false;
            // the whole list again, and no query remembered
            searchContact("");
        } else { //open the search entry
            action.setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            action.setCustomView(R.layout.search_bar);//add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            edtSearch = (EditText)action.getCustomView().findViewById(R.id.edtSearch); //the text editor

            //search as the text changes
            edtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change in the text refilters at once, with no delay between keystrokes.
                    searchContact(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returns true only for IME_ACTION_NONE, consuming that action. Any other
                    // action, such as done or search, is left to the default handling.
                    return actionId == EditorInfo.IME_ACTION_NONE;
                }
            });
            edtSearch.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);


            //add the close icon
            mSearchAction.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_close_search));

            isSearchOpened = true;
        }
    }
    /**
     * Filters case-insensitively on the contact field. For example, "an" keeps "Anna" and "Dan"
     * but not "Bob". An empty query shows mUserList itself rather than a copy. A query equal to
     * the last one does nothing, so repeated calls do not rebuild the view.
     */
    private void searchContact(String s) {
         if (!mlastsearch.equals(s)) {
            ArrayList<ContactModel> searchlist;
            if (s.length() == 0)
                 searchlist = mUserList;
            else {
                searchlist = new ArrayList<>();
                for (ContactModel item : mUserList) {
                    if (item.contact.toLowerCase().contains(s.toLowerCase())) {
                        searchlist.add(item);
                    }
                }
            }
            mlastsearch = s;
             // A new adapter is installed instead of changing the old one's list, so
             // mContactAdapter.getList() in onItemClick returns exactly the rows shown.
             mContactAdapter = new ContactAdapter(getApplicationContext(),searchlist);
             mUserListView.setAdapter(mContactAdapter);
             mUserListView.invalidate();
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // While a search is active, position indexes the filtered list, not mUserList.
        ContactModel contact=mContactAdapter.getList().get(position);
        String userName = contact.chatHead;
        String name = userName.replace("@chat.example", "");
        String con_name = getContactName(name);
        Intent chatListIntent = new Intent(getApplicationContext(), ChatActivity.class);
        chatListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The matching contact name is preferred for display. Without a match, the bare number is
        // passed instead, while "roaster" always gets the full chat head.
        if (con_name.length() > 0)
            chatListIntent.putExtra("userjid", con_name);
        else
            chatListIntent.putExtra("userjid",name );
        chatListIntent.putExtra("roaster", userName);
        chatListIntent.putParcelableArrayListExtra("chats", null);
        startActivity(chatListIntent);
        // Finishing means returning from ChatActivity skips this picker.
        finish();

    }
    /**
     * Starts from the old Contacts.Phones filter URI and the People.NAME column. If reflection
     * finds ContactsContract.PhoneLookup, it switches to its CONTENT_FILTER_URI and the
     * "display_name" column. Any exception keeps the old pair. It returns the first column of the
     * first row, or "" when nothing matches.
     */
    public String getContactName(final String phoneNumber)
    {
        Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
        String[] projection = new String[] { Contacts.People.NAME };

        try {
            Class<?> c =Class.forName("android.provider.ContactsContract$PhoneLookup");
            // CONTENT_FILTER_URI is a static field, so the object passed to get is ignored.
            mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
            projection = new String[] { "display_name" };
        }
        catch (Exception e) {

        }

        // Uri.encode escapes characters such as '+' and spaces, so "+1 555" is appended as
        // "%2B1%20555".
        Uri uri =  Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        String contactName="";
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0);
        }
        cursor.close();
        return contactName;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The binder is the service's MyBinder, which hands back the ChatController instance
        // directly. The user list is requested here and arrives later by broadcast.
        ChatController.MyBinder b = (ChatController.MyBinder) service;
        mChatController = b.getService();
        mChatController.actionGetAppUsers();
    }
    @Override
    protected void onStart() {
        // Binding in onStart and unbinding in onStop keep each bind paired with one unbind.
        Intent b_intent = new Intent(ChatContactActivity.this, ChatController.class);
        bindService(b_intent, this, BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unbindService(this);
        super.onStop();
    }
    /**
     * Each users broadcast replaces both the full list and the adapter.
     */
    private BroadcastReceiver mChatControllerListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("A_CC_FETCH_CHATUSERS")) {
                mUserList = intent.getParcelableArrayListExtra("chatusers");
                mContactAdapter = new ContactAdapter(getApplicationContext(), mUserList);
                mUserListView.setAdapter(mContactAdapter);
            }
        }
    };
    @Override
    protected void onResume() {

        // The receiver is registered in onResume and removed in onPause, so broadcasts sent while
        // the screen is paused never reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("A_CC_FETCH_CHATUSERS");
        LocalBroadcastManager.getInstance(ChatContactActivity.this).registerReceiver(mChatControllerListener, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(ChatContactActivity.this).unregisterReceiver(mChatControllerListener);
        super.onPause();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Drops the reference so nothing calls a disconnected service.
        mChatController = null;
    }

    /**
     * Shows the list it was constructed with, keeping that reference. getItem returns null, so
     * callers read rows through getList. getView inflates a new row on every call and stores a
     * ViewHolder in the row's tag.
     */
    public class ContactAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ContactModel> chatItemArrayList;
        public ViewHolder viewHolder;

        public ContactAdapter(Context context,
                         ArrayList<ContactModel> chatItemArrayList) {

            this.context = context;
            this.chatItemArrayList = chatItemArrayList;
        }
        public ArrayList<ContactModel> getList()
        {
            return chatItemArrayList;
        }

        @Override
        public int getCount() {
            return chatItemArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, matching the id passed to onItemClick.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactModel contact= chatItemArrayList.get(position);
            View rowView;

            rowView = LayoutInflater.from(context).inflate(R.layout.chat_list_item, parent, false);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) rowView.findViewById(R.id.imageViewAvatar);
            viewHolder.contact = (TextView) rowView.findViewById(R.id.user_name);
            viewHolder.status = (TextView) rowView.findViewById(R.id.user_status);
            rowView.setTag(viewHolder);
            viewHolder.contact.setText(contact.getContact());
            viewHolder.status.setText(contact.getStatus());
            // The avatar is keyed by the part of the chat head before '@'.
            setPhoto(contact.getChatHead().split("@")[0],viewHolder.avatar);
            return rowView;
        }

        /**
         * If ChatImageStore has a picture for the number, loading it is posted to a Handler on the
         * calling thread, so it runs after getView returns. It is then drawn as a circular
         * background behind a transparent foreground. Otherwise the default contacts_dp drawable
         * is set at once.
         */
        private void setPhoto(final String number, final ImageView imgview) {
            if (ChatImageStore.hasDPImage(number)) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap img = ChatImageStore.getProfilePic(number);
                        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), img);
                        dr.setCircular(true);
                        if (dr != null) {
                            imgview.setBackground(dr);
                            imgview.setImageResource(R.drawable.transparent);
                        }
                    }
                });
            } else {
                imgview.setImageDrawable(getResources().getDrawable(R.drawable.contacts_dp));
            }
        }

        private class ViewHolder {
            ImageView avatar;
            TextView contact;
            TextView status;
        }
    }

}
