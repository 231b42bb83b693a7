package org.pjsip.pjsua;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the native pjsua SIP/media engine, which can't be had here. It sends no SIP and
 * plays no audio: an added account is registered (status 200) at once; a placed call rings after
 * 200 ms and the far end answers after 1 s; a hang-up ends it. Callbacks run on the main Looper.
 */
public class pjsua {

    public interface Callback {
        void on_reg_state(int accId);

        void on_call_state(int callId);
    }

    public static class AccountInfo {
        public String uri;
        public String regUri;
        public int status;
        public int expires;
    }

    public static class CallInfo {
        public int accId;
        public String remoteUri;
        /** 0 null, 1 calling, 3 early, 5 confirmed, 6 disconnected. */
        public int state;
        public int lastStatus;
        public Map<String, String> headers;
        public final StringBuilder dtmf = new StringBuilder();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<Integer, AccountInfo> accounts = new LinkedHashMap<Integer, AccountInfo>();
    private static final Map<Integer, CallInfo> calls = new LinkedHashMap<Integer, CallInfo>();
    private static int nextId = 0;
    private static Callback callback;
    public static String userAgent, codecs, ptime;

    public static synchronized void init(Callback cb, String aUserAgent, String aCodecs, String aPtime) {
        callback = cb;
        userAgent = aUserAgent;
        codecs = aCodecs;
        ptime = aPtime;
    }

    public static synchronized void destroy() {
        handler.removeCallbacksAndMessages(null);
        accounts.clear();
        calls.clear();
        callback = null;
    }

    public static synchronized int acc_add(String uri, String regUri) {
        final int id = nextId++;
        AccountInfo acc = new AccountInfo();
        acc.uri = uri;
        acc.regUri = regUri;
        accounts.put(id, acc);
        later(0, new Runnable() {
            public void run() {
                AccountInfo a = acc_get_info(id);
                if (a != null) {
                    a.status = 200;
                    a.expires = 900;
                    if (callback != null) callback.on_reg_state(id);
                }
            }
        });
        return id;
    }

    public static synchronized void acc_del(int accId) {
        accounts.remove(accId);
    }

    public static synchronized AccountInfo acc_get_info(int accId) {
        return accounts.get(accId);
    }

    /** Returns the call id, or -1 when the account is not registered. */
    public static synchronized int call_make_call(int accId, String dstUri, Map<String, String> headers) {
        AccountInfo acc = accounts.get(accId);
        if (acc == null || acc.status != 200) {
            return -1;
        }
        final int id = nextId++;
        CallInfo call = new CallInfo();
        call.accId = accId;
        call.remoteUri = dstUri;
        call.headers = headers;
        call.state = 1;
        calls.put(id, call);
        step(id, 0, 1, 0);
        step(id, 200, 3, 180);
        step(id, 1000, 5, 200);
        return id;
    }

    /** Moves a live call to the state after the delay and reports it. */
    private static void step(final int callId, long delay, final int state, final int status) {
        later(delay, new Runnable() {
            public void run() {
                CallInfo c = call_get_info(callId);
                if (c != null && c.state != 6) {
                    c.state = state;
                    c.lastStatus = status;
                    if (callback != null) callback.on_call_state(callId);
                }
            }
        });
    }

    /** Answers an incoming call; this engine has none, so there is nothing to answer. */
    public static synchronized int call_answer(int callId, int code) {
        return calls.containsKey(callId) ? 0 : -1;
    }

    /** Ends the call; it is dropped once its end has been reported. */
    public static synchronized int call_hangup(final int callId, int code) {
        CallInfo c = calls.get(callId);
        if (c == null || c.state == 6) {
            return -1;
        }
        c.state = 6;
        c.lastStatus = code;
        later(0, new Runnable() {
            public void run() {
                if (callback != null) callback.on_call_state(callId);
                synchronized (pjsua.class) {
                    calls.remove(callId);
                }
            }
        });
        return 0;
    }

    public static synchronized int call_reinvite(int callId) {
        return calls.containsKey(callId) ? 0 : -1;
    }

    /** Records the digits on a call that is up. */
    public static synchronized int call_dial_dtmf(int callId, String digits) {
        CallInfo c = calls.get(callId);
        if (c == null || c.state != 5) {
            return -1;
        }
        c.dtmf.append(digits);
        return 0;
    }

    /** A call, or null once its end has been reported. */
    public static synchronized CallInfo call_get_info(int callId) {
        return calls.get(callId);
    }

    /** The calls that have not ended. */
    public static synchronized int call_get_count() {
        int count = 0;
        for (CallInfo c : calls.values()) {
            if (c.state != 6) count++;
        }
        return count;
    }

    private static void later(long delay, Runnable r) {
        handler.postDelayed(r, delay);
    }
}
