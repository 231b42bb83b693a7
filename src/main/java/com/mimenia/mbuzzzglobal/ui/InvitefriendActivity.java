/*
 * When the share button is tapped, opens a chooser that shares the invite message as plain text.
 * The activity stays open afterwards.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mimenia.mbuzzzglobal.R;

/**
 * Invites a friend by sharing a download message through any app that takes text.
 */
public class InvitefriendActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        findViewById(R.id.BTNInviteShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));
                // createChooser shows the app picker every time instead of going to a remembered
                // default.
                startActivity(Intent.createChooser(share, getString(R.string.invite_friend)));
            }
        });
    }
}
