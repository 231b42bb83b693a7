package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The SIP settings store: one SharedPreferences file, "sip_prefs", shared with PreferencesWrapper
 * and api.SipConfigManager.
 */
public class PreferencesProviderWrapper {

    public static final String PREFS_NAME = "sip_prefs";

    protected final Context context;
    protected final SharedPreferences prefs;
    /** Open while PreferencesWrapper batches changes; null otherwise. */
    protected SharedPreferences.Editor editor;

    public PreferencesProviderWrapper(Context aContext) {
        context = aContext;
        prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPreferenceStringValue(String key, String value) {
        SharedPreferences.Editor e = editor != null ? editor : prefs.edit();
        e.putString(key, value);
        if (editor == null) {
            e.commit();
        }
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        SharedPreferences.Editor e = editor != null ? editor : prefs.edit();
        e.putBoolean(key, value);
        if (editor == null) {
            e.commit();
        }
    }

    public String getPreferenceStringValue(String key) {
        return prefs.getString(key, null);
    }

    public boolean getPreferenceBooleanValue(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * True when a network is connected and the settings allow incoming calls over it: "use_wifi_in"
     * for Wi-Fi, "use_3g_in" for mobile data (both default to true).
     */
    public boolean isValidConnectionForIncoming() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return prefs.getBoolean("use_wifi_in", true);
        }
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            return prefs.getBoolean("use_3g_in", true);
        }
        return true;
    }
}
