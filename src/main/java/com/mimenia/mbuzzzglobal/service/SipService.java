/*
 * onCreate initialises pjsua and listens for restart and unregister requests. Starting or binding
 * the service calls registerAccounts, which compares the active account rows with pjsuaAccounts,
 * and onDestroy tears everything down. pjsua calls back into on_reg_state, which copies
 * registration status into the account-status rows, and into on_call_state, which updates the
 * matching SipCallSession. Calls enter the calls map only through makeCall. That map is shared
 * between pjsua callbacks and binder calls, so every access to it locks on it. Each call change is
 * announced as ACTION_SIP_CALL_CHANGED on the local broadcast manager.
 */
package com.mimenia.mbuzzzglobal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.mimenia.mbuzzzglobal.api.ISipService;
import com.mimenia.mbuzzzglobal.api.SipCallSession;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;
import com.mimenia.mbuzzzglobal.ui.incall.InCallActivity;
import com.mimenia.mbuzzzglobal.ui.util.Utils;
import com.mimenia.mbuzzzglobal.utils.Log;
import com.mimenia.mbuzzzglobal.utils.PreferencesWrapper;

import org.pjsip.pjsua.pjsua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SIP stack: registers the active accounts of the accounts provider through pjsua, publishes
 * their state at SipProfile.ACCOUNT_STATUS_URI, places calls and tracks their state for the
 * in-call screen. Runs in the app's process; its binder is an ISipService.Stub.
 */
public class SipService extends Service implements pjsua.Callback {

    private static final String THIS_FILE = "SipService";

    /** Thrown by work that must run on the SIP thread when it is called from another thread. */
    public static class SameThreadException extends Exception {
        public SameThreadException() {
            super("Should be launched from the SIP thread");
        }
    }

    /** Account db id to pjsua account id. */
    private final Map<Long, Integer> pjsuaAccounts = new LinkedHashMap<Long, Integer>();
    /**
     * Holds live and recently ended calls, keyed by pjsua call id, in insertion order. Ended calls
     * are pruned only when the next call is placed, so getCalls and getCallInfo keep returning a
     * finished call until then.
     */
    private final Map<Integer, SipCallSession> calls = new LinkedHashMap<Integer, SipCallSession>();

