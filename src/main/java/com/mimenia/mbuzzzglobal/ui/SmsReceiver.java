/*
 * Joins the parts of a received SMS in order and rebroadcasts the text under get_msg. setPackage
 * limits that broadcast to this app's own package.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Passes the body of an incoming SMS on to OtpActivity, which fills in the OTP from it.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            // A long SMS arrives as several messages, so their bodies are appended in order to
            // rebuild one text.
            body.append(message.getMessageBody());
        }
        Intent msgintent = new Intent("SmsMessage.intent.MAIN");
        msgintent.setPackage(context.getPackageName());
        msgintent.putExtra("get_msg", body.toString());
        context.sendBroadcast(msgintent);
    }
}
