/*
 * A service that cancels the notification with id NOTIFICATION_ID whenever it is created, and
 * gives binding clients a KillBinder holding the service instance.
 */
package com.mimenia.mbuzzzglobal.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KillNotificationService extends Service {

	private NotificationManager mNM;
	// Id of the notification this service cancels.
	public static int NOTIFICATION_ID = 1;
	/**
	 * Lets a bound client in the same process reach the Service object directly.
	 */
	public class KillBinder extends Binder {
		public final Service service;
		public KillBinder(Service service) {
			this.service = service;
		}
	}
	private final IBinder mBinder = new KillBinder(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clean notification with our id
		mNM.cancel(NOTIFICATION_ID);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and cancels the notification again.
		return START_STICKY;
	}
	

}
