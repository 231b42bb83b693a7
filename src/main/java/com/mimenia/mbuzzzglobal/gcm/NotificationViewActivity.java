/*
 * Displays one offer opened from the offer notification. It first cancels that notification, then
 * fills the name and description from the extras that PushNotifications.offerNotification puts on
 * the intent. The main image is fetched in the background, and the action button is labelled by
 * title. PLANS opens PlanOffersActivity, UPDATE opens the app's store page, and any other title
 * only closes. Every press of the button ends the activity.
 */
package com.mimenia.mbuzzzglobal.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.recharge.PlanOffersActivity;

import java.io.InputStream;
import java.net.URL;

public class NotificationViewActivity extends AppCompatActivity {

    private TextView mOfferName;
    private TextView mDescription;
    private ImageView mMainImage;
    private Button mAction;
    private String title;
    private String offer;
    private String description;
    private String mainImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_view);

        mOfferName = (TextView)findViewById(R.id.TVNotificationOffer);
        mDescription = (TextView)findViewById(R.id.TVNotificationDescription);
        mMainImage = (ImageView)findViewById(R.id.IVMainImage);
        mAction = (Button)findViewById(R.id.BTNAction);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            // Cancelling by the shared id removes the offer notification however this screen was
            // reached.
            nm.cancel(PushNotifications.OFFER_NOTIFICATION_ID);
        }

        Bundle bundle = getIntent().getExtras();

        // Without extras the views keep their layout defaults and the button gets no listener.
        if(bundle != null) {
            title = bundle.getString("title");
            offer = bundle.getString("offerName");
            description = bundle.getString("description");
            mainImage = bundle.getString("mainImage");

            // title and mainImage must be present; offerNotification always sets all four extras.
            if(title.equals("PLANS")) {
                mAction.setText(R.string.gotoplans);
                mAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_white_24dp, 0);
            } else if(title.equals("UPDATE")) {
                mAction.setText(R.string.appupdate);
                mAction.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_right_white_24dp, 0);
            } else {
                mAction.setText(R.string.ok);
            }

            mOfferName.setText(offer);
            mDescription.setText(description);
            // "N/A" marks an offer with no image, so no download starts and the image view stays
            // as laid out.
            if (!mainImage.equals("N/A")) {
                new DownloadImage().execute(mainImage);
            }

            mAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(title.equals("UPDATE")) {

                        Intent viewmarket = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.mimenia.mbuzzzglobal"));
                        // CLEAR_TASK together with NEW_TASK starts the store page in a fresh task.
                        viewmarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(viewmarket);

                    } else if(title.equals("PLANS")) {

                        Intent intent = new Intent(getApplicationContext(), PlanOffersActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                    // Runs after every choice, including the plain OK button.
                    finish();
                }
            });
        }
    }

    /**
     * Fetches and decodes the image off the main thread and returns null on any failure.
     */
    private class DownloadImage extends AsyncTask<String,Void,Bitmap> {

        @Override
        protected Bitmap doInBackground(String... url) {
            String imageURL = url[0];

            Bitmap bitmap = null;
            try {
                // Download Image from URL
                InputStream input = new URL(imageURL).openStream();
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
                // Reached only when the stream opened and decoded without an exception.
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the UI thread, so it can update the view; the view becomes
            // visible only after a successful decode.
            if(result != null) {
                mMainImage.setVisibility(View.VISIBLE);
                mMainImage.setImageBitmap(result);
            }
        }
    }

}
