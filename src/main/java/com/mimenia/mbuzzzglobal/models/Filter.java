package com.mimenia.mbuzzzglobal.models;

import android.content.ContentValues;

/**
 * An outgoing filter of an account: a row of SipManager.FILTER_URI.
 */
public class Filter {

    public int account;

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("account", account);
        return cv;
    }
}
