/*
 * Keeps an archive of one conversation's chat messages in a private app directory, one compact
 * JSON object per line. pushIntoFileChats appends new items. getChatsFromFile reads them all back
 * into ChatItem objects tied to this jid. deleteChats rereads the file, filters by receipt id and
 * rewrites it whole. All reads and writes go through the same File, and failures are only logged.
 */
package com.mimenia.mbuzzzglobal.ui.chat;

import android.content.Context;

import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.utils.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The archive of one conversation's older messages: a file per jid in the app's "chats" folder,
 * one JSON message a line, oldest first.
 */
public class FileDBManager {

    public String mJid;
    private final File mFile;

    public FileDBManager(Context context, String jid) {
        mJid = jid;
        // getDir creates the private "chats" directory if it does not exist, and the jid is used
        // unchanged as the file name.
        mFile = new File(context.getDir("chats", Context.MODE_PRIVATE), jid);
    }

    public void pushIntoFileChats(ArrayList<ChatItem> list) {
        write(list, true);
    }

    /**
     * Returns an empty list, never null, when there is no archive.
     */
    public ArrayList<String> getChatsIdsFromFile() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<ChatItem> chats = getChatsFromFile();
        if (chats != null) {
            for (ChatItem chat : chats) {
                ids.add(chat.mReceiptId);
            }
        }
        return ids;
    }

    /**
     * The archived messages, oldest first, or null when there is no archive.
     */
    public ArrayList<ChatItem> getChatsFromFile() {
        if (!mFile.exists()) {
            return null;
        }
        ArrayList<ChatItem> list = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(mFile))) {
            String line;
            // If a line fails to parse or lacks a key, reading stops and the messages read before
            // it are returned.
            while ((line = reader.readLine()) != null) {
                JSONObject o = new JSONObject(line);
                list.add(new ChatItem(o.getString("message"), o.getLong("utc"), o.getString("date"),
                        o.getString("time"), mJid, o.getInt("state"), o.getString("receiptid"),
                        o.getInt("sentorreceived")));
            }
        } catch (Exception e) {
            Log.e("FileDBManager", "read failed", e);
        }
        return list;
    }

    public void deleteChats(ArrayList<ChatItem> deleted) {
        ArrayList<ChatItem> chats = getChatsFromFile();
        if (chats == null) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (ChatItem chat : deleted) {
            ids.add(chat.mReceiptId);
        }
        ArrayList<ChatItem> kept = new ArrayList<>();
        for (ChatItem chat : chats) {
            // Matching is by receipt id only, so every archived entry carrying a deleted id is
            // dropped.
            if (!ids.contains(chat.mReceiptId)) {
                kept.add(chat);
            }
        }
        // Overwrites rather than appends. Deleting everything leaves an empty file, so a later
        // read returns an empty list instead of null.
        write(kept, false);
    }

    private void write(ArrayList<ChatItem> list, boolean append) {
        try (FileWriter writer = new FileWriter(mFile, append)) {
            for (ChatItem chat : list) {
                JSONObject o = new JSONObject();
                o.put("message", chat.mMessage);
                o.put("utc", chat.mTimeUTC);
                o.put("date", chat.mDate);
                o.put("time", chat.mTime);
                o.put("state", chat.mMsgState);
                o.put("receiptid", chat.mReceiptId);
                o.put("sentorreceived", chat.mSentOrReceived);
                // JSONObject.toString emits no line breaks, so each message fills exactly one
                // line, matching the line-by-line read.
                writer.write(o.toString() + "\n");
            }
        } catch (Exception e) {
            Log.e("FileDBManager", "write failed", e);
        }
    }
}