    /**
     * Either action first drops every pjsua account, and only a restart request registers the
     * active ones again. After an unregister request the service therefore holds no account until
     * the next start or bind.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterAccounts();
            if (SipManager.ACTION_SIP_REQUEST_RESTART.equals(intent.getAction())) {
                registerAccounts();
            }
        }
    };

    /** There is no video in this build, so there is no window to attach. */
    public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesWrapper prefs = new PreferencesWrapper(this);
        // pjsua is set up with the user agent, codec and sound ptime preferences here in onCreate,
        // which runs before onStartCommand and onBind can add any account.
        pjsua.init(this, prefs.getPreferenceStringValue("user_agent"), prefs.getPreferenceStringValue("codec"),
                prefs.getPreferenceStringValue("snd_ptime"));
        // The restart request comes as a local broadcast (WakeUpServices) and as a global one
        // (OtpActivity); the unregister request as a global one.
        IntentFilter filter = new IntentFilter(SipManager.ACTION_SIP_REQUEST_RESTART);
        filter.addAction(SipManager.ACTION_OUTGOING_UNREGISTER);
        // The same receiver is registered on both the local and the global path, so onDestroy must
        // unregister it from both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // From API 33 a runtime receiver must declare whether it is exported. Not exported keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command. registerAccounts only adds missing accounts, so repeated
        // starts create no duplicate pjsua accounts. START_STICKY asks the system to recreate the
        // service after it is killed.
        registerAccounts();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding registers too, so a client that only binds still has the accounts registered
        // before it places a call.
        registerAccounts();
        return binder;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no restart broadcast can re-add accounts after they
        // are dropped and pjsua is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(receiver);
        unregisterAccounts();
        pjsua.destroy();
        super.onDestroy();
    }

    /**
     * Adds the active accounts that are not added yet and drops those no longer active. After the
     * user quit ("has_been_quit") no account is registered.
     */
    private void registerAccounts() {
        // This set stays empty when the user has quit, so the removal loop below then drops every
        // registered account.
        Set<Long> active = new HashSet<Long>();
        if (!new PreferencesWrapper(this).getPreferenceBooleanValue("has_been_quit")) {
            // Columns are read by position: 0 is id, 1 is acc_id and 2 is reg_uri. A null cursor
            // leaves the set empty, which removes all accounts.
            Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"id", "acc_id", "reg_uri"},
                    "active=?", new String[]{"1"}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        active.add(id);
                        // A row that is already registered is left alone, so a changed acc_id or
                        // reg_uri only takes effect after the account is removed, for example by a
                        // restart broadcast.
                        if (!pjsuaAccounts.containsKey(id)) {
                            addAccount(id, c.getString(1), c.getString(2));
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        // The loop walks a copy because removeAccount changes pjsuaAccounts. For example, with 1
        // and 2 registered and only 2 active, account 1 is deleted from pjsua and from the status
        // rows.
        for (Long id : new ArrayList<Long>(pjsuaAccounts.keySet())) {
            if (!active.contains(id)) {
                removeAccount(id);
            }
        }
    }

    private void unregisterAccounts() {
        // The loop walks a copy for the same reason: every removeAccount call shrinks the map it
        // would otherwise be iterating.
        for (Long id : new ArrayList<Long>(pjsuaAccounts.keySet())) {
            removeAccount(id);
        }
    }

    private void addAccount(long id, String accUri, String regUri) {
        // The pjsua id is mapped before the status row is inserted. The row starts as active with
        // status 0, the text Registering and expires 0, until on_reg_state updates it.
        int pjsuaId = pjsua.acc_add(accUri, regUri);
        pjsuaAccounts.put(id, pjsuaId);
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("pjsua_id", pjsuaId);
        cv.put("active", 1);
        cv.put("status_code", 0);
        cv.put("status_text", "Registering");
        cv.put("expires", 0);
        getContentResolver().insert(SipProfile.ACCOUNT_STATUS_URI, cv);
        Log.d(THIS_FILE, "Registering account " + id + " " + accUri);
    }

    private void removeAccount(long id) {
        // This is only called with ids present in the map, so remove yields the pjsua id that
        // acc_del needs. The status row keyed by the db id is deleted as well.
        pjsua.acc_del(pjsuaAccounts.remove(id));
        getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, id), null, null);
    }

    @Override
    public void on_reg_state(int pjsuaId) {
        // pjsua reports by its own account id, so the map is searched by value to find the db id
        // whose status row gets updated. A null info leaves the row unchanged. Status 200 is shown
        // as OK and any other code as Registering, so 403 still reads Registering, with
        // status_code 403.
        pjsua.AccountInfo info = pjsua.acc_get_info(pjsuaId);
        for (Map.Entry<Long, Integer> e : pjsuaAccounts.entrySet()) {
            if (e.getValue() == pjsuaId && info != null) {
                ContentValues cv = new ContentValues();
                cv.put("status_code", info.status);
                cv.put("status_text", info.status == 200 ? "OK" : "Registering");
                cv.put("expires", info.expires);
                getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_URI, e.getKey()),
                        cv, null, null);
            }
        }
    }

    @Override
    public void on_call_state(int callId) {
        // The info is fetched before taking the lock. A call absent from the map, or one with no
        // info, is ignored and sends no broadcast.
        pjsua.CallInfo info = pjsua.call_get_info(callId);
        synchronized (calls) {
            SipCallSession session = calls.get(callId);
            if (session == null || info == null) {
                return;
            }
            session.setCallState(info.state, info.lastStatus);
        }
        callChanged(callId);
    }

    private void callChanged(int callId) {
        // The broadcast carries only the call id, not the state. The state lives in the calls map
        // and is read through the binder's getCallInfo.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(SipManager.ACTION_SIP_CALL_CHANGED).putExtra(SipManager.EXTRA_CALL_ID, callId));
    }

    /**
     * Dials through the account's pjsua account with the extra headers of the options, puts the
     * phone's audio back to speaker off, microphone unmuted and Bluetooth SCO off, writes the
     * call-log row and opens the in-call screen.
     */
    private void makeCall(String callee, int accountId, Bundle options) {
        // accountId is the db id, widened to long to match the map's Long keys. An Integer key
        // would never equal a Long one, so without the cast every lookup would miss.
        Integer pjsuaId = pjsuaAccounts.get((long) accountId);
        if (pjsuaId == null) {
            Log.e(THIS_FILE, "Account " + accountId + " is not registered");
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        // Headers come from the nested bundle under opt_call_extra_headers, with each value read
        // as a string. No options, or no nested bundle, means no extra headers.
        Bundle extra = options == null ? null : options.getBundle("opt_call_extra_headers");
        if (extra != null) {
            for (String key : extra.keySet()) {
                headers.put(key, extra.getString(key));
            }
        }
        String uri = callee;
        // A bare callee gets the host of the account's registrar URI. For example, callee 1234
        // with reg_uri sips:host becomes sip:1234@host.
        if (!callee.startsWith("sip:")) {
            uri = "sip:" + callee + "@" + pjsua.acc_get_info(pjsuaId).regUri.replaceFirst("^sips?:", "");
        }
        int callId = pjsua.call_make_call(pjsuaId, uri, headers);
        // A negative id means pjsua did not start the call. Nothing is then stored, logged or
        // shown.
        if (callId < 0) {
            return;
        }
        AudioManager audio = audio();   // each call starts as its fresh in-call card shows it
        audio.setSpeakerphoneOn(false);
        audio.setMicrophoneMute(false);
        audio.setBluetoothScoOn(false);
        synchronized (calls) {
            // Ended calls are pruned only here, just before the new one is stored, so the map
            // holds the live calls plus those that ended since the last dial.
            for (Iterator<SipCallSession> it = calls.values().iterator(); it.hasNext(); ) {
                if (it.next().isAfterEnded()) {
                    it.remove();
                }
            }
            SipCallSession session = new SipCallSession(callId, accountId, uri, false);
            // The session is stored as CALLING with status 0, so getCallInfo already returns it
            // when the in-call screen opens below.
            session.setCallState(SipCallSession.InvState.CALLING, 0);
            calls.put(callId, session);
        }
        logCall(callee);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(SipManager.EXTRA_CALL_ID, callId));
        callChanged(callId);
    }

    /**
     * Writes the outgoing call to the local call log, and keeps its start date and number as
     * "fdate"/"fnumber", where the in-call card finds the row to set its name and duration.
     */
    private void logCall(String number) {
        // Nothing is written unless local call logging is on. Start and end are both the dial
        // time, and the duration is zero. Each call overwrites fdate and fnumber, so only the
        // latest call's row can be found through them.
        if (SipManager.LOCALCDRDB) {
            String date = Utils.GetCDRDateAndTime(System.currentTimeMillis());
            CalllogModel entry = new CalllogModel();
            entry.setNumber(number);
            entry.setStartDate(date);
            entry.setEndDate(date);
            entry.setDuration("00:00:00");
            entry.setCallType(CalllogModel.CALL_OUTGOING);
            new CdrDataBaseAdapter(this).insertEntry(entry);
            // commit writes synchronously, so both keys are stored before makeCall starts the
            // in-call screen.
            getSharedPreferences("MyPrefs", MODE_PRIVATE).edit().putString("fdate", date)
                    .putString("fnumber", number).commit();
        }
    }

    private AudioManager audio() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Binder methods run on binder threads. The ones that read calls lock the map, while call
     * control and audio calls go straight to pjsua and AudioManager.
     */
    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public void makeCallWithOptions(String callee, int accountId, Bundle options) {
            makeCall(callee, accountId, options);
        }

        @Override
        public SipCallSession[] getCalls() {
            synchronized (calls) {
                // The array is built under the lock, so it never reflects a half-done prune or
                // insert.
                return calls.values().toArray(new SipCallSession[calls.size()]);
            }
        }

        @Override
        public SipCallSession getCallInfo(int callId) {
            synchronized (calls) {
                return calls.get(callId);
            }
        }

        @Override
        public void reinvite(int callId, boolean unhold) {
            pjsua.call_reinvite(callId);
        }

        @Override
        public void hangup(int callId, int status) {
            pjsua.call_hangup(callId, status);
        }

        @Override
        public void answer(int callId, int status) {
            pjsua.call_answer(callId, status);
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            audio().setMicrophoneMute(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audio().setSpeakerphoneOn(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            audio().setBluetoothScoOn(on);
        }

        @Override
        public void sendDtmf(int callId, int keyCode) {
            // Star and pound map to their symbols, and any other key code maps to its offset from
            // KEYCODE_0, so KEYCODE_5 gives 5.
            String digit = keyCode == KeyEvent.KEYCODE_STAR ? "*" : keyCode == KeyEvent.KEYCODE_POUND ? "#"
                    : String.valueOf(keyCode - KeyEvent.KEYCODE_0);
            pjsua.call_dial_dtmf(callId, digit);
        }
    };
}
