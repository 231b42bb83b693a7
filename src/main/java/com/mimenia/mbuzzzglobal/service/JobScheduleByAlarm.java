/*
 * Sets a daily repeating alarm that starts WakeUpServices with the call-log maintenance action
 * each time it fires. scheduleAJobAlarm arms the alarm, and onReceive runs when it goes off.
 */
package com.mimenia.mbuzzzglobal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Before API 21, JobSchedule's daily call-log maintenance runs on an AlarmManager alarm that
 * wakes this receiver.
 */
public class JobScheduleByAlarm extends BroadcastReceiver {

    public static void scheduleAJobAlarm(Context context) {
        // A repeat call builds the same broadcast intent with request code 0, and
        // FLAG_UPDATE_CURRENT reuses that PendingIntent, so the alarm is replaced rather than
        // doubled. FLAG_IMMUTABLE is only added from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, JobScheduleByAlarm.class), flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is one day after scheduling, measured on the elapsed-realtime clock, so
        // wall-clock changes don't move it. The repeats are inexact, can be batched by the system,
        // and wake the device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, WakeUpServices.class);
        service.setAction(WakeUpServices.ACTION_WAKEUP_MAINTAIN_CDR_DB);
        context.startService(service);
    }
}
