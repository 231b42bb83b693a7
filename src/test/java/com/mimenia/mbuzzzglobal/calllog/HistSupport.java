package com.mimenia.mbuzzzglobal.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** This area's test support: the placed calls seen, a small contacts provider, a fresh call-log store. */
final class HistSupport {
    private HistSupport() {
    }

    /** Sees each call the screens hand to SipCallDelegate as "number free|paid"; the SIP stack is another area's. */
    @Implements(SipCallDelegate.class)
    public static class Calls {
        static final List<String> placed = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context ctx) {
        }

        @Implementation
        protected boolean placeCall(String num, boolean free) {
            placed.add(num + (free ? " free" : " paid"));
            return true;
        }
    }

    /** Phones and phone lookup of ContactsContract over one table. */
    public static class Contacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE p (_id INTEGER, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER, lookup TEXT, photo_uri TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                selection = "data1=?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("p", projection, selection, args, null, null, sort);
        }

        void add(int id, String name, String number, int type) {
            db.execSQL("INSERT INTO p VALUES (?,?,?,?,?,?,NULL)", new Object[]{id, id, name, number, type, "k" + id});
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
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Grants the screens' permissions, registers the contacts and starts each test with an empty call log. */
    static Contacts setUp(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, WakeUpServices.class)); // the wake-up service is another area's
        new CdrDataBaseAdapter(app).close(); // the store's handle is static and outlives a test's app
        Calls.placed.clear();
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    static void call(CdrDataBaseAdapter db, String number, String start, int type) {
        CalllogModel c = new CalllogModel();
        c.setNumber(number);
        c.setStartDate(start);
        c.setEndDate(start);
        c.setDuration("00:01:00");
        c.setCallType(type);
        db.insertEntry(c);
    }

    /** The list's row views, laid out. */
    static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getLayoutManager().findViewByPosition(i);
    }

    /** The last activity started, dropping the earlier ones. */
    static Intent started(Activity a) {
        Intent last = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) last = i;
        return last;
    }
}
