/*
 * Reads and writes rows of the pre_ins table through one shared database helper. A single lazily
 * created instance serves all callers. Inserts and updates are posted to a background thread
 * started when the class loads, so they run one at a time in the order posted and return before
 * the write happens. Queries run synchronously on the caller's thread, so a query right after an
 * insert or update may not see that write yet.
 */
package com.talvora.tvplay.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.talvora.tvplay.common.TvPlayDatabaseHelper;
import com.talvora.tvplay.model.PreInsInfo;

import java.util.ArrayList;
import java.util.List;

public class PreInsModel {

    private static PreInsModel sInstance;
    private static final HandlerThread sWorkerThread = new HandlerThread("db-work1");
    private static final Handler sWorker;
    static {
        // Started in the static initializer so the Handler below has a looper before any write is
        // posted.
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper());
    }
    private TvPlayDatabaseHelper mOpenHelper;

    private PreInsModel(Context context) {
        mOpenHelper = TvPlayDatabaseHelper.getDbHelper(context);
    }

    /**
     * Double-checked lazy creation; the context from the first call is the one kept, and contexts
     * from later calls are ignored.
     */
    public static PreInsModel getPreInsModel(Context context) {
        if (sInstance == null) {
            synchronized (PreInsModel.class) {
                if (sInstance == null) {
                    sInstance = new PreInsModel(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The values and the where clause are built on the calling thread before posting, so the write
     * uses what item held at call time; the row is matched by item.id.
     */
    public void update(PreInsInfo item) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final ContentValues v = new ContentValues();
        item.onAddToDatabase(v);
        final String where = "_id = " + item.id;
        sWorker.post(new Runnable() {
            @Override
            public void run() {
                db.update("pre_ins", v, where, null);
            }
        });
    }

    /**
     * Adds a row from item; the write happens later on the worker thread, and the new row id is
     * not returned.
     */
    public void insert(PreInsInfo item) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final ContentValues v = new ContentValues();
        item.onAddToDatabase(v);
        sWorker.post(new Runnable() {

            @Override
            public void run() {
                db.insert("pre_ins", null, v);
            }
        });
    }

    public List<PreInsInfo> queryUninstallPreInsApp() {
        String where = "item_type = 5";
        return queryAll(where, null, null);
    }

    /**
     * Maps each matching row to a PreInsInfo. A null selection matches all rows, and no matching
     * rows gives an empty list.
     */
    public List<PreInsInfo> queryAll(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<PreInsInfo> ret = new ArrayList<PreInsInfo>();
        Cursor c = null;
        c = mOpenHelper.getWritableDatabase().query("pre_ins", null, selection, selectionArgs, null, null, orderBy);
        try {
            // Column indexes are resolved once; a missing column throws here before any row is
            // read, and the cursor is still closed.
            final int indexId = c.getColumnIndexOrThrow("_id");
            final int indexAppId = c.getColumnIndexOrThrow("app_id");
            final int indexTitle = c.getColumnIndexOrThrow("title");
            final int indexItemType = c.getColumnIndexOrThrow("item_type");
            final int indexRating = c.getColumnIndexOrThrow("rating");
            final int indexPkg = c.getColumnIndexOrThrow("pkg");
            final int indexIconUrl = c.getColumnIndexOrThrow("icon_url");
            final int indexApkUrl = c.getColumnIndexOrThrow("apk_url");
            final int indexLocalIconUrl = c.getColumnIndexOrThrow("local_icon_url");
            final int indexAppSize = c.getColumnIndexOrThrow("app_size");
            while (c.moveToNext()) {
                // A row that fails to map is logged and skipped, and the rest are still returned.
                try {
                    PreInsInfo item = new PreInsInfo();
                    item.id = c.getInt(indexId);
                    item.appId = c.getString(indexAppId);
                    item.title = c.getString(indexTitle);
                    item.itemType = c.getInt(indexItemType);
                    item.setRating(c.getInt(indexRating));
                    item.pkg = c.getString(indexPkg);
                    item.apkUrl = c.getString(indexApkUrl);
                    item.iconUrl = c.getString(indexIconUrl);
                    item.localIconUrl = c.getString(indexLocalIconUrl);
                    item.appSize = c.getInt(indexAppSize);
                    ret.add(item);
                } catch (Exception e) {
                    Log.w(this.getClass().getName(),"Query PreInsInfo fail");
                }
            }
            return ret;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
