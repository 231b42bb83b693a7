/*
 * Keeps one shared object that starts the SIP background service, binds to it, copies stored
 * settings into SipManager's static fields and places calls through the bound service. The
 * constructor loads settings and forces data-network preferences on. It then starts the service on
 * its own thread, binds four seconds later, and registers an observer that refreshes the
 * registration flag whenever account status rows change. placeCall needs a bound service, at least
 * one profile valid for calls and no call already in progress. A restart drops the old instance's
 * pending bind, binding and observer before building a fresh one.
 */
package com.mimenia.mbuzzzglobal.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.ISipService;
import com.mimenia.mbuzzzglobal.api.SipConfigManager;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.api.SipProfileState;
import com.mimenia.mbuzzzglobal.service.SipService;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.utils.CustomDistribution;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.Log;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.wizards.WizardUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua.pjsua;

public class SipCallDelegate {

    private Context context;
    private PreferencesProviderWrapper prefProviderWrapper;
    private SharedPreferences preferences;
    private ISipService service;
    private static SipCallDelegate sSipAppInstance;
    private static final String THIS_FILE = SipCallDelegate.class.getSimpleName();
    /**
     * Created with no Looper argument, so it attaches to the constructing thread's Looper; the
     * constructor must run on a thread that has one, and observer callbacks are delivered there.
     */
    private Handler mHandler = new Handler();
    /**
     * Written only by updateRegistration; true when at least one account status row is valid for
     * calls.
     */
    private boolean mConnectionStatus = false;
    /**
     * The result of bindService, used on restart to decide whether unbindService may be called,
     * since unbinding a connection that was never bound throws IllegalArgumentException.
     */
    private boolean mBound = false;
    private Timer timer;

    private AccountStatusContentObserver mStatusObserver = null;


    /**
     * Service connection that will bind the sip stack to current app
     */
    private ServiceConnection connection = new ServiceConnection() {
	
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
	    // Until this callback fires, and again after a disconnect, service stays null and
	    // placeCall returns false without calling.
	    service = ISipService.Stub.asInterface(iBinder);
	}

