package com.mimenia.mbuzzzglobal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mimenia.mbuzzzglobal.R;

/**
 * First screen for a device with no stored user; "Get started" leads to the phone-number entry.
 */
public class GetStartedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        findViewById(R.id.BTNGetStarted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GetStartedActivity.this, OtpPhoneActivity.class));
                finish();
            }
        });
    }
}
