/*
 * Shows the signed-in user's nickname, number, status and profile picture from the "MyPrefs"
 * preferences, and lets the user edit them and send the change through ChatImageSync. An
 * options-menu item switches between view and edit mode. On the save tap, the pending photo choice
 * recorded in mPhotoOperation (camera, gallery or removal) becomes an image action code, which is
 * sent with the text fields. Three things end a save, and all of them call processComplete: an
 * UPDATE_PROFILE_DONE local broadcast, an XMPP stanza whose id matches the one from the
 * UPDATE_PROFILE_STANZA_ID broadcast, or a 25 second timeout. serverRespReceived is the shared flag
 * that stops the timeout from redoing the UI reset after a real answer has been handled.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.service.ChatImageSync;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.xmpp.Utility;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;

import java.io.IOException;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class ProfileEditActivity extends AppCompatActivity
{
    TextInputEditText mtVNickNameVal;
    TextInputEditText mtVNumberVal;
    TextInputEditText mtVStatusVal;
    ImageView mimageViewProfilePic;
    ImageView mIVCamera;
    SharedPreferences  preferences;
    String user;
    String nickname;
    String status;
    ProgressBar progressBar;
    String mPhoneNo;
    private Menu menu;

    /**
     * These request codes go to startActivityForResult and are also stored in mPhotoOperation.
     * REMOVE_PIC is never sent to another activity; it only marks a pending removal.
     */
    private final int REQUEST_CAMERA = 0;
    private final int SELECT_FILE = 1;
    private final int REMOVE_PIC = 2;

    Bitmap mNewProfileImage = null;

    /**
     * -1 means no photo change. Otherwise it holds one of the three codes above, and the latest
     * choice wins. Nothing in this class sets it back to -1 after a save.
     */
    private int mPhotoOperation = -1;

    /**
     * This is false while the fields are read-only. The edit/save item sets it to true, and only
     * processComplete sets it back to false.
     */
    private boolean editmode = false;

    /**
     * Holds the id of the stanza sent for this update, which arrives in the
     * UPDATE_PROFILE_STANZA_ID broadcast. It stays null until then, so MyStanzaListener ignores
     * every stanza before that broadcast.
     */
    private String mStanzaId;
    private MyStanzaListener mStanzaListener = new MyStanzaListener();

    /**
     * Set once a real completion (broadcast or matching stanza) has been handled, so that
     * progressShow and the delayed processComplete skip their UI changes.
     */
    private boolean serverRespReceived = false;
    /**
     * Dirty flag raised by the text watchers, a photo pick or a removal. A save tap while it is
     * false only locks the fields and sends nothing.
     */
    private boolean isModified;
    private XMPPHandler mXMPPHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profileedit_activity);

        // processComplete writes the nickname and status back to this same preference file.
        preferences = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        user = preferences.getString("user", "");
        mtVNickNameVal = (TextInputEditText) findViewById(R.id.tVNickName);

        // Any change to the nickname marks the profile as modified. This watcher is attached
        // before the setText calls below, so isModified is cleared again once the stored values
        // are loaded.
        mtVNickNameVal.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                isModified = true;
            }
        });

        mtVNumberVal = (TextInputEditText) findViewById(R.id.tVNumber);
        mtVStatusVal = (TextInputEditText) findViewById(R.id.tVStatus);

        // All three fields start read-only. Edit mode unlocks only the nickname and the status,
        // never the number.
        mtVStatusVal.setFocusable(false);
        mtVNickNameVal.setFocusable(false);
        mtVNumberVal.setFocusable(false);

        mtVStatusVal.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                isModified = true;
            }
        });
        mimageViewProfilePic = (ImageView) findViewById(R.id.PEPhotoContact);

        progressBar=(ProgressBar)findViewById(R.id.progressBarDp);
        mIVCamera= (ImageView) findViewById(R.id.IVCamera);

        nickname=preferences.getString("NICKNAME","");
        status=preferences.getString("STATUS","");
        mtVNickNameVal.setText(nickname);
        // Drops the first three characters of the stored user and adds a plus sign. For example, a
        // user value "abc4412345" is shown as "+4412345".
        mtVNumberVal.setText("+"+user.substring(3));
        mtVStatusVal.setText(status);
        isModified = false;
        mPhoneNo = preferences.getString("phoneNo", null);
        // With the stored phone number and no bitmap, setPhoto loads the saved picture if one
        // exists, and otherwise shows the placeholder icon.
        setPhoto(mPhoneNo, null);
        Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The camera badge opens the photo chooser. It becomes visible when edit mode is entered.
        mIVCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                selectImageMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is kept so the icon of item 0 can be swapped later. Both onOptionsItemSelected
        // and processComplete rely on this having run first.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profileedit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_edit_save:
                // First tap: unlock nickname and status, show the camera badge and change the icon
                // to save. Second tap: lock the fields again and send the update, but only if
                // something changed.
                if(!editmode)
                {
                    mtVNickNameVal.setEnabled(true);
                    mtVNickNameVal.setFocusableInTouchMode(true);
                    mtVStatusVal.setFocusableInTouchMode(true);
                    mIVCamera.setVisibility(View.VISIBLE);
                    mIVCamera.setEnabled(true);
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this,R.drawable.ic_save_white_24dp));
                    editmode = true;
                }
                else
                {
                    mtVNickNameVal.setEnabled(false);
                    mtVNickNameVal.setFocusable(false);
                    mtVStatusVal.setFocusable(false);
                    mIVCamera.setVisibility(View.INVISIBLE);
                    // Only processComplete clears editmode. After a save with no changes, the item
                    // therefore stays in its save state, and the next tap takes this branch again.
                    if(isModified)
                    {
                        // 0: no photo change, 1: new photo, 2: photo removed
                        int imageaction = ChatImageSync.PROFILE_PIC_UPDATE_NONE;
                        // Turns the pending photo choice into the service's action code. For
                        // example, a gallery pick leaves mPhotoOperation at 1 (SELECT_FILE): the
                        // bitmap is saved locally and 1 is sent. A removal sends 2, and -1 matches
                        // no case and leaves 0.
                        switch(mPhotoOperation)
                        {
                            case REQUEST_CAMERA:
                            case SELECT_FILE:
                                ChatImageStore.saveMyProfilePicExtern(mNewProfileImage, getApplicationContext());
                                imageaction = ChatImageSync.PROFILE_PIC_UPDATE;
                                break;
                            case REMOVE_PIC:
                                imageaction = ChatImageSync.PROFILE_PIC_REMOVE;
                                break;
                        }

                        // The receiver is registered before the update is started, so the
                        // stanza-id and done broadcasts that answer it can be received.
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("UPDATE_PROFILE_STANZA_ID");
                        intentFilter.addAction("UPDATE_PROFILE_DONE");
                        // A save after an earlier one keeps a single registration; onDestroy removes it.
                        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProfileUpdateListener);
                        LocalBroadcastManager.getInstance(this).registerReceiver(mProfileUpdateListener, intentFilter);
                        // Reset for each save, so this attempt's progress display and timeout stay
                        // active until an answer arrives.
                        serverRespReceived = false;
                        byte[] sendpic = ChatImageStore.compressForUpload(mNewProfileImage);
                        ChatImageSync.startActionUpdateProfile(getApplicationContext(), imageaction, sendpic, mtVNickNameVal.getText().toString(), mtVStatusVal.getText().toString());
                        progressShow();
                        // Fallback: processComplete runs after 25 seconds no matter what. If an
                        // answer has already set serverRespReceived, it only rewrites the
                        // preferences.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                processComplete();
                            }
                        }, 25000);
                        // The handler is taken only when the service object exists. The stanza
                        // listener is attached only when the service is running and connected.
                        // Otherwise the user is warned and the screen closes after 2 seconds.
                        XMPPService xmppservice = ChatApplication.getXmppService();
                        if(xmppservice != null)
                        {
                            mXMPPHandler = ChatApplication.getXmppService().xmpp;
                        }
                        if(XMPPService.isServiceRunning)
                        {
                            if(mXMPPHandler.isConnected())
                            {
                                // No filter is passed; MyStanzaListener matches stanzas against
                                // mStanzaId itself.
                                XMPPHandler.getConnection().addAsyncStanzaListener(mStanzaListener, null);
                            }
                            else
                            {
                                Toast.makeText(this, "Please check your connection", Toast.LENGTH_SHORT).show();
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finish();
                                    }
                                }, 2000);
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }


    /**
     * Always stores the current nickname and status in the preferences, whether the server
     * answered or the timer fired. It skips the reset to read-only fields and the edit icon once
     * serverRespReceived is set. That is why the callers set the flag only after calling this
     * method.
     */
    private void processComplete()
    {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("NICKNAME", mtVNickNameVal.getText().toString());
        edit.putString("STATUS",mtVStatusVal.getText().toString());
        edit.commit();
        if(!serverRespReceived)
        {
            progressBar.setVisibility(View.INVISIBLE);
            findViewById(R.id.TVGuide).setVisibility(View.INVISIBLE);
            mtVNickNameVal.setEnabled(false);
            mtVStatusVal.setFocusable(false);
            mIVCamera.setVisibility(View.GONE);
            mIVCamera.setEnabled(false);
            menu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_mode_edit_white_24dp));
            editmode = false;
            isModified = false;
        }
    }

    /**
     * Shows the spinner and guide text, and keeps the camera badge visible but disabled.
     * isModified is cleared here, so edits made during the wait start a fresh dirty state.
     */
    private void progressShow()
    {
        if(!serverRespReceived)
        {
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.TVGuide).setVisibility(View.VISIBLE);
            mtVNickNameVal.setEnabled(false);
            mtVStatusVal.setFocusable(false);
            mIVCamera.setVisibility(View.VISIBLE);
            mIVCamera.setEnabled(false);
            isModified = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
   * Image Selection related functions
   * */
    private void selectImageMenu() {
        // "Remove Photo" is offered only when a stored picture exists, so index 2 can only be
        // chosen then. Indexes 0 to 2 match the switch below.
        CharSequence[] items = null;
        if(ChatImageStore.hasDPImage(mPhoneNo)) {
            items = new CharSequence[]{"Take Photo", "Choose from Gallery", "Remove Photo"};
        }
        else {
            items = new CharSequence[]{"Take Photo", "Choose from Gallery"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Change Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Utility.checkPermission(ProfileEditActivity.this);
                switch(item)
                {
                    case 0:
                        cameraIntent();
                        break;
                    case 1:
                        galleryIntent();
                        break;
                    case 2:
                        removePhoto();
                        break;
                }
            }
        });
        builder.show();
    }

    private void removePhoto()
    {
        mPhotoOperation = REMOVE_PIC;
        isModified = true;
        // An empty number with no bitmap makes setPhoto show the placeholder. The stored file is
        // deleted only after a confirmed update, in showProfileUpdateStatus.
        setPhoto("", null);
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    private void cameraIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick changes nothing, so any earlier choice stays in
        // mPhotoOperation and mNewProfileImage.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
            {
                mPhotoOperation = SELECT_FILE;
                isModified = true;
                onSelectFromGalleryResult(data);
            }
            else if (requestCode == REQUEST_CAMERA)
            {
                mPhotoOperation = REQUEST_CAMERA;
                isModified = true;
                onCaptureImageResult(data);
            }
        }
    }

    private void onCaptureImageResult(Intent data) {
        // No output file is requested, so the camera app returns only a small bitmap, in the
        // "data" extra.
        mNewProfileImage = (Bitmap) data.getExtras().get("data");
        setPhoto("", mNewProfileImage);
    }

    private void onSelectFromGalleryResult(Intent data) {

        // If no data came back or reading the image fails, mNewProfileImage keeps its earlier
        // value, which may be null, and setPhoto shows that value.
        if (data != null) {
            try {
                mNewProfileImage = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setPhoto("", mNewProfileImage);
    }

    /**
     * A given bitmap is shown as a circle. With no bitmap, a non-empty number is looked up in
     * ChatImageStore. If neither yields an image, the tinted placeholder is shown, so an empty
     * number always means "no stored picture".
     */
    private void setPhoto(String number, Bitmap image)
    {
        if(image == null && number.length() != 0 &&  ChatImageStore.hasDPImage(number))
        {
            image = ChatImageStore.getProfilePic(number);
        }

        if(image != null) {
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), image);
            dr.setCircular(true);;
            if (dr != null)
            {
                mimageViewProfilePic.setImageDrawable(dr);
                // Removes the tint that the placeholder branch may have set earlier.
                mimageViewProfilePic.clearColorFilter();
            }
        }
        else
        {
            mimageViewProfilePic.setImageResource(R.drawable.ic_account_circle_black_24dp);
            mimageViewProfilePic.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.iconBackground));
        }
    }

    /**
     * The XMPP connection calls this for incoming stanzas, on its own thread. Only the stanza whose
     * id equals mStanzaId completes the update, on the UI thread, with the same steps as the done
     * broadcast.
     */
    private class MyStanzaListener implements StanzaListener {
        @Override
        public void processPacket(Stanza stanza) {
            if (mStanzaId != null && mStanzaId.equals(stanza.getStanzaId())) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processComplete();
                        showProfileUpdateStatus();
                        // Set after processComplete, so that call still performs the UI reset.
                        serverRespReceived = true;
                        mNewProfileImage = null;
                    }
                });
            }
        }
    }

    /**
     * "UPDATE_PROFILE_STANZA_ID" only records the id to match later. "UPDATE_PROFILE_DONE" is a
     * direct completion signal and does the same work as a matching stanza.
     */
    private BroadcastReceiver mProfileUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("UPDATE_PROFILE_STANZA_ID")) {
                mStanzaId = intent.getStringExtra("stanza_id");
            } else if (action.equals("UPDATE_PROFILE_DONE")) {
                progressBar.setVisibility(View.INVISIBLE);
                findViewById(R.id.TVGuide).setVisibility(View.INVISIBLE);
                processComplete();
                showProfileUpdateStatus();
                mNewProfileImage = null;
                serverRespReceived = true;
            }
        }
    };

    /**
     * Only a confirmed removal deletes the local picture; a new picture was already saved locally
     * before sending. The screen closes 2 seconds after the toast.
     */
    private void showProfileUpdateStatus() {
        if(mPhotoOperation == REMOVE_PIC) {
            ChatImageStore.deleteProfilePic(mPhoneNo);
        }
        Toast.makeText(this, "Profile Updated", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProfileUpdateListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Detaches the stanza listener under the same conditions it was attached, so a stopped
        // screen gets no more stanza callbacks.
        if(mXMPPHandler != null && XMPPService.isServiceRunning && mXMPPHandler.isConnected()) {
            XMPPHandler.getConnection().removeAsyncStanzaListener(mStanzaListener);
        }
        super.onStop();
    }
}
