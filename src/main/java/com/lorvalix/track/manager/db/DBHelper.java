/*
 * Creates the SQLite database that holds tracking records, with one table for events and one for
 * errors, each pairing an auto-increment id with a single text column.
 */
package com.lorvalix.track.manager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ucarTrackLog.db";
    private static final int VERSION = 1;

    public static final String TB_EVENT = "tb_event";
    public static final String TB_ERROR = "tb_error";

    public DBHelper(Context cxt) {
        super(cxt, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Both tables share this layout, and TrackDao reads column 0 as the id and column 1 as the
        // stored text.
        String sql = "create table if not exists " + TB_EVENT + "(id INTEGER primary key autoincrement,__i TEXT)";
        db.execSQL(sql);

        sql = "create table if not exists " + TB_ERROR + "(id INTEGER primary key autoincrement,__i TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
