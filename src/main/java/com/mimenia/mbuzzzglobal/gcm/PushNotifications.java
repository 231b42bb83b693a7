/*
 * Builds and posts the app's two kinds of notification on one channel. Offer notifications open
 * NotificationViewActivity with the offer's extras from both a tap and the VIEW action.
 * Missed-call notifications open RecentHistoryActivity. Each kind is posted under a fixed id, so a
 * new offer replaces the previous offer and a new missed call replaces the previous missed call.
 * createChannel runs before every build, and offerNotification fetches the offer image on the
 * calling thread.
 */
package com.mimenia.mbuzzzglobal.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PushNotifications {

    /**
     * NotificationViewActivity cancels the offer notification by this id, so both must stay equal.
     */
    public static final int OFFER_NOTIFICATION_ID = 9002;
    private static final String CHANNEL_ID = "push";

    // From API 26 a notification shows only on a channel that has been created.
    private static void createChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values does nothing, so calling
            // this before each post is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Offers and missed calls", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public Bitmap getBitmapMainImage(String imageUrl) {
        // Getting the Main Iamge of offers.
        Bitmap bmp = null;
        try {
            imageUrl = imageUrl.replace(" ","%20");
            URL imgurl = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) imgurl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bmp = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmp;
    }

    public void offerNotification(Context context, String title, String offerName, String description, String mainImage, String Icon) {
        System.out.println("SR7 test offerNotification "+title);
        Intent intent = new Intent(context, NotificationViewActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("offerName",offerName);
        intent.putExtra("description",description);
        intent.putExtra("mainImage",mainImage);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with this offer's, which matches the single offer id. FLAG_IMMUTABLE keeps the receiver
        // from changing those extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        createChannel(mNotificationManager);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);// create Notification builder
        mNotifyBuilder.setAutoCancel(true); // auto remove when tap on
        mNotifyBuilder.setContentTitle(offerName); // set the notification title
        mNotifyBuilder.setSubText("");
        mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        mNotifyBuilder.setContentText(description);// set the notification description
        mNotifyBuilder.setSmallIcon(R.drawable.advaitam); // set the icon
        // For an offer with an image, BigPictureStyle replaces the BigTextStyle set above; "N/A"
        // keeps the text style.
        if(!mainImage.equals("N/A")) {
            mNotifyBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getBitmapMainImage(mainImage)));
        }
        mNotifyBuilder.setSound(notificationSound);
        // Lights, vibration and sound defaults are combined bit by bit into one mask.
        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;
        defaults = defaults | 0x10;
        mNotifyBuilder.setDefaults(defaults);
        // The VIEW button and a tap on the body fire the same PendingIntent.
        mNotifyBuilder.addAction(R.drawable.transparent, "VIEW", pendingIntent);
        mNotifyBuilder.setContentIntent(pendingIntent);

        Notification notification = mNotifyBuilder.build();
        mNotificationManager.notify(OFFER_NOTIFICATION_ID, notification);

    }

    public void missedCallNotification(Context context, String details) {
        // Uses the platform's stock missed-call icon.
        int icon = android.R.drawable.stat_notify_missed_call;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            Intent notificationIntent = new Intent(context, RecentHistoryActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("calledfrom", "Missed Call");
            // This PendingIntent targets a different activity, so it stays separate from the offer
            // one even though both use request code 0.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager nm1 = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(nm1);
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle("Missed Call").setContentText(details).setSmallIcon(icon);
            mNotifyBuilder.setContentIntent(resultPendingIntent);
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_LIGHTS;
            defaults = defaults | Notification.DEFAULT_VIBRATE;
            defaults = defaults | Notification.DEFAULT_SOUND;
            mNotifyBuilder.setDefaults(defaults);
            mNotifyBuilder.setAutoCancel(true);
            // Id 9001 differs from OFFER_NOTIFICATION_ID, so an offer and a missed call can show
            // together. Each new missed call replaces the last one, so only the latest caller is
            // shown.
            nm1.notify(9001, mNotifyBuilder.build());

        }
    }
}
