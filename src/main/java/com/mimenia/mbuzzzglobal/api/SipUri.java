package com.mimenia.mbuzzzglobal.api;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for SIP addresses such as "Name" &lt;sip:user@host:port&gt;.
 */
public class SipUri {

    private static final Pattern SIP_CONTACT = Pattern.compile(
            "^(?:\"?([^\"<]*)\"?\\s*)?<?(?:sips?|tel):([^@>;]*)(?:@([^>;]*))?.*$");

    public static class ParsedSipContactInfos {
        public String userName = "";
    }

    /** Escapes a user part; the characters RFC 3261 allows there stay as they are. */
    public static String encodeUser(String user) {
        return Uri.encode(user, "&=+$,;?/");
    }

    public static ParsedSipContactInfos parseSipContact(String sipContact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (sipContact != null) {
            Matcher m = SIP_CONTACT.matcher(sipContact.trim());
            if (m.matches()) {
                infos.userName = Uri.decode(m.group(2));
            }
        }
        return infos;
    }

    /** The user part of a SIP address, or the text itself when it is no SIP address; never null. */
    public static String getDisplayedSimpleContact(String uri) {
        if (uri == null) {
            return "";
        }
        String user = parseSipContact(uri).userName;
        return user.length() > 0 ? user : uri;
    }
}
