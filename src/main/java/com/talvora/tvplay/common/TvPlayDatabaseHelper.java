/*
 * Opens the app's SQLite database through one shared helper and defines its single recent table,
 * whose columns match the keys that ItemInfo and RecentInfo put into ContentValues. Callers get
 * the helper from getDbHelper. The platform calls onCreate when the database file is first made
 * and onUpgrade when the stored version is older than DATABASE_VERSION.
 */
package com.talvora.tvplay.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TvPlayDatabaseHelper extends SQLiteOpenHelper {
    private static TvPlayDatabaseHelper sInstance;
    private static final String DATABASE_NAME = "tv_play.db";
    private static final int DATABASE_VERSION = 2;

    private TvPlayDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first caller's context builds the instance; later calls return that same instance,
     * whatever context they pass.
     */
    public static TvPlayDatabaseHelper getDbHelper(Context context) {
        if (sInstance == null) {
           synchronized (TvPlayDatabaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new TvPlayDatabaseHelper(context);
                }
           }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS recent ("
                + "_id INTEGER PRIMARY KEY,"
                + "app_id TEXT, "
                + "title TEXT, "
                + "app_size INTEGER, "
                + "item_type INTEGER, "
                + "rating INTEGER, "
                + "pkg TEXT, "
                + "last_play_time LONG, "
                + "play_count INTEGER, "
                + "intent TEXT,"
                + "icon_url TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        // Any upgrade drops the table, so every stored recent entry is lost and the table is
        // rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS recent");
        onCreate(db);
    }
}
