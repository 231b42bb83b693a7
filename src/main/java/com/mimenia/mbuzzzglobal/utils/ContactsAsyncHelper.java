/*
 * Loads a caller's contact photo on a new background thread and hands the result to the main
 * thread, which puts it into the ImageView. The photo comes from ContactsWrapper.getContactPhoto.
 * The view gets the default drawable resource instead when there is no caller info or contact URI,
 * or when no bitmap comes back.
 */
package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.mimenia.mbuzzzglobal.models.CallerInfo;
import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;

/**
 * Loads a contact's photo off the UI thread and shows it, or the default drawable, in a view.
 */
public class ContactsAsyncHelper {

    public static void updateImageViewWithContactPhotoAsync(final Context context, final ImageView imageView,
            final CallerInfo callerInfo, final int defaultDrawableRes) {
        // The handler is bound to the main looper before the thread starts, so the view is only
        // touched on the UI thread, whichever thread calls this method.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                Uri uri = callerInfo == null ? null : callerInfo.contactContentUri;
                // A null callerInfo or contactContentUri skips the lookup entirely. A "hiRes"
                // query parameter equal to "1" asks for the full-size photo.
                final Bitmap photo = uri == null ? null : ContactsWrapper.getInstance().getContactPhoto(
                        context, uri, "1".equals(uri.getQueryParameter("hiRes")), defaultDrawableRes);
                uiHandler.post(new Runnable() {
                    public void run() {
                        // getContactPhoto already falls back to decoding the default drawable, so
                        // null here means that decode gave no bitmap either; setImageResource can
                        // still show such a drawable.
                        if (photo != null) {
                            imageView.setImageBitmap(photo);
                        } else {
                            imageView.setImageResource(defaultDrawableRes);
                        }
                    }
                });
            }
        }.start();
    }
}
