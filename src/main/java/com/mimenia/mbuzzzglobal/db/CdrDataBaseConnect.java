/*
 * SQLiteOpenHelper for the call log database, with its name, cursor factory and version supplied
 * by the caller.
 */
package com.mimenia.mbuzzzglobal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local call log database and creates its table from CdrDataBaseAdapter's schema.
 */
public class CdrDataBaseConnect extends SQLiteOpenHelper {

    public CdrDataBaseConnect(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CdrDataBaseAdapter.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the call log table, losing its rows, and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + CdrDataBaseAdapter.CDRDBTable.TABLE_NAME);
        onCreate(db);
    }
}
