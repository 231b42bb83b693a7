/*
 * Holds one SIP account's fields and maps them to and from DBProvider's accounts table through
 * content URIs. getProfileFromDbId queries ACCOUNT_ID_URI_BASE with the id appended and builds a
 * profile from the cursor's columns. getDbContentValues turns the fields back into values for an
 * insert or update. The proxy list is stored as one string joined with '|'.
 */
package com.mimenia.mbuzzzglobal.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account, as stored in the accounts table of db.DBProvider.
 */
public class SipProfile {

    public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts");
    /**
     * Base for ContentUris.withAppendedId; the trailing slash is part of the string.
     */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts/");
    /**
     * Served from DBProvider's in-memory status map, not from SQLite.
     */
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts_status");

    /**
     * -1 marks a profile not yet stored; getDbContentValues then leaves id out so that SQLite
     * assigns one.
     */
    public long id = -1;
    public boolean active = true;
    public String wizard = "";
    public String display_name = "";
    public String acc_id = null;
    public String reg_uri = null;
    public String[] proxies = null;
    public String realm = null;
    public String username = null;
    public String data = null;
    public String scheme = "Digest";
    public int datatype = 0;
    public int transport = 0;
    public boolean use_rfc5626 = true;
    public String rfc5626_instance_id = "";

    public SipProfile() {
    }

    /** Reads the columns that the cursor holds; the others keep their defaults. */
    public SipProfile(Cursor c) {
        // Matches columns by name, so any projection order works, and columns not listed below are
        // ignored.
        for (int i = 0; i < c.getColumnCount(); i++) {
            String col = c.getColumnName(i);
            // The proxy column is split on an escaped '|' because split takes a regex; "a|b" gives
            // {"a","b"}, and an empty or null column gives null.
            if ("id".equals(col)) id = c.getLong(i);
            else if ("active".equals(col)) active = c.getInt(i) != 0;
            else if ("wizard".equals(col)) wizard = c.getString(i);
            else if ("display_name".equals(col)) display_name = c.getString(i);
            else if ("acc_id".equals(col)) acc_id = c.getString(i);
            else if ("reg_uri".equals(col)) reg_uri = c.getString(i);
            else if ("proxy".equals(col)) proxies = TextUtils.isEmpty(c.getString(i)) ? null : c.getString(i).split("\\|");
            else if ("realm".equals(col)) realm = c.getString(i);
            else if ("username".equals(col)) username = c.getString(i);
            else if ("data".equals(col)) data = c.getString(i);
            else if ("scheme".equals(col)) scheme = c.getString(i);
            else if ("datatype".equals(col)) datatype = c.getInt(i);
            else if ("transport".equals(col)) transport = c.getInt(i);
            else if ("use_rfc5626".equals(col)) use_rfc5626 = c.getInt(i) != 0;
            else if ("rfc5626_instance_id".equals(col)) rfc5626_instance_id = c.getString(i);
        }
    }

    /** The stored account, or a new one (id -1) when there is none under that id. */
    public static SipProfile getProfileFromDbId(Context ctx, long profileId, String[] projection) {
        // A negative id skips the query and gives a new profile.
        if (profileId >= 0) {
            Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId),
                    projection, null, null, null);
            // A null cursor also falls through to a new profile.
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return new SipProfile(c);
                    }
                } finally {
                    // The finally block closes the cursor, even on the early return.
                    c.close();
                }
            }
        }
        return new SipProfile();
    }

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        if (id != -1) {
            cv.put("id", id);
        }
        // Booleans go in as integers 1 or 0, which the cursor constructor reads back with != 0.
        cv.put("active", active);
        cv.put("wizard", wizard);
        cv.put("display_name", display_name);
        cv.put("acc_id", acc_id);
        cv.put("reg_uri", reg_uri);
        // Null proxies are stored as an empty string, which the cursor constructor reads back as
        // null.
        cv.put("proxy", proxies == null ? "" : TextUtils.join("|", proxies));
        cv.put("realm", realm);
        cv.put("username", username);
        cv.put("data", data);
        cv.put("scheme", scheme);
        cv.put("datatype", datatype);
        cv.put("transport", transport);
        cv.put("use_rfc5626", use_rfc5626);
        cv.put("rfc5626_instance_id", rfc5626_instance_id);
        return cv;
    }
}
