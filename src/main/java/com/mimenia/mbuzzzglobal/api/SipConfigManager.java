/*
 * Writes one SIP setting at a time, creating a new PreferencesProviderWrapper for each call.
 */
package com.mimenia.mbuzzzglobal.api;

import android.content.Context;

import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;

/**
 * Static access to the SIP settings store.
 */
public class SipConfigManager {

    public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
        new PreferencesProviderWrapper(ctx).setPreferenceBooleanValue(key, value);
    }
}
