/*
 * Opens WsService's database and creates its token and message-id tables.
 */
package com.zendevo.tiyu20;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * WsService's database: the saved user (zendevo_user_token) and the message ids already shown (zendevo_user_msgids).
 */
public class SqlOpenHelp extends SQLiteOpenHelper {

    public SqlOpenHelp(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists zendevo_user_token(id int, tokenId varchar(50))");
        db.execSQL("create table if not exists zendevo_user_msgids(id integer PRIMARY KEY AUTOINCREMENT UNIQUE, tokenId varchar(50),time varchar(50),msgId varchar(50))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both statements use "if not exists", so an upgrade only adds missing tables; existing
        // tables keep their columns and rows.
        onCreate(db);
    }
}
