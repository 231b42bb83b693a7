/*
 * Keeps the chat data in one SQLite database. Each message is a row of messages. chatheads holds
 * one row per peer with that conversation's latest message and its unread count. appusers maps
 * peers to contact names and statuses. Call open() before any other method, because every query
 * goes through the db field it sets. insertEntry stores a message row and updateChatHead replaces
 * the peer's head row. The state methods then move rows forward through the states listed in the
 * class comment. getChatList joins chatheads with appusers for display.
 */
package com.mimenia.mbuzzzglobal.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.models.ContactModel;

import java.util.ArrayList;

/**
 * The chat store (SQLite): the messages, one chat head per conversation (its last message and
 * unread count) and the app users found among the phone's contacts. Message states are those of
 * ChatItem.mMsgState: 1 queued, 2 sent, 3 delivered, 4 viewed (mine); 10 unread, 11 read (received).
 */
public class ChatDBAdapter {

    private static final String DATABASE_NAME = "chat.db";
    /**
     * onUpgrade is empty, so raising this version number would leave the existing tables as they
     * are.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_MESSAGES = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "receiptid TEXT, user TEXT, message TEXT, utc INTEGER, date TEXT, time TEXT, state INTEGER, sentorreceived INTEGER)";
    /**
     * chathead is the primary key, so updateChatHead's CONFLICT_REPLACE keeps exactly one row per
     * peer; unread has a default of 0, but updateChatHead always writes it.
     */
    private static final String CREATE_CHATHEADS = "CREATE TABLE chatheads (chathead TEXT PRIMARY KEY, receiptid TEXT, "
            + "message TEXT, utc INTEGER, date TEXT, time TEXT, state INTEGER, sentorreceived INTEGER, unread INTEGER DEFAULT 0)";
    private static final String CREATE_APPUSERS = "CREATE TABLE appusers (chathead TEXT PRIMARY KEY, contact TEXT, status TEXT)";

