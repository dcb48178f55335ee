/*
 * Keeps one process-wide instance over the recent table. insertOrUpdate copies the item's values
 * at once, then queues the update-or-insert on a single worker thread. The query methods read on
 * the caller's thread through queryAll, which turns rows into RecentInfo objects. Because writes
 * are queued, a read right after insertOrUpdate may not see that write yet.
 */
package com.talvora.tvplay.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.talvora.tvplay.common.TvPlayDatabaseHelper;
import com.talvora.tvplay.model.RecentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared access point to the recent table, one row per package. Writes are queued on one
 * background thread, so they run off the caller's thread and in the order they were posted. Reads
 * run on the caller's thread. The launch intent is stored as its toUri(0) form.
 */
public class RecentModel {

    private static RecentModel sInstance;
    /**
     * Started in the static block and never stopped, so it outlives resetRecentModel and keeps
     * running all posted writes in order.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("db-work2");
    private static final Handler sWorker;
    static {
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }
    private TvPlayDatabaseHelper mOpenHelper;

    private RecentModel(Context context) {
        mOpenHelper = TvPlayDatabaseHelper.getDbHelper(context);
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static RecentModel getRecentModel(Context context) {
        if (sInstance == null) {
            synchronized (RecentModel.class) {
                if (sInstance == null) {
                    sInstance = new RecentModel(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Drops the shared instance; the next getRecentModel builds a new one.
     */
    public static void resetRecentModel() {
        // Queued writes still run, on the database handle they captured.
        sInstance = null;
    }

    /**
     * Updates the row of the item's package, or inserts one when the package has none. The values
     * are copied from the item now.
     */
    public void insertOrUpdate(Context context, RecentInfo item) {
        // Fetched on the caller's thread and captured by the task, so the worker never calls into
        // the helper itself.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final ContentValues v = new ContentValues();
        // Copied now, so later changes to the item do not affect the queued write.
        item.onAddToDatabase(v);
        final String[] pkg = new String[] { item.pkg };
        sWorker.post(new Runnable() {
            @Override
            public void run() {
                // update returns the number of rows changed. Zero means the package has no row
                // yet, so a new row is inserted instead.
                if (db.update("recent", v, "pkg = ?", pkg) == 0) {
                    db.insert("recent", null, v);
                }
            }
        });
    }

    /**
     * Newest play time first.
     */
    public List<RecentInfo> queryAllByPlayTime(Context context) {
        return queryAll(null, null, "last_play_time DESC");
    }

    /**
     * Returns null when the package has no row.
     */
    public RecentInfo queryRecentInfoByPkg(Context context, String pkg) {
        // Only the first matching row is returned; insertOrUpdate keeps at most one row per
        // package when all writes go through it.
        List<RecentInfo> list = queryAll("pkg = ?", new String[] { pkg }, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Reads the matching rows into a new list. A row that fails to convert (such as an intent that
     * no longer parses) is logged and skipped. The cursor is closed on every path.
     */
    private List<RecentInfo> queryAll(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<RecentInfo> ret = new ArrayList<RecentInfo>();
        Cursor c = mOpenHelper.getWritableDatabase().query("recent", null, selection, selectionArgs, null, null, orderBy);
        try {
            // A missing column throws here, outside the per-row try, so the whole query fails; the
            // finally still closes the cursor.
            final int indexId = c.getColumnIndexOrThrow("_id");
            final int indexAppId = c.getColumnIndexOrThrow("app_id");
            final int indexTitle = c.getColumnIndexOrThrow("title");
            final int indexAppSize = c.getColumnIndexOrThrow("app_size");
            final int indexItemType = c.getColumnIndexOrThrow("item_type");
            final int indexRating = c.getColumnIndexOrThrow("rating");
            final int indexPkg = c.getColumnIndexOrThrow("pkg");
            final int indexLastPlayTime = c.getColumnIndexOrThrow("last_play_time");
            final int indexPlayCount = c.getColumnIndexOrThrow("play_count");
            final int indexIntent = c.getColumnIndexOrThrow("intent");
            final int indexIconUrl = c.getColumnIndexOrThrow("icon_url");
            while (c.moveToNext()) {
                try {
                    RecentInfo item = new RecentInfo();
                    item.id = c.getInt(indexId);
                    item.appId = c.getString(indexAppId);
                    item.title = c.getString(indexTitle);
                    item.appSize = c.getInt(indexAppSize);
                    item.itemType = c.getInt(indexItemType);
                    item.setRating(c.getInt(indexRating));
                    item.pkg = c.getString(indexPkg);
                    item.lastPlayTime = c.getLong(indexLastPlayTime);
                    item.playCount = c.getInt(indexPlayCount);
                    String intent = c.getString(indexIntent);
                    // A null intent column stays null rather than failing the row; a string that
                    // does not parse throws into the catch below.
                    item.intent = intent == null ? null : Intent.parseUri(intent, 0);
                    item.iconUrl = c.getString(indexIconUrl);
                    ret.add(item);
                } catch (Exception e) {
                    Log.w(this.getClass().getName(), "Query RecentInfo fail");
                }
            }
            return ret;
        } finally {
            c.close();
        }
    }
}
