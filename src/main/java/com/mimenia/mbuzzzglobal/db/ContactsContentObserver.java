/*
 * Listens for content changes and answers each one by asking XmppUserService to sync all contacts,
 * using the Context given at construction.
 */
package com.mimenia.mbuzzzglobal.db;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.mimenia.mbuzzzglobal.service.XmppUserService;

public class ContactsContentObserver extends ContentObserver {

    private Context context;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public ContactsContentObserver(Handler handler) {
        super(handler);
    }

    public ContactsContentObserver(Handler handler, Context c) {
        super(handler);
        this.context = c;
    }

    /**
     * Each change notification starts the service again; the uri and selfChange flag are not
     * checked.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Intent synchronizeIntent = new Intent(this.context, XmppUserService.class);
        synchronizeIntent.setAction("com.mimenia.mbuzzzglobal.chat.synccontacts.all");
        this.context.startService(synchronizeIntent);
    }
}
