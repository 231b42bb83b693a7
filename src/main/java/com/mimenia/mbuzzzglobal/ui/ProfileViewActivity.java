/*
 * Shows a contact's name, number, status and profile picture, and lets the user start a SIP call
 * to them. The name and contact id arrive in the launching intent's "name" and "jid" extras. The
 * shown number is the part of the id before "@", and the status comes from ChatDBAdapter. A call
 * goes through checkAppPermissions, which either returns true or starts a permission request along
 * with a short timer. The timer's flag decides whether the permission result retries the call or
 * opens GrantAccessActivity.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileViewActivity extends AppCompatActivity
{
    ChatDBAdapter dataBaseAdapter;
    ImageView mPVPhoto;
    ImageView mIVCall;
    String textName;
    String mToUser;
    SharedPreferences preferences;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * True for 2 seconds after a call is placed; placeCall ignores taps while it is set.
     */
    private boolean nextcalldelay;
    /**
     * Request code that onRequestPermissionsResult checks for.
     */
    private int SIPCALL_ALLOW_PERMISSIONS = 1;
    /**
     * True from the moment a request is made until GoToSettingsForPerm clears it about 500 ms
     * later. onRequestPermissionsResult reads it to choose between retrying the call and opening
     * the settings helper.
     */
    private boolean mInvokeSettings = true;

    @Override
    protected void onDestroy()
    {
        dataBaseAdapter.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profileview);
        // Opened before getStat is called below.
        dataBaseAdapter = new ChatDBAdapter(this);
        dataBaseAdapter.open();
        // The launching intent must carry extras with "name" and "jid". The jid is used with its
        // domain suffix removed for the photo and the call, and split at "@" for the number shown.
        Bundle bundle=getIntent().getExtras();
        textName=bundle.getString("name");
        mToUser = bundle.getString("jid");
        mPVPhoto =(ImageView)findViewById(R.id.PVPhoto);
        mIVCall = (ImageView) findViewById(R.id.IVCall);
        ((TextView)findViewById(R.id.textViewName)).setText(textName);
        Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // The photo is looked up by the same stripped number that placeCall dials.
        setPhoto(mToUser.replace("@chat.example", ""), mPVPhoto);


        preferences=this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        String stat=dataBaseAdapter.getStat(mToUser);

        ((TextInputEditText)findViewById(R.id.TILStatusText)).setText(stat);
        ((TextInputEditText)findViewById(R.id.TILNumberText)).setText(mToUser.split("@")[0]);

        mIVCall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                placeCall();
            }
        });
    }



    /**
     * Set profile photo
     */
    private void setPhoto(final String number, final ImageView dpimageview) {
        // The bitmap is loaded in a Runnable posted to this thread's handler, so it runs after
        // onCreate returns rather than inline. Without a stored picture, the tinted placeholder is
        // set at once.
        if(ChatImageStore.hasDPImage(number) ) {
            Handler h = new Handler();
            h.post(new Runnable()
            {
                @Override
                public void run() {
                    Bitmap img = ChatImageStore.getProfilePic(number);
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), img);
                    dr.setCircular(true);
                    if (dr != null) {
                        dpimageview.setImageDrawable(dr);
                        dpimageview.clearColorFilter();
                    }
                }
            });
        }
        else {
            dpimageview.setImageResource(R.drawable.ic_account_circle_black_24dp);
            dpimageview.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.iconBackground));
        }
    }



    /**
     * Places a SIP call to the contact, at most once every two seconds
     */
    private void placeCall()
    {
        // Two conditions must hold: permissions are already granted, and no call was placed in the
        // last 2 seconds. A missing permission starts a request and drops this tap;
        // onRequestPermissionsResult retries the call.
        if(checkAppPermissions() && !nextcalldelay)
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
            SipCallDelegate sipCallDelegate = SipCallDelegate.getInstance(getApplicationContext());
            sipCallDelegate.placeCall(mToUser.replace("@chat.example", ""), true);
        }
    }

    /**
     * Handle permission for android - M
     * @return true if permissions are already available
     */
    private boolean checkAppPermissions()
    {
        ArrayList<String> permissionList = new ArrayList<>();

        // Before Android M, permissions are granted at install time, so true is returned without
        // any check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
            {
                permissionList.add(Manifest.permission.READ_CONTACTS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
            {
                permissionList.add(Manifest.permission.CALL_PHONE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
            {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
            {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
            {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // Each missing permission is collected in check order. For example, if only CALL_PHONE
            // and RECORD_AUDIO are missing, a two-element array holding those two is requested.
            if(permissionList.size() != 0)
            {
                String[] permlist = new String[permissionList.size()];
                int i = 0;
                for(String permission : permissionList)
                {
                    permlist[i] = permission;
                    i++;
                }
                // The flag is raised and a daemon timer started just before the request. A result
                // delivered within the first 500 ms therefore still sees true and leads to
                // invokeSettings.
                mInvokeSettings = true;
                timerTask = new GoToSettingsForPerm();
                timer = new Timer(true);
                timer.scheduleAtFixedRate(timerTask, 500, 500);
                ActivityCompat.requestPermissions(this, permlist, SIPCALL_ALLOW_PERMISSIONS);
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == SIPCALL_ALLOW_PERMISSIONS)
        {
            {
                // A true flag means the result came back before the timer ran, so the settings
                // helper is opened instead of checking the results.
                if(!mInvokeSettings)
                {
                    int i = 0;
                    boolean all_permits = true;
                    // grantResults is read in step with permissions, and the first entry that is
                    // not granted shows the warning and stops the loop. placeCall is retried only
                    // when every permission was granted, and it then passes checkAppPermissions.
                    for (String permission : permissions)
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(this, "Please allow permissions to function consistently!", Toast.LENGTH_SHORT).show();
                            all_permits = false;
                            break;
                        }
                        i++;
                    }
                    if (all_permits)
                    {
                        placeCall();
                    }
                }
                else
                {
                    invokeSettings();
                }
            }
        }
    }

    /**
     * Timer task that turns off the settings fallback once the permission request has been pending
     * for a while; a result arriving before that opens the settings screen instead
     */
    public class GoToSettingsForPerm extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the timer's thread. It is scheduled every 500 ms, but it cancels and drops
            // the timer on its first run, so it effectively fires once per request.
            mInvokeSettings  = false;
            if(timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
    }

    private void invokeSettings()
    {
        // Started as a plain activity with no result awaited, so the call is not retried from
        // here.
        Intent intent = new Intent(ProfileViewActivity.this, GrantAccessActivity.class);
        startActivity(intent);
    }

}