	public void onServiceDisconnected(ComponentName componentName) {
	    service = null;
	}
    };
    
    // SipCallDelegate constructor
    SipCallDelegate(Context ctx) {
        context = ctx;
        prefProviderWrapper = new PreferencesProviderWrapper(context);
        preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Settings are copied into SipManager before the service is started, so values such as the
        // SIP address and ports are in place when the service comes up.
        initializeSIPSettings();
        updatePrefs();
        startSipService();
        timer = new Timer();
        TimerTask delayedThreadStartTask = new TimerTask()
        {
            
            @Override
            public void run() {
                // The task runs once; cancelling here lets the Timer's background thread finish
                // after the bind is handed off.
                timer.cancel();
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        bindService();
                    }
                }).start();
            }
        };
        //delayed bindService, since sipService takes little time to get started
        timer.schedule(                       delayedThreadStartTask, 4000);

        // In a freshly built instance the observer is always null, so each instance registers
        // exactly one observer, which restart later unregisters.
        if (mStatusObserver == null) {
            mStatusObserver = new AccountStatusContentObserver(mHandler);
            // Passing true also delivers changes made to URIs under the account status URI, not
            // just the URI itself.
            context.getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI,
                    true, mStatusObserver);  
        }

    }
    
    /**
     * Lazily built and not synchronized, so callers are expected to reach it from a single thread;
     * the first context passed is kept for the instance's lifetime.
     */
    public static SipCallDelegate getInstance(Context ctx) {
        
        if (sSipAppInstance == null) {
            sSipAppInstance = new SipCallDelegate(ctx);
        }
        return sSipAppInstance;
    }
    
    /**
     * Drops the singleton, with its pending bind, binding and observer, and builds a new one. The
     * constructor starts the service again, schedules a new bind and registers its own observer.
     */
    public static void SipCallDelegateRestart(Context ctx) {
        SipCallDelegate old = sSipAppInstance;
        if (old != null) {
            // Stops a bind that may still be pending, so the dropped instance does not bind after
            // it has been replaced.
            old.timer.cancel();
            old.context.getContentResolver().unregisterContentObserver(old.mStatusObserver);
            if (old.mBound) {
                old.unbindService();
            }
        }
        sSipAppInstance = null;
        getInstance(ctx);
    }

    public static boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports,
        // with Integer.MAX_VALUE as the list limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rebuilds the delegate in two cases: the service is not running at all, or it is running but
     * no profile is valid for calls. If the service runs and is registered, nothing changes.
     */
    public static void startSIPService(Context context) {
        //recreate the delegate if the service is not running or not registered
        if(isMyServiceRunning(context, SipService.class)) {
            if (!getRegistrationStat(context)) {
                SipCallDelegateRestart(context);
            }
        } else {
            SipCallDelegateRestart(context);
        }
    }


	/**
	 * Static twin of updateRegistration that touches no instance state. It returns true when at
	 * least one status row reports isValidForCall. An exception midway is logged, and profiles
	 * collected before it still count.
	 */
	public static boolean getRegistrationStat(Context context) {
        boolean mConnStatus = false;
        List<SipProfileState> activeProfilesState = new ArrayList<SipProfileState>();
        Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        if(c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                            SipProfileState ps = new SipProfileState(c);
                            if(ps.isValidForCall()) {
                                activeProfilesState.add(ps);
                            }
                    } while( c.moveToNext());
                }
            }catch (Exception e) {
                    Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            }
            finally{
                    c.close();
            }
        }

        if(activeProfilesState.size() > 0) {
            mConnStatus = true;
        } else {
            mConnStatus = false;
            
        }
        return mConnStatus;
	}

    private void bindService() {
        // The action plus setPackage restricts the intent to this app's own package, so only its
        // own service can match.
        Intent serviceIntent = new Intent("com.mimenia.mbuzzzglobal.service.SipService");
        serviceIntent.setPackage(context.getPackageName());
        mBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        context.unbindService(connection);
    }
    
    /**
     * start SIP background service in background with new thread
     */
    private void startSipService() {
        // startService and the preference writes run off the caller's thread under the name
        // "StartSip"; updatePrefs runs again here after the start request.
        Thread t = new Thread("StartSip") {
            public void run() {
                Intent serviceIntent = new Intent("com.mimenia.mbuzzzglobal.service.SipService");
                serviceIntent.setPackage(context.getPackageName());
                serviceIntent.putExtra("outgoing_activity", new ComponentName(context, RecentHistoryActivity.class));
                context.startService(serviceIntent);
                Log.d(THIS_FILE, "startSipService delegate");
                updatePrefs();
            }
        };
        t.start();
    }
    
    private void updatePrefs() {
        // Enables 3G, GPRS and EDGE for both incoming and outgoing use, so calls are not limited
        // to Wi-Fi.
        SipConfigManager.setPreferenceBooleanValue(context, "use_3g_in", true);
        SipConfigManager.setPreferenceBooleanValue(context, "use_3g_out", true);
        SipConfigManager.setPreferenceBooleanValue(context, "use_gprs_in", true);
        SipConfigManager.setPreferenceBooleanValue(context, "use_gprs_out", true);
        SipConfigManager.setPreferenceBooleanValue(context, "use_edge_in", true);
        SipConfigManager.setPreferenceBooleanValue(context, "use_edge_out", true);
        
        // Marks initial setup as done through the preferences provider rather than the local
        // "MyPrefs" file.
        prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
       
    }
    
    
    public boolean placeCall(String num, boolean isapp2app) {
        String target = num;
        // Refreshed on every attempt, and may be null when no non-loopback IPv4 address is found.
        SipManager.PUBLIC_IP = getIP();
        // getRegistrationState rescans status rows first. If registered but a call is active,
        // mConnectionStatus is true and the multiple-calls toast shows. If not registered, the
        // toast reports either no network or that registration is underway. Both paths restart the
        // service and return false.
        if(! getRegistrationState() || pjsua.call_get_count() != 0) {
            startSipService();
            if (mConnectionStatus) {
                Toast.makeText(context, R.string.not_configured_multiple_calls, Toast.LENGTH_SHORT).show();
            } else {
                boolean networkAvailable = HTTPOrHTTPSConnectAndStream.checkNwConnection(context);
                if (!networkAvailable) {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Registering..", Toast.LENGTH_SHORT).show();
                }
            }
            return false;
            
        }
        
        if (service == null || TextUtils.isEmpty(target)) {
            return false;
        }
        
        // Transform contact to plain number mode
        target = target.replaceAll("[-+.^:,]", "");
        target = target.replaceAll("[\\-\\+\\.\\^:,]", "");
        // Continuing the example, the remaining non-word characters turn into spaces and all
        // whitespace is then removed, giving "15551234567". Letters, digits and underscores
        // survive, except that every uppercase N is deleted.
        target=target.replaceAll("[^\\w]"," ").replaceAll("[\\s]", "").replace("N", "");

		// The account is the first one created by the distribution wizard, not necessarily the one
		// stored as "acc_id" by updateRegistration.
		Long accountToUse = getAccId();
		try {
			if (accountToUse != null && accountToUse >= 0 ) {
			    // The callee is published both in SipManager.CALLEE and in the "Phno" preference,
			    // and the service handle is shared through SipManager.SERVICE; commit writes
			    // synchronously before the call is sent.
			    SipManager.CALLEE=target.trim();
			    SharedPreferences.Editor editor = preferences.edit();
			    editor.putString("Phno", target.trim());
			    SipManager.SERVICE = service;
			    editor.commit();
			    Bundle b = new Bundle();
			    
			    //Call type header: app-to-app or PSTN
                if (isapp2app) {
                    // Sent as the X-calltype SIP header: "apptoapp" for app-to-app calls, "pstn"
                    // otherwise.
                    b.putString("X-calltype", "apptoapp");

                } else {
                    b.putString("X-calltype", "pstn");
                }
			    Bundle param = new Bundle();
			    // The header bundle is nested under "opt_call_extra_headers" inside the options
			    // bundle passed to makeCallWithOptions.
			    param.putBundle("opt_call_extra_headers", b);
			    
			    // A RemoteException from the service is printed, and false is returned.
			    service.makeCallWithOptions(target.trim(), accountToUse.intValue(), param);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
        return true;
    }
    
    /*
     * get Ip address of device
     */
    private String getIP() {
        try {
           // Returns the first IPv4, non-loopback address in the order the platform lists
           // interfaces and their addresses. IPv6 addresses are skipped, and a SocketException
           // leads to null.
           for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
               NetworkInterface intf = en.nextElement();
               for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                   InetAddress inetAddress = enumIpAddr.nextElement();
                   if (!inetAddress.isLoopbackAddress()&& (inetAddress instanceof Inet4Address)) {
                       return inetAddress.getHostAddress(); }
               }
           }
        } catch (SocketException ex){ } 
      return null;
    }
    
    /**
     * Get the current account selected
     * 
     * @return the current account id selected or null if none selected.
     */
    public Long getAccId() {
        Long accountId = null;
        
        WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
        // Filters the accounts table on the wizard column with the distribution wizard's id and
        // reads only the "id" column.
        Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
                "id"
        }, "wizard=?", new String[] {
            distribWizard.id
        }, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Only the first matching row is used; with no rows, or an error while
                    // reading, the method returns null.
                    accountId = c.getLong(c.getColumnIndex("id"));
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error while getting wizard", e);
            } finally {
                c.close();
            }
        }

        
        return accountId;
    }
    
    private static final String[] ACC_PROJECTION = new String[] {
            "id",
            "acc_id", "reg_uri", "proxy", "default_uri_scheme",
            "display_name", "wizard"
    };
    private void initializeSIPSettings(){
        // Missing keys fall back to empty strings, "5060" for both ports, "G729" for the codec,
        // "A1Dialer" for the dialer name, 0 for numeric values and false for flags.
        SipManager.IP_ADDRESS= preferences.getString("IpAddress", "");
        SipManager.OPERATORCODE=preferences.getString("opCode", "");
        SipManager.SIP_IP_ADDRESS=preferences.getString("sipIpAddress", "");
        SipManager.SIP_PORT = preferences.getString("SipPort", "5060");
        SipManager.PORT_NUM=preferences.getString("Port", "5060");
        SipManager.BALANCE_LINK=preferences.getString("Balance", "");
        SipManager.CDR_LINK=preferences.getString("Cdr", "");
        SipManager.DIALER_NAME=preferences.getString("opcodeDialer", "A1Dialer");
        SipManager.TRANSFERFUND_LINK=preferences.getString("T_link", "");
        SipManager.RECHARGE_LINK=preferences.getString("R_link", "");
        SipManager.DISPLAYNUMUPDATE_LINK=preferences.getString("C_link", "");
        SipManager.UPD_LINK=preferences.getString("UpLink", "");
        SipManager.OTP_LINK=preferences.getString("OTP_link", "");
        SipManager.USER_AGENT=preferences.getString("useragent", "");
        SipManager.CODECCONFIG=preferences.getString("codec","G729");
        SipManager.CONSOLE_LOGLEVEL=preferences.getInt("consolelog_level", 0);
        SipManager.LOCALCDRDB=preferences.getBoolean("LocalCdrDB", false);
        SipManager.HYBRIDCDR=preferences.getBoolean("Hibridcdr", false);
        SipManager.ENC_VALUE=preferences.getInt("Enc", 0);
        SipManager.COMP_VALUE=preferences.getInt("Comp",0);
        SipManager.SIP_ENC_VALUE=preferences.getInt("sipEnc", 0);
        SipManager.SIP_COMP_VALUE=preferences.getInt("sipComp", 0);
        SipManager.UPD_LINK=preferences.getString("UpLink", "");
        SipManager.USERNAME=preferences.getString("user", "");
        SipManager.LOG_SYNC=preferences.getBoolean("LogSync", false);
        SipManager.LOGSYNC_LINK=preferences.getString("logsync_link", "");
        SipManager.ACL_LINK=preferences.getString("acllink", "");
        SipManager.ACL_LOG=preferences.getBoolean("activecalllogging", false);
    }



    /**
     * Update registration state of application. This method is called whenever
     * an sip account is modified i.e. logged in or account details are modified
     */
    private void updateRegistration() {
        List<SipProfileState> activeProfilesState = new ArrayList<SipProfileState>();
        Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
        if(c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                            SipProfileState ps = new SipProfileState(c);
                            if(ps.isValidForCall()) {
                                activeProfilesState.add(ps);
                            }
                    } while( c.moveToNext());
                }
            }catch (Exception e) {
                    Log.e(THIS_FILE, "Error on looping over sip profiles", e);
            }
            finally{
                    c.close();
            }
        }

        if(activeProfilesState.size() > 0) {
            mConnectionStatus = true;
            
            SharedPreferences.Editor editor = preferences.edit();
            // The first valid profile's account id is stored as "acc_id"; when none is valid, the
            // stored value stays unchanged.
            editor.putLong("acc_id", activeProfilesState.get(0).getAccountId());
            editor.commit();
            
        } else {
                Log.d(THIS_FILE, "Tester status change registering..");
            mConnectionStatus = false;
            
        }
    }
    
    /**
     * Always queries the provider before answering, so the result reflects the current rows rather
     * than only the last observer callback.
     */
    public boolean getRegistrationState() {
        updateRegistration();
        return mConnectionStatus;
    }

    /**
     * Recomputes registration on every status change, so mConnectionStatus and the stored "acc_id"
     * follow the service's account updates without being polled.
     */
    class AccountStatusContentObserver extends ContentObserver {

        public AccountStatusContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateRegistration();
        }
    }
}
