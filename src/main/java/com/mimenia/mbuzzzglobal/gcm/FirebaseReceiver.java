/*
 * Handles incoming Firebase data messages by parsing the "notification" entry of the data map as
 * JSON and acting only when its appkey matches the expected value. The title then chooses the
 * action. "wakeup" starts WakeUpServices with a SIP or XMPP action. "missedcall" resolves the
 * caller's name, posts a notification through PushNotifications and stores a call-log row.
 * "Multiple Registration" opens DialogActivity, and "OK", "PLANS" or "UPDATE" post an offer
 * notification. The appKey and title fields are overwritten on every message.
 */
package com.mimenia.mbuzzzglobal.gcm;

import android.content.Intent;
import android.util.Log;

import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.models.CallerInfo;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;
import com.mimenia.mbuzzzglobal.wizards.DialogActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class FirebaseReceiver extends FirebaseMessagingService {

    private final String TAG = FirebaseReceiver.class.getCanonicalName();
    private String appKey;
    private String title;




    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The payload is read as a string from the data map; when the key is absent the message is
        // ignored.
        String notification = remoteMessage.getData().get("notification");
        String data = remoteMessage.getData().toString();

        Log.d(TAG, "Kiran Notification:"+notification);
        Log.d(TAG, "Kiran data:"+data);

        if(notification != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(notification);
                // getString throws when a key is missing, which the catch below absorbs, so the
                // message is dropped.
                appKey = jsonObject.getString("appkey");
                if(appKey.equals("Mbuzzz")) {
                    title = jsonObject.getString("title");
                    if(title.equals("wakeup")) {
                        String body = jsonObject.getString("body");
                        // Any body other than "sip" selects the XMPP wake-up action.
                        if(body.equals("sip")) {// wakeup from sip side
                            Intent servicinit = new Intent(this,WakeUpServices.class);
                            servicinit.setAction("com.mimenia.mbuzzzglobal.service.action.sipfirst");
                            startService(servicinit);
                        }else {// wakeup from xmpp side
                            Intent servicinit = new Intent(this, WakeUpServices.class);
                            servicinit.setAction("com.mimenia.mbuzzzglobal.service.action.xmppfirst");
                            startService(servicinit);
                        }
                    } else if(title.equals("missedcall")) {
                        String caller = jsonObject.getString("Caller");
                        String time = jsonObject.getString("Time");
                        // replace strips every occurrence of the prefix, e.g. "Caller:12345"
                        // becomes "12345" and "Time:1500" becomes "1500".
                        caller = caller.replace("Caller:","");
                        time = time.replace("Time:","");
                        ContactsWrapper contactswrapper = ContactsWrapper.getInstance();
                        CallerInfo mCallerInfo = contactswrapper.findCallerInfo(this, caller);
                        String callerName;
                        // With no contact name found, the raw number is shown instead.
                        if(mCallerInfo.name != null) {
                            callerName = mCallerInfo.name;
                        } else {
                            callerName = caller;
                        }
                        // Time must parse as a long; if it does not, the exception is caught
                        // before any notification or database row is created.
                        String UTCtime = Utils.GetCDRDateAndTime(Long.parseLong(time));
                        PushNotifications mPushNotifications = new PushNotifications();
                        mPushNotifications.missedCallNotification(this, callerName);
                        // insert missed call details into db
                        CdrDataBaseAdapter cdrDataBaseAdapter = new CdrDataBaseAdapter(this);
                        CalllogModel calllogModel = new CalllogModel();
                        calllogModel.setNumber(caller);
                        calllogModel.setStartDate(UTCtime);
                        // Start and end share one timestamp and the duration is zero, since a
                        // missed call has no talk time.
                        calllogModel.setEndDate(UTCtime);
                        calllogModel.setDuration("00:00:00");
                        calllogModel.setCallType(CalllogModel.CALL_MISSED);
                        cdrDataBaseAdapter.insertEntry(calllogModel);
                    }
                    else if(title.equals("Multiple Registration")) {
                        // Starting an activity from the service's application context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        Intent mintentlogout = new Intent(getApplicationContext(), DialogActivity.class);
                        mintentlogout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mintentlogout);
                    } else if(title.equals("OK") || title.equals("PLANS") || title.equals("UPDATE")) {
                        // All four keys are required; a MainImage_url of "N/A" is passed on and
                        // later treated as no image.
                        String offerName = jsonObject.getString("OfferName");
                        String description = jsonObject.getString("Description");
                        String mainImage = jsonObject.getString("MainImage_url");
                        String icon = jsonObject.getString("Icon_url");

                        PushNotifications mPushNotifications = new PushNotifications();
                        mPushNotifications.offerNotification(this,title,offerName,description,mainImage,icon);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
