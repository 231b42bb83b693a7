package com.mimenia.mbuzzzglobal.utils.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.mimenia.mbuzzzglobal.models.CallerInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads names and photos from the phone's contacts (ContactsContract).
 */
public class ContactsWrapper {

    private static final String[] LOOKUP_PROJECTION = {
            PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI };

    private static ContactsWrapper instance;

    public static ContactsWrapper getInstance() {
        if (instance == null) {
            instance = new ContactsWrapper();
        }
        return instance;
    }

    /** The display name of the contact whose number ends like the given one, or null. */
    public String getContactDisplayNameByNumber(Context context, String number) {
        return findCallerInfo(context, number).name;
    }

    /** Never null: without a matching contact (or read access) the result is empty. */
    public CallerInfo findCallerInfo(Context context, String number) {
        CallerInfo info = new CallerInfo();
        if (TextUtils.isEmpty(number)) {
            return info;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c;
        try {
            c = context.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null);
        } catch (SecurityException e) {
            return info;
        }
        if (c == null) {
            return info;
        }
        try {
            if (c.moveToFirst()) {
                info.contactExists = true;
                info.name = c.getString(1);
                info.contactContentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
                String photo = c.getString(2);
                info.photoUri = photo == null ? null : Uri.parse(photo);
            }
        } finally {
            c.close();
        }
        return info;
    }

    /** The contact's photo, else the default drawable decoded (null if it is not a bitmap). */
    public Bitmap getContactPhoto(Context context, Uri contactUri, boolean hiRes, int defaultDrawableRes) {
        Bitmap bitmap = null;
        if (contactUri != null) {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri, hiRes);
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
                try {
                    in.close();
                } catch (IOException e) {
                    // the photo is already read
                }
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), defaultDrawableRes);
        }
        return bitmap;
    }
}
