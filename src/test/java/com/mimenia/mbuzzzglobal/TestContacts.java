package com.mimenia.mbuzzzglobal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for the tests: the phone list and the phone lookup of ContactsContract over one
 * table. A lookup finds the numbers that end like the number asked for, or that it ends like.
 */
public final class TestContacts extends ContentProvider {
    private static TestContacts installed;
    private SQLiteDatabase db;

    /** Registers an empty contacts provider for this test. */
    public static void install() {
        installed = Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds one number of a contact; type is a ContactsContract Phone.TYPE_* value. */
    public static void add(int contactId, String name, String number, int type) {
        installed.db.execSQL("INSERT INTO p VALUES (?,?,?,?,?,?,NULL)",
                new Object[]{contactId, contactId, name, number, type, "k" + contactId});
    }

    /** Adds a contact with one mobile number. */
    public static void add(String name, String number) {
        add(number.hashCode() & 0xffffff, name, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE p (_id INTEGER, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER, lookup TEXT, photo_uri TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            selection = "data1 LIKE '%' || ? OR ? LIKE '%' || data1";
            args = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
        }
        return db.query("p", projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
