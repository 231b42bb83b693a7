package com.mimenia.mbuzzzglobal.api;

import android.database.Cursor;

/**
 * The registration state of one account: a row of SipProfile.ACCOUNT_STATUS_URI, which SipService
 * writes (columns "id", "pjsua_id", "active", "status_code", "status_text", "expires").
 */
public class SipProfileState {

    private final long accountId;
    private final boolean active;
    private final int statusCode;
    private final int expires;

    public SipProfileState(Cursor c) {
        accountId = c.getLong(c.getColumnIndex("id"));
        active = c.getInt(c.getColumnIndex("active")) != 0;
        statusCode = c.getInt(c.getColumnIndex("status_code"));
        expires = c.getInt(c.getColumnIndex("expires"));
    }

    public long getAccountId() {
        return accountId;
    }

    /** Registered: the registrar answered 200 and the registration has not been dropped. */
    public boolean isValidForCall() {
        return active && statusCode == 200 && expires > 0;
    }
}
