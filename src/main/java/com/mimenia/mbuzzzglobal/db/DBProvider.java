/*
 * A ContentProvider under SipManager.AUTHORITY that routes each URI through a UriMatcher. The
 * accounts and outgoing_filters paths go to SQLite tables, and their id paths narrow the operation
 * to one row. The accounts_status paths read and write a map of ContentValues keyed by account id,
 * guarded by synchronized blocks. Every write notifies the touched URI, or ACCOUNT_STATUS_URI for
 * a status change, and each returned cursor registers for those notifications so observers see the
 * changes.
 */
package com.mimenia.mbuzzzglobal.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SIP accounts and outgoing filters on SQLite, and the accounts' registration state, which lives
 * only as long as the process (SipService writes it).
 */
public class DBProvider extends ContentProvider {

    /**
     * All account columns, with the same names that SipProfile's cursor constructor and
     * getDbContentValues use.
     */
    public static final String[] ACCOUNT_FULL_PROJECTION = {
            "id", "active", "wizard", "display_name", "acc_id", "reg_uri", "proxy", "realm", "username",
            "data", "scheme", "datatype", "transport", "use_rfc5626", "rfc5626_instance_id"
    };
    /**
     * Column order of the status cursors; a value missing from a stored row comes back null.
     */
    private static final String[] STATUS_COLUMNS = {
            "id", "pjsua_id", "active", "status_code", "status_text", "expires"
    };

    private static final int ACCOUNTS = 1, ACCOUNTS_ID = 2, STATUS = 3, STATUS_ID = 4, FILTERS = 5, FILTERS_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(SipManager.AUTHORITY, "accounts", ACCOUNTS);
        MATCHER.addURI(SipManager.AUTHORITY, "accounts/#", ACCOUNTS_ID);
        MATCHER.addURI(SipManager.AUTHORITY, "accounts_status", STATUS);
        MATCHER.addURI(SipManager.AUTHORITY, "accounts_status/#", STATUS_ID);
        MATCHER.addURI(SipManager.AUTHORITY, "outgoing_filters", FILTERS);
        MATCHER.addURI(SipManager.AUTHORITY, "outgoing_filters/#", FILTERS_ID);
    }

    /**
     * The LinkedHashMap returns status rows in the order the accounts were first inserted. All
     * access synchronizes on the map itself, because provider calls can arrive on several binder
     * threads.
     */
    private final Map<Long, ContentValues> status = new LinkedHashMap<Long, ContentValues>();
    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            super(ctx, "sipaccounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER,"
                    + " wizard TEXT, display_name TEXT, acc_id TEXT, reg_uri TEXT, proxy TEXT, realm TEXT,"
                    + " username TEXT, data TEXT, scheme TEXT, datatype INTEGER, transport INTEGER,"
                    + " use_rfc5626 INTEGER, rfc5626_instance_id TEXT)");
            db.execSQL("CREATE TABLE outgoing_filters (id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new Helper(getContext());
        return true;
    }

    private static String table(int match) {
        // Every match code other than the two accounts codes maps to outgoing_filters.
        return match == ACCOUNTS || match == ACCOUNTS_ID ? "accounts" : "outgoing_filters";
    }

    /** For an id URI the row's id is the selection; otherwise the caller's selection is used. */
    private static String sel(int match, String selection) {
        // Example: accounts/3 gives the selection "id=?" with args {"3"}, whatever selection the
        // caller passed.
        return match == ACCOUNTS_ID || match == FILTERS_ID ? "id=?" : selection;
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        return match == ACCOUNTS_ID || match == FILTERS_ID ? new String[]{uri.getLastPathSegment()} : selectionArgs;
    }

    private void notify(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // Status rows are built into a MatrixCursor, and projection, selection and sortOrder are
        // ignored.
        if (match == STATUS || match == STATUS_ID) {
            MatrixCursor c = new MatrixCursor(STATUS_COLUMNS);
            synchronized (status) {
                for (ContentValues cv : status.values()) {
                    // For accounts_status/N, only the row whose id equals N is added.
                    if (match == STATUS || cv.getAsLong("id") == ContentUris.parseId(uri)) {
                        Object[] row = new Object[STATUS_COLUMNS.length];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = cv.get(STATUS_COLUMNS[i]);
                        }
                        c.addRow(row);
                    }
                }
            }
            // The cursor is registered on the base status URI, which every status write notifies.
            c.setNotificationUri(getContext().getContentResolver(), SipProfile.ACCOUNT_STATUS_URI);
            return c;
        }
        Cursor c = helper.getReadableDatabase().query(table(match), projection,
                sel(match, selection), args(uri, match, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == STATUS) {
            synchronized (status) {
                // Keyed by the id value, so a second insert for the same account replaces its row;
                // a copy is stored, so later changes to the caller's values do not reach the map.
                status.put(values.getAsLong("id"), new ContentValues(values));
            }
            notify(SipProfile.ACCOUNT_STATUS_URI);
            // The returned URI ends with the account id, not a generated row id.
            return ContentUris.withAppendedId(uri, values.getAsLong("id"));
        }
        // insert returns -1 on failure, which gives a URI ending in -1.
        long id = helper.getWritableDatabase().insert(table(match), null, values);
        notify(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Only an id URI updates a status row, merging the new values into the stored ones; an
        // unknown id changes nothing and returns 0.
        if (match == STATUS_ID) {
            synchronized (status) {
                ContentValues cv = status.get(ContentUris.parseId(uri));
                if (cv == null) {
                    return 0;
                }
                cv.putAll(values);
            }
            notify(SipProfile.ACCOUNT_STATUS_URI);
            return 1;
        }
        int count = helper.getWritableDatabase().update(table(match), values,
                sel(match, selection), args(uri, match, selectionArgs));
        notify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == STATUS || match == STATUS_ID) {
            int count;
            synchronized (status) {
                // For the whole-table case, the count is the number of rows before clearing.
                count = status.size();
                if (match == STATUS) {
                    status.clear();
                } else {
                    // For a single id, the count is 1 if that account had a row, else 0.
                    count = status.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
                }
            }
            notify(SipProfile.ACCOUNT_STATUS_URI);
            return count;
        }
        int count = helper.getWritableDatabase().delete(table(match),
                sel(match, selection), args(uri, match, selectionArgs));
        notify(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
