/*
 * Puts the announced version number in place of $VERSION$ in the update text, and opens the app's
 * store page when Update is tapped.
 */
package com.mimenia.mbuzzzglobal.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;

/**
 * Offers the newer version that the dialer configuration announced: "Update" opens the store
 * page.
 */
public class AppUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        // Empty when no version has been stored, leaving the text without a number.
        String version = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("Dialer_version", "");
        ((TextView) findViewById(R.id.TVUpdateVersion)).setText(
                getString(R.string.update_available).replace("$VERSION$", version));
        findViewById(R.id.BTNUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewmarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.mimenia.mbuzzzglobal"));
                // The store page opens as a new, cleared task, and this screen then finishes.
                viewmarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewmarket);
                finish();
            }
        });
    }
}
