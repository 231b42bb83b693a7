/*
 * WakeUpServices turns wake-up requests into messages for one background HandlerThread, where it
 * starts and binds the SIP and XMPP services, refreshes or restarts them, trims the call-log
 * database or schedules jobs. Requests arrive as startService intents in onStartCommand or as
 * local broadcasts through MyReceiver, and the action methods post the matching message code that
 * processMessage dispatches. The service is its own ServiceConnection, so both bindings land in
 * onServiceConnected, which caches the binders. networkChangedActions and pollServices read those
 * cached binders to choose between refreshing a bound service and starting it. A partial wake lock
 * is taken only for the two "first" actions and is released after their message runs or in
 * onDestroy.
 */
package com.mimenia.mbuzzzglobal.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mimenia.mbuzzzglobal.api.ISipService;
import com.mimenia.mbuzzzglobal.api.SipCallSession;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;

public class WakeUpServices extends Service implements ServiceConnection {

    /**
     * Looper of the HandlerThread made in onCreate; onDestroy quits it, which ends that thread and
     * drops any messages still queued.
     */
    private Looper mServiceLooper;
    /**
     * Every action method posts here, so all service work runs one message at a time on the
     * background thread; it stays null until onCreate runs.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Returned by onBind, so in-process clients can reach this service through
     * MyBinder.getService.
     */
    private final IBinder mBinder = new MyBinder();
    /**
     * Created lazily by the first "first" action and then reused; each acquire is paired with
     * releaseWakeLock.
     */
    protected PowerManager.WakeLock wakeLock = null;

    /**
     * The same object as this, passed as the ServiceConnection to every bindService call and to
     * unbindService.
     */
    WakeUpServices mMeHandle = this;//reference to self

    public static final String ACTION_WAKEUP_NETWORK_CHANGE =
            "com.mimenia.mbuzzzglobal.service.action.network_change";
    public static final String ACTION_WAKEUP_POLL =
            "com.mimenia.mbuzzzglobal.service.action.poll";

    public static final String ACTION_WAKEUP_MAINTAIN_CDR_DB =
            "com.mimenia.mbuzzzglobal.service.action.dbmaintain";

    public static final String ACTION_WAKEUP_SCHEDULE_JOB =
            "com.mimenia.mbuzzzglobal.service.action.schedulejob";

    public static final String ACTION_WAKEUP_SIP_FIRST =
            "com.mimenia.mbuzzzglobal.service.action.sipfirst";
    public static final String ACTION_WAKEUP_SIP_ONLY =
            "com.mimenia.mbuzzzglobal.service.action.siponly";
    public static final String ACTION_WAKEUP_XMPP_FIRST =
            "com.mimenia.mbuzzzglobal.service.action.xmppfirst";
    public static final String ACTION_WAKEUP_XMPP_ONLY =
            "com.mimenia.mbuzzzglobal.service.action.xmpponly";

    /**
     * Message codes that processMessage dispatches on; they only need to differ from each other.
     */
    private static final int WAKEUP_SIP_FIRST = 0;
    private static final int WAKEUP_XMPP_FIRST = 1;
    private static final int WAKEUP_SIP_ONLY = 2;
    private static final int WAKEUP_XMPP_ONLY = 3;
    private static final int WAKEUP_POLL = 4;

    private static final int WAKEUP_CDR_DB_MAINTAIN = 15;
    private static final int WAKEUP_SCHEDULE_JOBS = 16;


    private static final int WAKEUP_NETWORK_CHANGE = 10;

    private String TAG = this.getClass().getCanonicalName();
    /**
     * Registered with LocalBroadcastManager in onCreate for the network-change and poll actions
     * only.
     */
    private MyReceiver mMyReceiver = new MyReceiver();
    /**
     * Both bound references are set in onServiceConnected; null means not yet connected or the
     * binding died, and this makes the network and poll paths start the service instead of
     * refreshing it.
     */
    private ChatController mBindXMPPService = null;
    private ISipService mBindSIPService = null;

