package com.mimenia.mbuzzzglobal.models;

import android.content.Context;
import android.net.Uri;

import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the phone's contacts know about a number; empty (name null) when no contact matches.
 */
public class CallerInfo {

    private static final Pattern SIP_USER = Pattern.compile("sips?:([^@;>]+)");

    public boolean contactExists;
    public String name;
    public Uri contactContentUri;
    public Uri photoUri;

    /** Looks up the user part of a SIP URI (without the "OTT" prefix) in the contacts. */
    public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
        if (sipUri == null) {
            return null;
        }
        Matcher m = SIP_USER.matcher(sipUri);
        String number = m.find() ? m.group(1) : sipUri;
        return ContactsWrapper.getInstance().findCallerInfo(context, number.replaceAll("OTT", ""));
    }
}
