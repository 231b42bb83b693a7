/*
 * Shows a screen telling the user which permissions to grant, with one button to leave the app and
 * one to open this app's system settings page. The caller picks the text through the int extra
 * "permission", which matches one of the GRANT_MESSAGE_TYPE constants. In the all-missing case,
 * the $MISSING$ placeholder in the string resource is filled with a comma-separated list built by
 * getMissingPermissionText. Both buttons finish the activity.
 */
package com.mimenia.mbuzzzglobal.ui.util;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;

public class GrantAccessActivity  extends AppCompatActivity {

    public static final int GRANT_MESSAGE_TYPE_ALL_MISSING = 0;
    public static final int GRANT_MESSAGE_TYPE_STARTUP = 1;
    public static final int GRANT_MESSAGE_TYPE_SMS = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_access);
        // A missing extra defaults to 0, the all-missing message; a value that matches no constant
        // leaves the text view as the layout sets it.
        int permitrequest = getIntent().getIntExtra("permission",GRANT_MESSAGE_TYPE_ALL_MISSING);
        TextView tvcontext = (TextView)findViewById(R.id.TVContext);

        switch (permitrequest){
            case GRANT_MESSAGE_TYPE_ALL_MISSING:
                tvcontext.setText(getResources().getString(R.string.grant_access_fill).
                        replace("$MISSING$",getMissingPermissionText()));
                break;
            case GRANT_MESSAGE_TYPE_SMS:
                getMissingPermissionText();

                tvcontext.setText(getResources().getString(R.string.grant_access_sms));
                break;
            case GRANT_MESSAGE_TYPE_STARTUP:
                tvcontext.setText(getResources().getString(R.string.grant_access_startup));
                break;
        }

        findViewById(R.id.BTNExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveTaskToBack sends the whole task to the background before this activity
                // closes, so the user lands outside the app rather than on the previous screen.
                moveTaskToBack(true);
                GrantAccessActivity.this.finish();
            }
        });

        findViewById(R.id.BTNSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI built from this app's package name opens the settings page on
                // this app's details, where its permissions can be changed.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                GrantAccessActivity.this.finish();
            }
        });

    }

    /**
     * For each matching check, appends a name followed by ", ", then strips the last two
     * characters. For example, with Contacts and Audio missing the result is "Contacts, Audio".
     */
    private String getMissingPermissionText() {
        String permissionlist = "";
        // Each permission is listed when it is not granted; checkSelfPermission returns either
        // granted or denied, so the second comparison adds no further case.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_DENIED) {
            permissionlist += "Contacts, ";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_DENIED) {
            permissionlist += "Phone, ";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_DENIED) {
            permissionlist += "Location, ";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_DENIED) {
            permissionlist += "Audio, ";
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
            permissionlist += "Storage, ";
        }

        // The length guard keeps substring from getting a negative end index when the list is
        // empty.
        if(permissionlist.length() > 0)
            permissionlist = permissionlist.substring(0,permissionlist.length() - 2);
        return permissionlist;
    }
}