    private final DatabaseHelper mHelper;
    /**
     * Null until open() is called; every data method dereferences it.
     */
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_MESSAGES);
            db.execSQL(CREATE_CHATHEADS);
            db.execSQL(CREATE_APPUSERS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ChatDBAdapter(Context context) {
        // The application context is held, so the helper does not keep the caller's shorter-lived
        // context alive.
        mHelper = new DatabaseHelper(context.getApplicationContext());
    }

    public ChatDBAdapter open() {
        db = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper also closes the database handle that open() obtained.
        mHelper.close();
    }

    public long insertEntry(ChatItem item) {
        // Returns the new row's _id, or -1 when the insert fails; the peer goes into the user
        // column.
        return db.insert("messages", null, values(item, "user"));
    }

    /** The message's columns, with its peer under userColumn. */
    private static ContentValues values(ChatItem item, String userColumn) {
        ContentValues values = new ContentValues();
        values.put("receiptid", item.mReceiptId);
        // The same values serve both messages ("user") and chatheads ("chathead"); the two tables
        // differ only in the name of the peer column.
        values.put(userColumn, item.mToOrFromUser);
        values.put("message", item.mMessage);
        values.put("utc", item.mTimeUTC);
        values.put("date", item.mDate);
        values.put("time", item.mTime);
        values.put("state", item.mMsgState);
        values.put("sentorreceived", item.mSentOrReceived);
        return values;
    }

    /**
     * Makes the item the last message of its conversation; a received one adds to the unread count.
     */
    public void updateChatHead(ChatItem item) {
        int unread = 0;
        // The current count is read first because the REPLACE below rewrites the whole row, which
        // would otherwise reset unread to 0.
        Cursor c = db.rawQuery("SELECT unread FROM chatheads WHERE chathead=?", new String[]{item.mToOrFromUser});
        if (c.moveToFirst()) {
            unread = c.getInt(0);
        }
        c.close();
        // Only a received (1) and still unread (10) message raises the count. Example: a head at
        // unread 2 gets an incoming state-10 message and goes to 3; a sent message leaves it at 2.
        if (item.mSentOrReceived == 1 && item.mMsgState == 10) {
            unread++;
        }
        ContentValues values = values(item, "chathead");
        values.put("unread", unread);
        // The head is replaced by its chathead key, so it shows the message passed in last,
        // whatever that message's utc.
        db.insertWithOnConflict("chatheads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A state only moves forward, so a late "sent" does not undo "delivered".
     */
    public int updateChatHeadState(String receiptId, int state) {
        // Matches the head only while its receiptid is this message's. The test state<? means a
        // head at 3 is unchanged by updateChatHeadState(id, 2).
        return db.update("chatheads", state(state), "receiptid=? AND state<?",
                new String[]{receiptId, String.valueOf(state)});
    }

    public int updateChatHeadRead(String user, int state) {
        ContentValues values = state(state);
        values.put("unread", 0);
        // Only heads whose last message was received are touched; a head showing my own message
        // keeps its state and its unread count.
        return db.update("chatheads", values, "chathead=? AND sentorreceived=1", new String[]{user});
    }

    public int updateReadMessages(String user, int state) {
        // Only the peer's received unread (10) messages change, so messages already read are not
        // rewritten; returns the number of changed rows.
        return db.update("messages", state(state), "user=? AND sentorreceived=1 AND state=10", new String[]{user});
    }

    public int updateSent(String receiptId, int state) {
        // Same forward-only rule as updateChatHeadState, applied to my own message (sentorreceived
        // 0) with that receipt id.
        return db.update("messages", state(state), "receiptid=? AND sentorreceived=0 AND state<?",
                new String[]{receiptId, String.valueOf(state)});
    }

    /**
     * All my sent messages to the user become delivered; true when any changed.
     */
    public boolean updateSentToSentReceipt4All(String user) {
        // Only sent (2) messages change; queued (1), delivered and viewed messages are left as
        // they are.
        return db.update("messages", state(3), "user=? AND sentorreceived=0 AND state=2", new String[]{user}) > 0;
    }

    /**
     * My messages to the user up to and including lastReceiptId become viewed (4); returns their
     * receipt ids.
     */
    public ArrayList<String> updateViewed(String user, String lastReceiptId) {
        ArrayList<String> ids = new ArrayList<>();
        // The subquery finds the _id of lastReceiptId in this conversation, and rows with a lower
        // or equal _id qualify. If no such message exists, the subquery gives NULL, the comparison
        // is never true, and nothing is returned or updated.
        String where = "user=? AND sentorreceived=0 AND state<4 AND _id<=(SELECT _id FROM messages WHERE receiptid=? AND user=?)";
        String[] args = new String[]{user, lastReceiptId, user};
        // The ids are read before the update with the same where and args, so the list holds
        // exactly the rows that the update then changes.
        Cursor c = db.query("messages", new String[]{"receiptid"}, where, args, null, null, "_id");
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        // Skips the write when no row matches.
        if (!ids.isEmpty()) {
            db.update("messages", state(4), where, args);
        }
        return ids;
    }

    public ArrayList<ChatItem> getUnsentMsg() {
        // My queued (state 1) messages, in insertion order.
        return chats(db.query("messages", null, "sentorreceived=0 AND state=1", null, null, null, "_id"));
    }

    public ArrayList<ChatItem> getAllChatsByUser(String user) {
        // Sorted by utc, with _id breaking ties between messages that have the same time.
        return chats(db.query("messages", null, "user=?", new String[]{user}, null, null, "utc, _id"));
    }

    /**
     * The conversations, newest first, named by the app user's contact name or else the number.
     */
    public ArrayList<ContactModel> getChatList() {
        ArrayList<ContactModel> list = new ArrayList<>();
        // The LEFT JOIN keeps conversations whose peer is not in appusers; for those, the contact
        // and status columns come back null.
        Cursor c = db.rawQuery("SELECT h.chathead, h.receiptid, h.message, h.utc, h.date, h.time, h.state, "
                + "h.sentorreceived, h.unread, u.contact, u.status FROM chatheads h "
                + "LEFT JOIN appusers u ON u.chathead = h.chathead ORDER BY h.utc DESC", null);
        while (c.moveToNext()) {
            ContactModel model = new ContactModel();
            model.chatHead = c.getString(0);
            // A null receiptid in a head row is mapped to an empty string.
            model.mReceiptId = c.isNull(1) ? "" : c.getString(1);
            model.message = c.getString(2);
            model.timeUTC = c.getLong(3);
            model.date = c.getString(4);
            model.time = c.getString(5);
            model.msgstate = c.getInt(6);
            model.mSentOrReceived = c.getInt(7);
            model.unreadcount = c.getInt(8);
            // Without an appusers row, the name falls back to the jid's part before '@'; for
            // example, "12345@host" shows as "12345".
            model.contact = c.isNull(9) ? model.chatHead.split("@")[0] : c.getString(9);
            // Stays null for a peer that is not an app user.
            model.status = c.getString(10);
            list.add(model);
        }
        c.close();
        return list;
    }

    public ArrayList<ContactModel> getAllContacts() {
        ArrayList<ContactModel> list = new ArrayList<>();
        // Sorted by contact name.
        Cursor c = db.query("appusers", new String[]{"chathead", "contact", "status"}, null, null, null, null, "contact");
        while (c.moveToNext()) {
            ContactModel model = new ContactModel();
            model.chatHead = c.getString(0);
            model.contact = c.getString(1);
            model.status = c.getString(2);
            list.add(model);
        }
        c.close();
        return list;
    }

    /**
     * Stores an app user found by XmppUserService, with its contact name and vCard status.
     */
    public void insertAppUser(String jid, String contact, String status) {
        ContentValues values = new ContentValues();
        values.put("chathead", jid);
        values.put("contact", contact);
        values.put("status", status);
        // Replacing on the chathead key updates the name and status of a known user instead of
        // failing on the duplicate key.
        db.insertWithOnConflict("appusers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 2 for an app user, 1 for a jid with only a conversation, 0 for an unknown jid.
     */
    public int hasChatHead(String jid) {
        // appusers is checked first, so a jid that is both an app user and has a conversation
        // gives 2.
        if (count("appusers", jid) > 0) {
            return 2;
        }
        return count("chatheads", jid) > 0 ? 1 : 0;
    }

    private long count(String table, String jid) {
        // chathead is the primary key in both tables, so the count is 0 or 1.
        return DatabaseUtils.queryNumEntries(db, table, "chathead=?", new String[]{jid});
    }

    public String getStat(String jid) {
        String status = null;
        Cursor c = db.query("appusers", new String[]{"status"}, "chathead=?", new String[]{jid}, null, null, null);
        if (c.moveToFirst()) {
            status = c.getString(0);
        }
        c.close();
        // Null when the jid has no appusers row.
        return status;
    }

    public int deleteChatMessages(ArrayList<ChatItem> list, String user) {
        int count = 0;
        for (ChatItem item : list) {
            // Deletes each item's rows by receipt id within the user's conversation and adds up
            // the counts; the chat head is not changed.
            count += deleteChatMessage(item.mReceiptId, user);
        }
        return count;
    }

    public int deleteChatMessage(String receiptId, String jid) {
        // Deletes every row that shares this receipt id within the conversation.
        return db.delete("messages", "receiptid=? AND user=?", new String[]{receiptId, jid});
    }

    /**
     * Deletes the conversation: its chat head and its messages.
     */
    public void deleteChatContact(String chatHead) {
        // Messages are deleted first, then the head; the peer's appusers row stays.
        db.delete("messages", "user=?", new String[]{chatHead});
        db.delete("chatheads", "chathead=?", new String[]{chatHead});
    }

    private static ContentValues state(int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        return values;
    }

    private static ArrayList<ChatItem> chats(Cursor c) {
        ArrayList<ChatItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            // Columns are looked up by name, so the cursor must hold all eight of them; both
            // callers query with a null projection, which returns every column.
            list.add(new ChatItem(c.getString(c.getColumnIndex("message")), c.getLong(c.getColumnIndex("utc")),
                    c.getString(c.getColumnIndex("date")), c.getString(c.getColumnIndex("time")),
                    c.getString(c.getColumnIndex("user")), c.getInt(c.getColumnIndex("state")),
                    c.getString(c.getColumnIndex("receiptid")), c.getInt(c.getColumnIndex("sentorreceived"))));
        }
        // Closes the cursor it was given, so callers cannot reuse it.
        c.close();
        return list;
    }
}
