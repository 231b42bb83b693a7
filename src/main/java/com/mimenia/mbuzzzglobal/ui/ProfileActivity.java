/*
 * Shows the saved phoneNo from MyPrefs with a leading plus. Tapping Continue opens
 * RecentHistoryActivity and closes this screen, so Back does not return to it.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;

/**
 * Shown once the OTP is verified: the registered number, and a button on to the call history.
 */
public class ProfileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // phoneNo is stored as dial code plus digits, without a plus, which is why one is added in
        // front. With nothing stored, the label shows just +.
        String phoneNo = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("phoneNo", "");
        ((TextView) findViewById(R.id.TVProfileNumber)).setText("+" + phoneNo);
        findViewById(R.id.BTNProfileContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileActivity.this, RecentHistoryActivity.class));
                finish();
            }
        });
    }
}
