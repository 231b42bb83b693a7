package com.mimenia.mbuzzzglobal.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    SharedPreferences sharedPreferences;
    String deviceId;
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Get current user
        String mUser = sharedPreferences.getString("user", "");
        // Fetch updated Instance ID token and strore it
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Check whether Instance ID token is refreshed on not.
        String old_regId=sharedPreferences.getString("reg_id", "");
        if(!refreshedToken.equals(old_regId)&&mUser.length()>0) {
            // Save updated Instance ID token to shared preferences
            sendToServer(mUser, refreshedToken);
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("reg_id", refreshedToken);
            editor.putString("build_id", deviceId);
            editor.commit(); // commit changes
        }

    }
    // Pass user name and fresh token to server in order to get stored
    private void sendToServer(String userName, String refreshedToken) {
        String URL= "https://devpush.example/mbuzzzPushnotification/MultipleUserInsertion?deviCeType=ANDROID&deviceToken=$DEVICE_TOKEN$&deviceID=$DEVICE_ID$&subscriberId=$USER$&opcode=$OPCODE$";
        String finalURL=URL.replace("$DEVICE_TOKEN$", encodeParam(refreshedToken)).replace("$DEVICE_ID$",encodeParam(deviceId)).replace("$USER$", encodeParam(userName)).replace("$OPCODE$","030517");
        new ReadJSONFeedTasks(refreshedToken).execute(finalURL);
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    public class ReadJSONFeedTasks extends AsyncTask<String, Void, String> {
        private final String refreshedToken;

        ReadJSONFeedTasks(String refreshedToken) {
            this.refreshedToken = refreshedToken;
        }

        @Override
        public  String doInBackground(String... urls) {
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        // The token counts as registered only once the server has it, so a failed send is sent
        // again at the next refresh
        @Override
        public void onPostExecute(String result) {
            if (!result.equals("error") && !result.equals("timeout")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("reg_id", refreshedToken);
                editor.putString("build_id", deviceId);
                editor.commit(); // commit changes
            }
        }
    }
}
