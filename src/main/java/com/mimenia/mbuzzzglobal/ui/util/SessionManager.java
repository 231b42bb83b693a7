/*
 * Reads the signed-in user name from the MyPrefs preferences file.
 */
package com.mimenia.mbuzzzglobal.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, as stored in MyPrefs.
 */
public class SessionManager {

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    public String getUser() {
        // Returns an empty string when no user has been stored.
        return preferences.getString("user", "");
    }
}
