package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;

/**
 * The SIP settings store ("sip_prefs") with batched editing: changes made between startEditing()
 * and endEditing() are committed together.
 */
public class PreferencesWrapper extends PreferencesProviderWrapper {

    public PreferencesWrapper(Context aContext) {
        super(aContext);
    }

    public void startEditing() {
        editor = prefs.edit();
    }

    public void endEditing() {
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
