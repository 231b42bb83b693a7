package com.mimenia.mbuzzzglobal.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mimenia.mbuzzzglobal.TestContacts;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;

import static org.robolectric.Shadows.shadowOf;

/** This area's test support: the screens' permissions, the contacts, a fresh call-log store. */
final class HistSupport {
    private HistSupport() {
    }

    /** Grants the screens' permissions, registers the contacts and starts each test with an empty call log. */
    static void setUp(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        new CdrDataBaseAdapter(app).close(); // the store's handle is static and outlives a test's app
        TestContacts.install();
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
