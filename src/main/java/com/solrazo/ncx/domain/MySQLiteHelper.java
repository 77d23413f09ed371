/*
 * Opens the device database file with two tables: watch lists, and the securities in each list. A
 * security row points to its list through watchlist_id, which holds a watch_list _id. The tables
 * are created when the file is first opened. Any version change drops and rebuilds both tables.
 */
package com.solrazo.ncx.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device database holding the watch lists and their securities.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ncx.db";
    /**
     * Raising this runs onUpgrade on existing installs, which deletes every saved watch list and
     * its securities.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_WATCH_LIST = "create table watch_list("
            + "_id integer primary key autoincrement, "
            + "name text not null, "
            + "label text)";

    private static final String CREATE_WATCHED_SECURITY = "create table watched_security("
            + "_id integer primary key autoincrement, "
            + "watchlist_id integer not null, "
            + "security_id text not null, "
            + "security_name text)";

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_WATCH_LIST);
        database.execSQL(CREATE_WATCHED_SECURITY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops the securities first and the lists second, then recreates both tables empty.
        database.execSQL("drop table if exists watched_security");
        database.execSQL("drop table if exists watch_list");
        onCreate(database);
    }
}
