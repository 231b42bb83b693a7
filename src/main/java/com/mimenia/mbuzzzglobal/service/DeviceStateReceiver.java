/*
 * Routes system and app broadcasts to background work. A connectivity change starts WakeUpServices
 * with a network-change action when incoming connections are allowed. Boot completion starts it
 * twice, once to start SIP and once to schedule jobs. An account-activate broadcast sets an
 * account's active flag through the content provider and starts SipService, and installing or
 * removing a package clears the cached plugin lists. The static lasttime is shared by every
 * receiver instance and throttles the network-change starts.
 */
package com.mimenia.mbuzzzglobal.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.CallHandlerPlugin;
import com.mimenia.mbuzzzglobal.utils.ExtraPlugins;
import com.mimenia.mbuzzzglobal.utils.Log;
import com.mimenia.mbuzzzglobal.utils.PhoneCapabilityTester;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.utils.RewriterPlugin;

public class DeviceStateReceiver extends BroadcastReceiver{
	
	private static final String THIS_FILE = "Device State";

	public static final String APPLY_NIGHTLY_UPLOAD = "com.advaitamecall.action.APPLY_NIGHTLY";
	// lasttime is used to ignore network change events arriving within 500 ms of the last handled one
	public static long lasttime =0 ;

	@Override
	public void onReceive(Context context, Intent intent) {

		PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(context);

		String intentAction = intent.getAction();
		if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if(prefWrapper.isValidConnectionForIncoming()) {
				Log.d(THIS_FILE, "Try to start service if not already started");
				// A null network means nothing is connected, so the service is not started and
				// lasttime stays unchanged.
				if (ni != null) {
					long newtime = Utils.GetCurrentUTCdatetime();
					// Example: events at 10,000 ms and 10,300 ms start the service once; an event
					// at 10,600 ms starts it again, because the gap is measured from the last
					// start, not the last event.
					if ((newtime - lasttime) > 500) {
						lasttime = newtime;
						Intent servicinit = new Intent(context, WakeUpServices.class);
						servicinit.setAction("com.mimenia.mbuzzzglobal.service.action.network_change");
						context.startService(servicinit);
					}
				}
			}else{
				// Resetting lasttime means the first change after connections become valid again
				// is never throttled.
				lasttime =0;
			}
		} else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {

			Intent servicinit = new Intent(context, WakeUpServices.class);
			servicinit.setAction("com.mimenia.mbuzzzglobal.service.action.sipfirst");
			context.startService(servicinit);

			// Job scheduling
			Intent scheinit = new Intent(context, WakeUpServices.class);
			scheinit.setAction("com.mimenia.mbuzzzglobal.service.action.schedulejob");
			context.startService(scheinit);

		} else if (intentAction.equals("com.mimenia.mbuzzzglobal.accounts.activate")) {
			// Throws a SecurityException when the sender lacks this permission, before any account
			// is touched.
			context.enforceCallingOrSelfPermission("android.permission.com.mimenia.mbuzzzglobal.CONFIGURE_SIP_MBUZZZ", null);
			// The id may arrive as a long or an int extra; the long is tried first, and -1 from
			// both means no id, so nothing is updated.
			long accId = intent.getLongExtra("id", -1L);
			if(accId == -1L) {
				accId = intent.getIntExtra("id", -1);
			}
			if(accId != -1L) {
				boolean active = intent.getBooleanExtra("active", true);
				ContentValues cv = new ContentValues();
				cv.put("active", active);
				// status is the number of rows changed, so SipService starts only if a matching
				// account existed and incoming connections are valid.
				int status = context.getContentResolver().update(
						ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accId),
						cv, null, null);

				// Synchronize accounts
				if(status > 0 && prefWrapper.isValidConnectionForIncoming()) {

					Intent sipServiceIntent = new Intent(context, SipService.class);
					context.startService(sipServiceIntent);
				}
			}
		}else if( Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(intentAction) || 
				Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(intentAction)) {
	        
			// Something changed in packages, uncache plugins
			CallHandlerPlugin.clearAvailableCallHandlers();
			RewriterPlugin.clearAvailableRewriters();
			ExtraPlugins.clearDynPlugins();
			PhoneCapabilityTester.deinit();
		}
		else if (APPLY_NIGHTLY_UPLOAD.equals(intentAction)) {
		}
	}
	
}
