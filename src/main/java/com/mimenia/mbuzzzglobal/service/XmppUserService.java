package com.mimenia.mbuzzzglobal.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.utils.Log;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import java.util.HashSet;

/**
 * Finds the app users among the phone's contacts: each number, as dialled and with the stored
 * country code in front, is looked up as "<number>@chat.example" on the chat server. A user whose
 * vCard the server returns is stored with its contact name, vCard status (DESC) and avatar.
 * Started after login and on every contacts change (action ACTION_SYNC_ALL); both do a full sync.
 */
public class XmppUserService extends IntentService {

    public static final String ACTION_SYNC_ALL = "com.mimenia.mbuzzzglobal.chat.synccontacts.all";
    private static final String THIS_FILE = "XmppUserService";

    public XmppUserService() {
        super("XmppUserService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        XMPPHandler handler = XMPPHandler.getInstance();
        if (handler == null || !handler.checkConnection()) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String countrycode = preferences.getString("countrycode", "91");
        VCardManager vCardManager = VCardManager.getInstanceFor(XMPPHandler.getConnection());
        new ChatImageStore(getApplicationContext());
        ChatDBAdapter db = new ChatDBAdapter(this).open();
        HashSet<String> checked = new HashSet<>();
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            String digits = c.getString(0) == null ? "" : c.getString(0).replaceAll("[^0-9]", "");
            if (digits.length() < 8) {
                continue;
            }
            String[] numbers = c.getString(0).trim().startsWith("+") || digits.startsWith(countrycode)
                    ? new String[]{digits} : new String[]{digits, countrycode + digits};
            for (String number : numbers) {
                String jid = number + "@" + XMPPHandler.DOMAIN;
                if (!checked.add(jid)) {
                    continue;
                }
                try {
                    VCard vCard = vCardManager.loadVCard(jid);
                    db.insertAppUser(jid, c.getString(1) == null ? number : c.getString(1), vCard.getField("DESC"));
                    byte[] avatar = vCard.getAvatar();
                    if (avatar != null) {
                        ChatImageStore.saveProfilePic(BitmapFactory.decodeByteArray(avatar, 0, avatar.length), number);
                    }
                } catch (XMPPException.XMPPErrorException e) {
                    // not a user of the app
                } catch (Exception e) {
                    Log.e(THIS_FILE, "lookup of " + jid + " failed", e);
                }
            }
        }
        c.close();
        db.close();
    }
}
