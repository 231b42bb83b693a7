package com.mimenia.mbuzzzglobal.utils;

import com.mimenia.mbuzzzglobal.api.SipManager;

/**
 * Console log that passes a message on to android.util.Log when SipManager.CONSOLE_LOGLEVEL
 * allows it: 1 and above errors, 4 and above debug messages too.
 */
public class Log {

    public static void e(String tag, String msg) {
        if (SipManager.CONSOLE_LOGLEVEL >= 1) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (SipManager.CONSOLE_LOGLEVEL >= 1) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (SipManager.CONSOLE_LOGLEVEL >= 4) {
            android.util.Log.d(tag, msg);
        }
    }
}