    private DeviceStateReceiver mDeviceStateReceiver;
    private Handler mWakeLockHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WAKEUP_NETWORK_CHANGE);
        filter.addAction(ACTION_WAKEUP_POLL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMyReceiver,filter);
        // getLooper blocks until the thread is running, so start must come before it.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_FOREGROUND);

        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        registerReceiver();
        Log.d(TAG,"oncreate");
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }

    /**
     * Runs on the HandlerThread. Only the two "first" cases release the wake lock, because only
     * their actions acquire it in onStartCommand; unknown codes are ignored.
     */
    private void processMessage(Message msg){
        switch (msg.what) {
            case WAKEUP_SIP_FIRST:
                startSipFirstXMPPServices();
                releaseWakeLock();
                break;
            case WAKEUP_XMPP_FIRST:
                startXMPPFirstSIPServices();
                releaseWakeLock();
                break;
            case WAKEUP_SIP_ONLY:
                startSIPService();
                break;
            case WAKEUP_XMPP_ONLY:
                startXMPPService();
                break;
            case WAKEUP_NETWORK_CHANGE:
                networkChangedActions();
                break;
            case WAKEUP_POLL:
                pollServices();
                break;
            case WAKEUP_CDR_DB_MAINTAIN:
                cdrDBMaintain();
                break;
            case WAKEUP_SCHEDULE_JOBS:
                scheduleJobs();
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void scheduleJobs() {
        // API 21 and above go through JobSchedule with the argument 10; older releases fall back
        // to an alarm-based scheduler.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedule.scheduleAJob(10,this);
        } else {
            JobScheduleByAlarm.scheduleAJobAlarm(this);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onstartcommand");
        int res = START_STICKY;

        // Only the two "first" actions take the service's one partial wake lock, held until their
        // services are started. A null intent or action skips all work and returns START_STICKY.
        if(intent != null && intent.getAction() != null) {
            if(intent.getAction().equals(ACTION_WAKEUP_XMPP_FIRST) ||
                    intent.getAction().equals(ACTION_WAKEUP_SIP_FIRST)){
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mbuzzz");
                }
                // The isHeld check keeps the lock acquired at most once. Wake locks are
                // reference-counted by default, so a second acquire would need a second release.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                    Log.d(TAG,"onstartcommand wakeup");
                }
            }
            // Each branch only posts a message, so this method returns quickly and the real work
            // happens on the handler thread; an unknown action posts nothing.
            if(intent.getAction().equals(ACTION_WAKEUP_SIP_FIRST)) {
                actionStartSipFirstXMPPServices();
            } else if(intent.getAction().equals(ACTION_WAKEUP_XMPP_FIRST)) {
                actionStartXMPPFirstSipServices();
            } else if(intent.getAction().equals(ACTION_WAKEUP_SIP_ONLY)) {
                actionStartSipService();
            } else if(intent.getAction().equals(ACTION_WAKEUP_XMPP_ONLY)) {
                actionStartXMPPService();
            } else if(intent.getAction().equals(ACTION_WAKEUP_NETWORK_CHANGE)) {
                actionNetworkChange();
            } else if(intent.getAction().equals(ACTION_WAKEUP_POLL)) {
                actionPollServices();
            } else if(intent.getAction().equals(ACTION_WAKEUP_MAINTAIN_CDR_DB)) {
                actionCDRDBMaintain();
            } else if(intent.getAction().equals(ACTION_WAKEUP_SCHEDULE_JOB)) {
                actionScheduleAJob();
            }

            res = super.onStartCommand(intent, flags, startId);
        }
        return res;
    }

    /**
     * Each action method posts a single message, can be called from any thread, and needs onCreate
     * to have created mServiceHandler.
     */
    public void actionNetworkChange() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_NETWORK_CHANGE;
        mServiceHandler.sendMessage(msg);
    }

    public void actionScheduleAJob() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_SCHEDULE_JOBS;
        mServiceHandler.sendMessage(msg);
    }

    public void actionPollServices() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_POLL;
        mServiceHandler.sendMessage(msg);
    }

    public void actionCDRDBMaintain() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_CDR_DB_MAINTAIN;
        mServiceHandler.sendMessage(msg);
    }

    public void actionStartSipFirstXMPPServices() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_SIP_FIRST;
        mServiceHandler.sendMessage(msg);
    }

    public void actionStartXMPPFirstSipServices() {
        Log.d(TAG," actionStartXMPPFirstSipServices");
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_XMPP_FIRST;
        mServiceHandler.sendMessage(msg);
    }

    public void actionStartSipService() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_SIP_ONLY;
        mServiceHandler.sendMessage(msg);
    }

    public void actionStartXMPPService() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = WAKEUP_XMPP_ONLY;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * This system-context receiver listens for connectivity broadcasts and is unregistered in
     * onDestroy.
     */
    private void registerReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mDeviceStateReceiver = new DeviceStateReceiver();
        registerReceiver(mDeviceStateReceiver, intentfilter);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if(service instanceof ISipService) {
            mBindSIPService = (ISipService) service;
            Log.d(TAG, "Service connected ISipService");
        } else if(service instanceof ChatController.MyBinder) {
            mBindXMPPService = ((ChatController.MyBinder) service).getService();
            Log.d(TAG, "Service connected ChatController");
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }


    @Override
    public void onBindingDied(ComponentName name) {
        Log.d(TAG, "onBindingDied " + name);
        if(name.toString().toLowerCase().contains("chatcontroller")) {
            mBindXMPPService = null;
        } else if(name.toString().toLowerCase().contains("sipservice")) {
            mBindSIPService = null;
        }
    }

    public class MyBinder extends Binder {
        public WakeUpServices getService() {
            return WakeUpServices.this;
        }
    }

    /**
     * Forwards the two actions to the same message paths as onStartCommand, but takes no wake
     * lock.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION_WAKEUP_NETWORK_CHANGE)) {
                actionNetworkChange();
            } else if(intent.getAction().equals(ACTION_WAKEUP_POLL)) {
                actionPollServices();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy ");
        mWakeLockHandler.removeCallbacks(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyReceiver);
        unregisterReceiver(mDeviceStateReceiver);
        try {
            unbindService(mMeHandle);
        } catch (IllegalArgumentException e) {
            // nothing was bound
        }
        // The looper is quit before the wake lock is released, so a queued "first" message that
        // never runs cannot leave the lock held.
        mServiceLooper.quit();
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Synchronized because it is called from both the handler thread and onDestroy on the main
     * thread. The isHeld check avoids the runtime exception thrown when releasing a lock that is
     * not held.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Starts SIP then XMPP, then binds both with this as the connection; the binders arrive later,
     * asynchronously, in onServiceConnected.
     */
    private void startSipFirstXMPPServices() {
        Log.d(TAG,"startSipFirstXMPPServices");
        SipCallDelegate.startSIPService(getApplicationContext());
        ChatController.startXMPPService(getApplicationContext());

        Intent bindchat = new Intent(getApplicationContext(), ChatController.class);
        bindService(bindchat,mMeHandle,Context.BIND_IMPORTANT);

        Intent bindsip = new Intent(getApplicationContext(), SipService.class);
        bindService(bindsip,mMeHandle,Context.BIND_IMPORTANT);
    }

    /**
     * The same as startSipFirstXMPPServices with the order reversed, except that ChatController is
     * started with the service context rather than the application context.
     */
    private void startXMPPFirstSIPServices() {
        Log.d(TAG,"startXMPPFirstSIPServices");
        ChatController.startXMPPService(this);
        SipCallDelegate.startSIPService(getApplicationContext());

        Intent bindsip = new Intent(getApplicationContext(), SipService.class);
        bindService(bindsip,mMeHandle,Context.BIND_IMPORTANT);

        Intent bindchat = new Intent(getApplicationContext(), ChatController.class);
        bindService(bindchat,mMeHandle,Context.BIND_IMPORTANT);
    }

    private void startSIPService() {
        Log.d(TAG,"startSIPService");
        SipCallDelegate.startSIPService(getApplicationContext());

        Intent bindsip = new Intent(getApplicationContext(), SipService.class);
        bindService(bindsip,mMeHandle,Context.BIND_IMPORTANT);

    }

    private void startXMPPService() {
        Log.d(TAG,"startXMPPService");
        ChatController.startXMPPService(this);
        Intent bindchat = new Intent(getApplicationContext(), ChatController.class);
        bindService(bindchat,mMeHandle,Context.BIND_IMPORTANT);
    }

    /**
     * If XMPP is bound it is notified; otherwise an XMPP_ONLY message is queued behind this one.
     * If SIP is bound, an active call is re-invited so media follows the new network, and with no
     * active call a restart request is broadcast locally. If SIP is not bound, a SIP_ONLY message
     * is queued.
     */
    private void networkChangedActions() {
        Log.d(TAG,"networkChangedActions");
        if(mBindXMPPService != null) {
            mBindXMPPService.onNetworkConnectionChanged();
        } else {
            actionStartXMPPService();
        }

        if(mBindSIPService != null) {
            SipCallSession currentCallInfo = getActiveRunningCall();
            if (currentCallInfo != null && currentCallInfo.isActive()) {
                //Refresh ongoing call
                try {
                    mBindSIPService.reinvite(currentCallInfo.getCallId(), true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                //No ongoing call
                Intent intent = new Intent("com.mimenia.mbuzzzglobal.service.ACTION_SIP_REQUEST_RESTART");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else {
            actionStartSipService();
        }

    }

    /**
     * Folds the call list through getPrioritaryCall and returns null when there are no calls. The
     * return in finally swallows any exception from the remote call and returns whatever was
     * picked so far.
     */
    private SipCallSession getActiveRunningCall() {
        SipCallSession currentCallInfo = null;
        SipCallSession[] callsInfo;
        try {
            callsInfo = mBindSIPService.getCalls();
            if(callsInfo != null) {
                for(SipCallSession callInfo : callsInfo) {
                    currentCallInfo = getPrioritaryCall(callInfo, currentCallInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            return currentCallInfo;
        }
    }

    /**
     * A null call loses. A call that has not ended beats one that has, and one not locally held
     * beats a held one. Between two live, unheld calls the earlier start wins, for example starts
     * of 1000 and 2000 give the 1000 call. Ties on start time return call1, while two ended or two
     * held calls return call2.
     */
    private SipCallSession getPrioritaryCall(SipCallSession call1, SipCallSession call2) {
        if(call1 != null) {
            if(call2 != null) {
                if(!call1.isAfterEnded()) {
                    if(!call2.isAfterEnded()) {
                        if(!call1.isLocalHeld()) {
                            if(!call2.isLocalHeld()) {
                                if(call1.getCallStart() > call2.getCallStart()) {
                                    return call2;
                                }
                                return call1;
                            }
                            else {
                                return call1;
                            }
                        }
                        else {
                            return call2;
                        }
                    }
                    else {
                        return call1;
                    }
                }
                else {
                    return call2;
                }
            }
            else {
                return call1;
            }
        }
        else {
            return call2;
        }
    }

    /**
     * Follows networkChangedActions but never re-invites: an active call is left alone, and the
     * SIP restart request is broadcast only when no call is active.
     */
    private void pollServices() {
        Log.d(TAG,"actionPollServices");
        if(mBindXMPPService != null) {
            mBindXMPPService.onNetworkConnectionChanged();
        } else {
            actionStartXMPPService();
        }

        if(mBindSIPService != null) {
            SipCallSession currentCallInfo = getActiveRunningCall();
            if(currentCallInfo == null || !currentCallInfo.isActive()) {
                //No ongoing call
                Intent intent = new Intent("com.mimenia.mbuzzzglobal.service.ACTION_SIP_REQUEST_RESTART");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else {
            actionStartSipService();
        }

    }

    private void cdrDBMaintain() {
        Log.d(TAG, "actionCDRDBMaintain");
        // A new adapter is made for each run; which call-log rows count as old is decided inside
        // removeOldCalllogsFromDate.
        CdrDataBaseAdapter cdrdb = new CdrDataBaseAdapter(WakeUpServices.this);
        cdrdb.removeOldCalllogsFromDate();
    }

}
