package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;

/**
 * Applies the media settings the dialer configuration sends to the SIP settings store, where the
 * SIP service reads them ("snd_ptime", "codec").
 */
public class Compatibility {

    public static void updateptime(Context context, String ptime) {
        new PreferencesWrapper(context).setPreferenceStringValue("snd_ptime", ptime);
    }

    public static void updateCodec(Context context, PreferencesWrapper prefs, String codec) {
        prefs.setPreferenceStringValue("codec", codec);
    }
}
