/*
 * Caches app-store data for an Android client through a ContentProvider, and keeps icons and
 * screenshots as files on external storage. The save methods queue work on single-thread executors
 * and return at once. Each queued job runs a synchronized do method that first tries an update
 * keyed by id and inserts only when no row changed. Reads query the provider on the calling
 * thread, build App or Category objects, and decode cached bitmaps. Paged child lists live in a
 * mapping table keyed by parent id and a running index, num_count, while image rows pair a URL
 * with a file path whose file is written once a bitmap for that URL is saved.
 */
package com.talvora.sdk.appstore.data.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no cached objects in memory: every read goes to the provider, and the only state is the
 * context, the resolver and the three executors created with the object.
 */
public final class ProviderFacadeToInfo implements IDataFacade {
    
    private Context mContext;
    /**
     * Used for every query, insert, update and delete; tables are addressed by the URIs in
     * DBControl.IProvider.
     */
    private ContentResolver mContentResolver;
    /**
     * Queue for all text writes; being single-threaded, it runs jobs one at a time in submission
     * order, so a save submitted later always runs after an earlier one.
     */
    private ExecutorService mTxtThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Icons and screenshots get their own queues, but their jobs take the same lock on this object
     * as the text jobs, so only one write job of any pool works at a time.
     */
    private ExecutorService mIconThreadPool = Executors.newSingleThreadExecutor();
    private ExecutorService mScreenshotThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Values stored in the extend column by markAppUpgradeFlag; getUpgradableApps selects rows
     * holding CAN_UPGRADE.
     */
    private static final int CAN_NOT_UPGRADE = 0;
    private static final int CAN_UPGRADE = 1;

    /**
     * Creates the icon and image directories here, so they exist before the first file write.
     */
    public ProviderFacadeToInfo(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        makeDir();
    }
    
    // Binds a value as a selection argument; null is bound as the text "null".
    private static String[] selectionArgs(String value) {
        return new String[] { String.valueOf(value) };
    }

    private void makeDir() {
        File fileIconDir = new File(DBControl.ICON_SAVE_PATH);
        File fileImageDir = new File(DBControl.IMAGE_SAVE_PATH);
        if (!fileIconDir.exists()) {
            fileIconDir.mkdirs();
        }
        if (!fileImageDir.exists()) {
            fileImageDir.mkdirs();
        }
    }
    
    /**
     * Counts every row of the app table; returns 0 when the query yields no cursor, no rows, or
     * fails.
     */
    @Override
    public int getDbDataCount() {
        Cursor curCount = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, null, null, null);
        try {
            if (curCount != null && curCount.moveToFirst()) {
                return curCount.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curCount != null) {
                curCount.close();
            }
        }
        return 0;
    }

    /**
     * Looks up the URL as an app icon, then as a category icon, then as a screenshot, and returns
     * the insert_time of the first table with a match; 0 when none match or a read fails. All
     * three queries run before any is checked.
     */
    @Override
    public long getInsertTimeToImage(String url) {
        long time = 0;
        Cursor curAppIconTime = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_url_icon = ?", selectionArgs(url), null);
        Cursor curCategoryIconTime = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_url_icon = ?", selectionArgs(url), null);
        Cursor curAppImageTime = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, null, "app_image_url = ?", selectionArgs(url), null);
        try {
            if (curAppIconTime != null && curAppIconTime.moveToFirst()) {
                time = curAppIconTime.getLong(curAppIconTime.getColumnIndex("insert_time"));
                return time;
            } else if (curCategoryIconTime != null && curCategoryIconTime.moveToFirst()) {
                time = curCategoryIconTime.getLong(curCategoryIconTime.getColumnIndex("insert_time"));
                return time;
            } else if (curAppImageTime != null && curAppImageTime.moveToFirst()) {
                time = curAppImageTime.getLong(curAppImageTime.getColumnIndex("insert_time"));
                return time;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppIconTime != null) {
                curAppIconTime.close();
            }
            if (curCategoryIconTime != null) {
                curCategoryIconTime.close();
            }
            if (curAppImageTime != null) {
                curAppImageTime.close();
            }
        }
        return time;
    }

    /**
     * Same lookup order for an id: app row, then category row, then the newest mapping row where
     * the id is the parent (sorted insert_time DESC), so for a parent the time of its latest
     * cached page counts.
     */
    @Override
    public long getInsertTime(String Id) {
        long time = 0;
        
        Cursor curAppTime = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(Id), null);
        Cursor curCategoryTime = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_id = ?", selectionArgs(Id), null);
        Cursor curMapping = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_CATEGORY_MAPPING, null, "father_node = ?", selectionArgs(Id), "insert_time DESC ");
        try {
            if (curAppTime != null && curAppTime.moveToFirst()) {
                time = curAppTime.getLong(curAppTime.getColumnIndex("insert_time"));
                return time;
            } else if (curCategoryTime != null && curCategoryTime.moveToFirst()) {
                time = curCategoryTime.getLong(curCategoryTime.getColumnIndex("insert_time"));
                return time;
            } else if (curMapping != null && curMapping.moveToFirst()) {
                time = curMapping.getLong(curMapping.getColumnIndex("insert_time"));
                return time;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppTime != null) {
                curAppTime.close();
            }
            if (curCategoryTime != null) {
                curCategoryTime.close();
            }
            if (curMapping != null) {
                curMapping.close();
            }
        }
        return time;
    }

    @Override
    public void saveAppAllInfo(final App app) {
        // Returns at once; the write runs later on the text queue, so a read made right after this
        // call may not yet see it.
        mTxtThreadPool.execute(new Runnable() {
            
            @Override
            public void run() {
                doSaveAppAllInfo(app);
            }
        });
    }
    
    /**
     * Update first, insert only when the update reports no changed row; being synchronized on this
     * object, it cannot interleave with any other do method.
     */
    private synchronized void doSaveAppAllInfo(App app) {
        if (!updateDataToAppAll(app)) {
            insertDataToAppAllInfo(app);
        }
    }

    @Override
    public void saveAppItemInfo(final App app) {
        mTxtThreadPool.execute(new Runnable() {
            
            @Override
            public void run() {
                doSaveAppItemInfo(app);
            }
            
        });
    }

    /**
     * Writes only the list-level fields; an existing row keeps its description, update time and
     * screenshot rows.
     */
    private synchronized void doSaveAppItemInfo(App app) {
        if (!updateDataToAppItem(app)) {
            insertDataToAppItemInfo(app);
        }
    }

    @Override
    public void saveAppOtherInfo(final App app) {
        mTxtThreadPool.execute(new Runnable() {
            
            @Override
            public void run() {
                doSaveAppOtherInfo(app);
            }
        });
    }
    
    /**
     * The detail fields are written by an update keyed on app_id, so when no row exists the full
     * insert path first creates the row from the same App.
     */
    private synchronized void doSaveAppOtherInfo(App app) {
        if (!updateDataToAppOther(app)) {
            insertDataToAppAllInfo(app);
        }
    }
    
    @Override
    public void saveCategory(final Category category) {
        mTxtThreadPool.execute(new Runnable() {
            
            @Override
            public void run() {
                doSaveCategory(category);
            }
        });
    }
    
    /**
     * Update by category_id, else insert; the update also deletes the cached icon file when the
     * icon URL has changed.
     */
    private synchronized void doSaveCategory(Category category) {
        if (!updateDataToCategory(category)) {
            insertDataToCategory(category);    
        }
    }
    
    @Override
    public void saveChildrenCount(final String id, final int count) {
        mTxtThreadPool.execute(new Runnable() {
            
            @Override
            public void run() {
                doSaveChildrenCount(id, count);
            }
        });
    }
    
    /**
     * Updates the row for this id, or inserts a new one with the given count when no row changed.
     */
    private synchronized void doSaveChildrenCount(String id, int count) {
        if (!updateChildrenCount(id, count)) {
            insertChildrenCount(id, count);
        }
    }
    

    @Override
    public void saveChildrenCached(final List<Node> children, final String id, final int pageNum, final int pageCount) {
        mTxtThreadPool.execute(new Runnable() {
            
            @Override
            public void run() {
                doSaveChildrenCached(children, id, pageNum, pageCount);
            }
        });
    }
    
    /**
     * Replaces one cached page: rows for this parent with the same page_num and page_count are
     * removed, then each child gets a mapping row and its own text row. Example: pageNum 2,
     * pageCount 10 and child index 3 give num_count 23.
     */
    private synchronized void doSaveChildrenCached(List<Node> children, String id, int pageNum, int pageCount) {
        // Only the id is bound as an argument; pageNum and pageCount are ints written straight
        // into the selection text.
        Cursor curMapping = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_CATEGORY_MAPPING, null, "father_node = ? AND page_num = " + pageNum + " AND page_count = " + pageCount, selectionArgs(id), null);
        try {
            if (curMapping != null && curMapping.moveToFirst()) {
                mContentResolver.delete(DBControl.IProvider.CONTENT_URI_APP_CATEGORY_MAPPING, "father_node = ? AND page_num = " + pageNum + " AND page_count = " + pageCount, selectionArgs(id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curMapping != null) {
                curMapping.close();
            }
        }
        // Children are written in list order, so num_count follows the order the caller passed; a
        // node that is neither App nor Category gets no row but still uses up its index i.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof App) {
                App appData = (App) children.get(i);
                insertDataToMapping(id, appData, pageNum, pageCount, pageNum*pageCount+i);
                // Calls a synchronized method while already holding the lock; Java monitors are
                // reentrant, so this does not block.
                doSaveAppItemInfo(appData);
            } 
            if (children.get(i) instanceof Category) {
                Category categoryData = (Category) children.get(i);
                insertDataToMapping(id, categoryData, pageNum, pageCount, pageNum*pageCount+i);
                doSaveCategory(categoryData);
            }
        }
    }
    
    @Override
    public void saveIcon(final Bitmap bm, final String url) {
        // The bitmap is stored under every row whose URL equals url.
        mIconThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                doSaveIconAndImage(bm, url);
            }
        });
    }
    
    @Override
    public void saveScreenshot(final Bitmap bm, final String url) {
        // Uses its own queue but the same write method as saveIcon, so a URL that also matches an
        // icon row is written there as well.
        mScreenshotThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                doSaveIconAndImage(bm, url);
            }
        });
    }
    
    /**
     * Writes the same bitmap once per table where the URL matches: app icon and category icon as
     * PNG, screenshot as JPEG. With a null bitmap, no matching row or a null file name, nothing is
     * written, since the file name comes only from the row.
     */
    private synchronized void doSaveIconAndImage(Bitmap bm, String url) {
        Cursor curAppIcon = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_url_icon = ?", selectionArgs(url), null);
        Cursor curCategoryIcon = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_url_icon = ?", selectionArgs(url), null);
        Cursor curImage = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, null, "app_image_url = ?", selectionArgs(url), null);
        try {
            if (bm != null) {
                // URLs are compared exactly; only the first matching row in each table is used.
                if (curAppIcon != null && curAppIcon.moveToFirst() && !curAppIcon.isNull(curAppIcon.getColumnIndex("app_icon_name")) &&bm != null) {
                    // The old file is removed first because saveIconAndImage opens the file in
                    // append mode; without this the new bytes would follow the old ones in the
                    // same file.
                    delete(curAppIcon.getString(curAppIcon.getColumnIndex("app_icon_name")));
                    saveIconAndImage(bm, curAppIcon.getString(curAppIcon.getColumnIndex("app_icon_name")), Bitmap.CompressFormat.PNG);
                }
                
                if (curCategoryIcon != null && curCategoryIcon.moveToFirst() &&!curCategoryIcon.isNull(curCategoryIcon.getColumnIndex("category_icon_name")) &&bm != null) {
                    delete(curCategoryIcon.getString(curCategoryIcon.getColumnIndex("category_icon_name")));
                    saveIconAndImage(bm, curCategoryIcon.getString(curCategoryIcon.getColumnIndex("category_icon_name")), Bitmap.CompressFormat.PNG);
                }
                
                if (curImage != null && curImage.moveToFirst() &&!curImage.isNull(curImage.getColumnIndex("app_image_name")) &&bm != null) {
                    delete(curImage.getString(curImage.getColumnIndex("app_image_name")));
                    saveIconAndImage(bm, curImage.getString(curImage.getColumnIndex("app_image_name")), Bitmap.CompressFormat.JPEG);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppIcon != null) {
                curAppIcon.close();
            }
            if (curCategoryIcon != null) {
                curCategoryIcon.close();
            }
            if (curImage != null) {
                curImage.close();
            }
        }
    }

    /**
     * Compresses the bitmap at quality 100 into memory, then copies it to the named file in
     * 4096-byte chunks, opening the file in append mode and closing it again for each chunk.
     */
    private void saveIconAndImage(Bitmap bm, String name, Bitmap.CompressFormat compressFormat) {
        int readed = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(compressFormat, 100, baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());
        BufferedOutputStream bos = null;
        byte buf[] = new byte[4096];
        try {
            // Stops as soon as the external storage is not mounted; the partial file is then deleted
            while ((readed = is.read(buf)) >= 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                bos = new BufferedOutputStream(new FileOutputStream(name,true));
                bos.write(buf, 0, readed);
                bos.close();
            }
        } catch (IOException e) {
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            // readed is -1 only when the whole stream was copied; a stop for unmounted storage or
            // an IOException leaves another value, so the file is removed in both cases.
            if (readed != -1) {
                delete(name);
            }
        }
    }

    /**
     * Inserts the list-level row, then fills in the detail fields and screenshot rows through an
     * update on the row just inserted.
     */
    private void insertDataToAppAllInfo(App app) {
        insertDataToAppItemInfo(app);
        updateDataToAppOther(app);
    }
    
    /**
     * Every field is put as is, with none of the empty or negative checks of the update path;
     * app_icon_name is ICON_SAVE_PATH with the id appended directly, so id 42 gives ICON_SAVE_PATH
     * followed by 42.
     */
    private void insertDataToAppItemInfo(App app) {
        ContentValues initialValues = new ContentValues();
        
        initialValues.put("app_id", app.getId());
        initialValues.put("app_name", app.getName());
        initialValues.put("app_pkg_name", app.getPkgName());
        initialValues.put("app_url_icon", app.getIconUrl());
        initialValues.put("app_provider", app.getProvider());
        initialValues.put("app_rating", app.getRating());
        initialValues.put("app_rating_count", app.getRatingCount());
        initialValues.put("app_price", app.getPrice());
        initialValues.put("app_size", app.getSize());
        initialValues.put("app_version_code", app.getRemoteVersionCode());
        initialValues.put("app_version_name", app.getRemoteVersionName());
        initialValues.put("app_update_flag", app.getUpdateFlag());
        initialValues.put("app_rank_change", app.getRankChange());
        initialValues.put("app_download_count", app.getDownloadCount());
        initialValues.put("insert_time", System.currentTimeMillis());
        initialValues.put("app_icon_name", DBControl.ICON_SAVE_PATH + app.getId());
        mContentResolver.insert(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, initialValues);
    }
    
    /**
     * Each app's screenshot files live in a directory named after its id; a file name is the id
     * followed by the screen index, so app 42, screen 3 gives .../42/423. screenNo must be a valid
     * index into the screenshot URL list.
     */
    private void insertDataToAppImage(App app, int screenNo) {
        File fileDir = new File(DBControl.IMAGE_SAVE_PATH+app.getId());
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("app_id", app.getId());
        initialValues.put("app_image_url", app.getScreenshotsUrls().get(screenNo));
        initialValues.put("app_image_name", (fileDir.getAbsolutePath() + "/" + app.getId() + screenNo));
        initialValues.put("insert_time", System.currentTimeMillis());
        mContentResolver.insert(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, initialValues);
    }
    
    /**
     * Unlike the update path, name, description and icon URL are put even when null or empty.
     */
    private void insertDataToCategory(Category category) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("category_id", category.getId());
        initialValues.put("category_name", category.getName());
        initialValues.put("category_desc", category.getDesc());
        initialValues.put("category_url_icon", category.getIconUrl());
        initialValues.put("insert_time", System.currentTimeMillis());
        initialValues.put("category_icon_name", DBControl.ICON_SAVE_PATH + category.getId());
        mContentResolver.insert(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, initialValues);
    }
    
    /**
     * For an App the app_id column is set, for a Category the category_id column; getChildren
     * reads these two columns to decide which table to load from. numCount is the child's position
     * across all pages.
     */
    private void insertDataToMapping(String fatherId, Node obj, int pageNum, int pageCount, int numCount) {
        ContentValues initValues = new ContentValues();
        initValues.put("father_node", fatherId);
        initValues.put("page_num", pageNum);
        initValues.put("page_count", pageCount);
        initValues.put("num_count", numCount);
        initValues.put("insert_time", System.currentTimeMillis());
        if (obj instanceof App) {
            initValues.put("app_id", obj.getId());
        }
        if (obj instanceof Category) {
            initValues.put("category_id", obj.getId());
        }
        mContentResolver.insert(DBControl.IProvider.CONTENT_URI_APP_CATEGORY_MAPPING, initValues);
    }
    
    private void insertChildrenCount(String id, int count) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("category_id", id);
        initialValues.put("children_count", count);
        mContentResolver.insert(DBControl.IProvider.CONTENT_URI_CHILDREN_COUNT, initialValues);
    }
    
    /**
     * Short-circuit: when no item row is updated, the detail update is skipped and false is
     * returned, so the caller inserts.
     */
    private boolean updateDataToAppAll(App app) {
        return updateDataToAppItem(app) && updateDataToAppOther(app);
    }
    
    /**
     * Returns true when at least one row with this app_id changed; false tells the caller to
     * insert. Empty strings and negative numbers are left out, so a partly filled App does not
     * blank fields already stored.
     */
    private boolean updateDataToAppItem(App app) {
        final Cursor curTmp = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(app.getId()), null);
        try {
            if (curTmp != null && curTmp.moveToFirst()) {
                // When the stored icon URL differs from the new one, the cached icon file is
                // deleted, so isIconCached reports false until a bitmap for the new URL is saved.
                if (!curTmp.getString(curTmp.getColumnIndex("app_url_icon")).equals(app.getIconUrl())) {
                    delete(curTmp.getString(curTmp.getColumnIndex("app_icon_name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curTmp != null) {
                curTmp.close();
            }
        }
        
        final ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(app.getName())) {
            cv.put("app_name", app.getName());
        }
        if (!TextUtils.isEmpty(app.getPkgName())){
            cv.put("app_pkg_name", app.getPkgName());
        }
        if (!TextUtils.isEmpty(app.getIconUrl())) {
            cv.put("app_url_icon", app.getIconUrl());
        }
        if (!TextUtils.isEmpty(app.getProvider())) {
            cv.put("app_provider", app.getProvider());
        }
        if (app.getRating() >= 0) {
            cv.put("app_rating", app.getRating());
        }
        if (app.getRatingCount() >= 0) {
            cv.put("app_rating_count", app.getRatingCount());
        }
        if (app.getPrice()>= 0) {
            cv.put("app_price", app.getPrice());
        }
        if (app.getSize() >= 0) {
            cv.put("app_size", app.getSize());
        }
        if (app.getRemoteVersionCode() >= 0) {
            cv.put("app_version_code", app.getRemoteVersionCode());
        }
        if (!TextUtils.isEmpty(app.getRemoteVersionName())) {
            cv.put("app_version_name", app.getRemoteVersionName());
        }
        if (app.getUpdateFlag() >= 0) {
            cv.put("app_update_flag", app.getUpdateFlag());
        }
        if (app.getDownloadCount() >= 0) {
            cv.put("app_download_count", app.getDownloadCount());
        }
        // Rank change is put even when negative, so it always takes the App's value.
        cv.put("app_rank_change", app.getRankChange());
        // insert_time is refreshed on every update; getInsertTime and getInsertTimeToImage read it
        // back.
        cv.put("insert_time", System.currentTimeMillis());
        
        return mContentResolver.update(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, cv, "app_id = ?", selectionArgs(app.getId()))>0;
    }
    
    /**
     * Writes update time, description and raiders URL when not empty, then rebuilds the screenshot
     * rows; the result is true only when the app row existed.
     */
    private boolean updateDataToAppOther(App app) {
        final ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(app.getUpdateTime())) {
            cv.put("app_update_time", app.getUpdateTime());
        }
        if (!TextUtils.isEmpty(app.getDesc())) {
            cv.put("app_info", app.getDesc());
        }
        if (!TextUtils.isEmpty(app.getRaidersURL())) {
            cv.put("app_raidersurl", app.getRaidersURL());
        }
        cv.put("insert_time", System.currentTimeMillis());
        // The update runs first and && stops on false, so screenshot rows are rebuilt only when
        // the app row exists.
        return ((mContentResolver.update(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, cv, "app_id = ?", selectionArgs(app.getId()))) > 0) && updateImageToApp(app);
    }
    
    /**
     * Besides the non-empty fields, rewrites category_icon_name from the id, so the path matches
     * the one insertDataToCategory sets.
     */
    private boolean updateDataToCategory(Category category) {
        Cursor curTmp = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_id = ?", selectionArgs(category.getId()), null);
        try {
            if (curTmp != null && curTmp.moveToFirst()) {
                if (!curTmp.getString(curTmp.getColumnIndex("category_url_icon")).equals(category.getIconUrl())) {
                    delete(curTmp.getString(curTmp.getColumnIndex("category_icon_name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curTmp != null) {
                curTmp.close();
            }
        }
        final ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(category.getName())) {
            cv.put("category_name", category.getName());
        }
        if (!TextUtils.isEmpty(category.getDesc())) {
            cv.put("category_desc", category.getDesc());
        }
        if (!TextUtils.isEmpty(category.getIconUrl())) {
            cv.put("category_url_icon", category.getIconUrl());
        }
        cv.put("insert_time", System.currentTimeMillis());
        cv.put("category_icon_name", DBControl.ICON_SAVE_PATH  + category.getId());
        return mContentResolver.update(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, cv, "category_id = ?", selectionArgs(category.getId()))>0;
    }
    
    /**
     * Removes every screenshot file and row for the app, then adds one row per URL in list order.
     * The files come later, through saveScreenshot, so it returns true.
     */
    private  boolean updateImageToApp(App app) {
        // Deleting the directory removes every screenshot file of this app, including screens
        // whose URL did not change, so each one has to be saved again.
        delete(DBControl.IMAGE_SAVE_PATH+app.getId());
        mContentResolver.delete(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, "app_id = ?", selectionArgs(app.getId()));
        for(int i=0; i<app.getScreenshotsUrls().size(); i++){
            insertDataToAppImage(app, i);
        }
        return true;
    }
    
    
    private boolean updateChildrenCount(String id, int count) {
        final ContentValues cv = new ContentValues();
        // A negative count is not put, so it never replaces a stored count.
        if (count >= 0) {
            cv.put("children_count", count);
        }
        return mContentResolver.update(DBControl.IProvider.CONTENT_URI_CHILDREN_COUNT, cv, "category_id = ?", selectionArgs(id)) > 0;
    }
    
    /**
     * Needs both the list-level and the detail fields present in the stored row.
     */
    @Override
    public boolean isAppAllTextCached(String id) {
        return isAppItemTextCached(id) && isAppOtherTextCached(id);
    }
    
    @Override
    public boolean isAppItemTextCached(String id){
        Cursor curAppItem = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(id), null);
        try {
            if (curAppItem != null && curAppItem.moveToFirst()) {
                // Checks columns 1 to 9 by position, not by name, so the result depends on the
                // table's column order; column 0 is not checked.
                for(int i=1; i<10; i++){
                    if(curAppItem.isNull(i)){
                        return false;
                    }
                }
                return true;    
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppItem != null) {
                curAppItem.close();
            }
        }
        return false;
    }
    
    @Override
    public boolean isAppOtherTextCached(String id) {
        Cursor curAppOther = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(id), null);
        try {
            if (curAppOther != null && curAppOther.moveToFirst()) {
                // The update path never writes these three columns when empty and the insert path
                // does not write them at all, so a detail field never supplied stays null and
                // fails this check.
                if(curAppOther.isNull(curAppOther.getColumnIndex("app_update_time")) || curAppOther.isNull(curAppOther.getColumnIndex("app_info")) || curAppOther.isNull(curAppOther.getColumnIndex("app_raidersurl"))){
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppOther != null) {
                curAppOther.close();
            }
        }
        return false;
    }

    @Override
    public boolean isCategoryTextCached(String id) {
        Cursor curCategory = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_id = ?", selectionArgs(id), null);
        try {
            if (curCategory != null && curCategory.moveToFirst()) {
                // Every column must be non-null, including the description, so a category saved
                // with no description never counts as cached. extend is never written for
                // categories, so it is not checked.
                for(int i=0; i<curCategory.getColumnCount(); i++){
                    if(curCategory.isNull(i) && !"extend".equals(curCategory.getColumnName(i))){
                        return false;
                    }
                }
                return true;    
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curCategory != null) {
                curCategory.close();
            }
        }
        return false;
    }
    
    /**
     * True only when a row maps the URL to a file name and that file exists on disk; the app table
     * is checked first, then the category table.
     */
    @Override
    public boolean isIconCached(String url) {
        Cursor curIconApp = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_url_icon = ?", selectionArgs(url), null);
        Cursor curIconCategory = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_url_icon = ?", selectionArgs(url), null);
        try {
            if (curIconApp != null && curIconApp.moveToFirst() && !curIconApp.isNull(curIconApp.getColumnIndex("app_url_icon")) && !curIconApp.isNull(curIconApp.getColumnIndex("app_icon_name"))) {
               if (new File(curIconApp.getString(curIconApp.getColumnIndex("app_icon_name"))).exists()){
                   return true;
               }
            }
            if (curIconCategory != null && curIconCategory.moveToFirst() && !curIconCategory.isNull(curIconCategory.getColumnIndex("category_url_icon")) && !curIconCategory.isNull(curIconCategory.getColumnIndex("category_icon_name"))) {
               if (new File(curIconCategory.getString(curIconCategory.getColumnIndex("category_icon_name"))).exists()){
                   return true;
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curIconApp != null) {
                curIconApp.close();
            }
            if (curIconCategory != null) {
                curIconCategory.close();
            }
        }
        return false;
    }

    @Override
    public boolean isScreenshotsCached(String url) {
        
        // Only the first row with this URL is checked; a row with a null URL or file name, or a
        // missing file, gives false.
        Cursor curScreen = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, null, "app_image_url = ?", selectionArgs(url), null);
        try {
            if (curScreen != null && curScreen.moveToFirst()) {
                if(curScreen.isNull(curScreen.getColumnIndex("app_image_url")) || curScreen.isNull(curScreen.getColumnIndex("app_image_name"))){
                    return false;
                } else {
                    if (new File(curScreen.getString(curScreen.getColumnIndex("app_image_name"))).exists()) {
                        return true;
                    }     
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curScreen != null) {
                curScreen.close();
            }
        }
        return false;
    }

    /**
     * Selects rows whose num_count falls in the page's range and requires exactly pageCount of
     * them. Example: pageNum 2, pageCount 10 covers num_count 20 to 29; 10 rows give true, 7 rows
     * give false, so a shorter final page is reported as not cached.
     */
    @Override
    public boolean isChildrenCached(String id, int pageNum, int pageCount) {
        Cursor curMapping = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_CATEGORY_MAPPING, null, "father_node = ? AND num_count >= " + (pageNum*pageCount) + " AND num_count <= " + ((pageNum+1)*pageCount-1), selectionArgs(id), null);
        try {
            if (curMapping != null && curMapping.getCount() == pageCount) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curMapping != null) {
                curMapping.close();
            }
        }
        return false;
    }

    /**
     * Requires every column of the stored row to be non-null.
     */
    @Override
    public boolean isChildrenCountCached(String id) {
        Cursor curChildrenCount = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CHILDREN_COUNT, null, "category_id = ?", selectionArgs(id), null);
        try {
            if (curChildrenCount != null && curChildrenCount.moveToFirst()) {
                for(int i=0; i<curChildrenCount.getColumnCount(); i++){
                    if(curChildrenCount.isNull(i)){
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curChildrenCount != null) {
                curChildrenCount.close();
            }
        }
        return false;
    }
    
    
    @Override
    public boolean hasAppAllData(App app) {
        return hasAppItemText(app) && hasAppOtherText(app);
    }
    
    /**
     * Size and remote version code must be above zero; rating, rating count, price, update flag
     * and download count may be zero but not negative. Only null strings fail here; empty strings
     * pass.
     */
    @Override
    public boolean hasAppItemText(App app) {
        return !(app.getName() == null || app.getPkgName() == null 
                || app.getIconUrl() == null || app.getProvider() == null 
                || app.getRating()<0 || app.getRatingCount()<0 
                || app.getPrice()<0 || app.getSize()<=0 
                || app.getRemoteVersionCode()<=0 || app.getRemoteVersionName() == null 
                || app.getUpdateFlag()<0 || app.getDownloadCount()<0);
    }

    /**
     * The screenshot list must exist but may be empty.
     */
    @Override
    public boolean hasAppOtherText(App app) {
        return !(app.getId() == null || app.getUpdateTime() == null 
                || app.getScreenshotsUrls() == null);
    }
    
    /**
     * The description is not required here, though isCategoryTextCached requires it in the stored
     * row.
     */
    @Override
    public boolean hasCategoryData(Category categoryData) {
        return !(categoryData.getName() == null || categoryData.getIconUrl() == null);
    }
    
    
    /**
     * Fills the list-level fields except update flag, rank change and download count, plus update
     * time and description; the raiders URL is not read. Returns null when no row has this id or a
     * read fails before the App is built.
     */
    @Override
    public App getAppAllText(String Id) {
        List<String> imageUrl = new ArrayList<String>();
        App app = null;
        Cursor curInfo = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(Id), null);
        Cursor curImage = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, null, "app_id = ?", selectionArgs(Id), null);
        try {
            if (curInfo != null && curInfo.moveToFirst()) {
                app = new App(Id);
                app.setName(curInfo.getString(curInfo.getColumnIndex("app_name")));
                app.setPkgName(curInfo.getString(curInfo.getColumnIndex("app_pkg_name")));
                app.setIconUrl(curInfo.getString(curInfo.getColumnIndex("app_url_icon")));
                app.setProvider(curInfo.getString(curInfo.getColumnIndex("app_provider")));
                app.setRating(curInfo.getFloat(curInfo.getColumnIndex("app_rating")));
                app.setRatingCount(curInfo.getInt(curInfo.getColumnIndex("app_rating_count")));
                app.setPrice(curInfo.getInt(curInfo.getColumnIndex("app_price")));
                app.setSize(curInfo.getInt(curInfo.getColumnIndex("app_size")));
                app.setRemoteVersionCode(curInfo.getInt(curInfo.getColumnIndex("app_version_code")));
                app.setRemoteVersionName(curInfo.getString(curInfo.getColumnIndex("app_version_name")));
                app.setUpdateTime(curInfo.getString(curInfo.getColumnIndex("app_update_time")));
                app.setDesc(curInfo.getString(curInfo.getColumnIndex("app_info")));
                // The screenshot list is set even when empty; no sort order is passed, so the
                // order is the one the provider returns.
                if (curImage != null) {
                    if(curImage.moveToFirst()) {
                        do {
                            imageUrl.add(curImage.getString(curImage.getColumnIndex("app_image_url")));
                        }while (curImage.moveToNext());
                    }
                    
                    app.setScreenshotsUrls(imageUrl);
                }
            } 
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curImage != null) {
                curImage.close();
            }
            if (curInfo != null) {
                curInfo.close();
            }
        }
        return app;
    }
    
    /**
     * Null when no row has this id; update time, description and screenshots are left unset.
     */
    @Override
    public App getAppItemText(String Id) {
        App app = null;
        Cursor curItemInfo = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(Id), null);
        try {
            if (curItemInfo != null && curItemInfo.moveToFirst()) {
                app = new App(Id);
                app.setName(curItemInfo.getString(curItemInfo.getColumnIndex("app_name")));
                app.setPkgName(curItemInfo.getString(curItemInfo.getColumnIndex("app_pkg_name")));
                app.setIconUrl(curItemInfo.getString(curItemInfo.getColumnIndex("app_url_icon")));
                app.setProvider(curItemInfo.getString(curItemInfo.getColumnIndex("app_provider")));
                app.setRating(curItemInfo.getFloat(curItemInfo.getColumnIndex("app_rating")));
                app.setRatingCount(curItemInfo.getInt(curItemInfo.getColumnIndex("app_rating_count")));
                app.setPrice(curItemInfo.getInt(curItemInfo.getColumnIndex("app_price")));
                app.setSize(curItemInfo.getInt(curItemInfo.getColumnIndex("app_size")));
                app.setRemoteVersionCode(curItemInfo.getInt(curItemInfo.getColumnIndex("app_version_code")));
                app.setRemoteVersionName(curItemInfo.getString(curItemInfo.getColumnIndex("app_version_name")));
                app.setUpdateFlag(curItemInfo.getInt(curItemInfo.getColumnIndex("app_update_flag")));
                app.setRankChange(curItemInfo.getInt(curItemInfo.getColumnIndex("app_rank_change")));
                app.setDownloadCount(curItemInfo.getInt(curItemInfo.getColumnIndex("app_download_count")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curItemInfo != null) {
                curItemInfo.close();
            }
        }
        return app;
    }
    
    /**
     * Builds an App holding only the detail fields and the screenshot URLs; null when no app row
     * exists.
     */
    @Override
    public App getAppOtherText(String Id) {
        List<String> imageUrl = new ArrayList<String>();
        App app = null;
        Cursor curOtherInfo = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_id = ?", selectionArgs(Id), null);
        Cursor curImage = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, null, "app_id = ?", selectionArgs(Id), null);
        try {
            if (curOtherInfo != null && curOtherInfo.moveToFirst()) {
                app = new App(Id);
                app.setUpdateTime(curOtherInfo.getString(curOtherInfo.getColumnIndex("app_update_time")));
                app.setDesc(curOtherInfo.getString(curOtherInfo.getColumnIndex("app_info")));
                app.setRaidersURL(curOtherInfo.getString(curOtherInfo.getColumnIndex("app_raidersurl")));
                if (curImage != null) {
                    if(curImage.moveToFirst()) {
                        do {
                            imageUrl.add(curImage.getString(curImage.getColumnIndex("app_image_url")));
                        }while (curImage.moveToNext());
                    }
                    
                    app.setScreenshotsUrls(imageUrl);
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curImage != null) {
                curImage.close();
            }
            if (curOtherInfo != null) {
                curOtherInfo.close();
            }
        }
        return app;
    }
    

    /**
     * Returns null when no row has this id.
     */
    @Override
    public Category getCategoryText(String Id) {
        Category category = null;
        Cursor curCategory = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_id = ?", selectionArgs(Id), null);
        try {
            if (curCategory != null && curCategory.moveToFirst()) {
                category = new Category(Id);
                category.setName(curCategory.getString(curCategory.getColumnIndex("category_name")));
                category.setDesc(curCategory.getString(curCategory.getColumnIndex("category_desc")));
                category.setIconUrl(curCategory.getString(curCategory.getColumnIndex("category_url_icon")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curCategory != null) {
                curCategory.close();
            }
        }
        return category;
    }
    
    /**
     * Returns null when the file is missing or the decoder cannot read it.
     */
    private Bitmap getBitmapInCached(String fileName) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new FileInputStream(fileName));
        } catch (FileNotFoundException e) {
        }
        return bitmap;
    }
    
    /**
     * Dispatches on what the path names: a file is deleted, a directory is emptied recursively and
     * then removed; false when nothing exists there.
     */
    private boolean delete(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(fileName);
        } else {
            return deleteDir(fileName);
        }
    }
    
    private boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }
    
    private boolean deleteDir(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // Stops at the first child that fails to delete, and then leaves the directory itself in
        // place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else {
                flag = deleteDir(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The app table wins: when any app row has this URL its file is used, even if it fails to
     * decode, and the category table is not tried.
     */
    @Override
    public Bitmap getIcon(String url) {
        Bitmap bitmap = null;
        Cursor curAppIcon = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "app_url_icon = ?", selectionArgs(url), null);
        Cursor curCategoryIcon = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CATEGORY_ALL_INFO, null, "category_url_icon = ?", selectionArgs(url), null);
        try {
            if (curAppIcon != null && curAppIcon.moveToFirst()) {
                String filePath = curAppIcon.getString(curAppIcon.getColumnIndex("app_icon_name"));
                bitmap = getBitmapInCached(filePath);
            } else if (curCategoryIcon != null && curCategoryIcon.moveToFirst()) {
                String filePath = curCategoryIcon.getString(curCategoryIcon.getColumnIndex("category_icon_name"));
                bitmap = getBitmapInCached(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppIcon != null) {
                curAppIcon.close();
            }
            if (curCategoryIcon != null) {
                curCategoryIcon.close();
            }
        }
        return bitmap;
    }

    /**
     * Decodes the file of the first screenshot row with this URL; null when none matches.
     */
    @Override
    public Bitmap getScreenshots(String url) {
        Bitmap bitmap = null;
        Cursor curAppImage = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_IMAGE_INFO, null, "app_image_url = ?", selectionArgs(url), null);
        try {
            if (curAppImage != null && curAppImage.moveToFirst()) {
                String filePath = curAppImage.getString(curAppImage.getColumnIndex("app_image_name"));
                bitmap = getBitmapInCached(filePath);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppImage != null) {
                curAppImage.close();
            }
        }
        return bitmap;
    }
    
    /**
     * Reads the mapping rows in the page's num_count range, for example pageNum 1 and pageCount 20
     * give 20 to 39, and loads each App or Category. A child whose own row is gone is skipped, so
     * the list can be shorter than the page; no sort order is passed.
     */
    @Override
    public List<Node> getChildren(String id, int pageNum, int pageCount){
        List<Node> children = new ArrayList<Node>();
        Cursor curMapping = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_CATEGORY_MAPPING, null, "father_node = ? AND num_count>=" + (pageNum*pageCount) + " AND num_count<=" + ((pageNum+1)*pageCount-1), selectionArgs(id), null);
        try {
            if (curMapping != null && curMapping.moveToFirst()) {
                do {
                    if (!curMapping.isNull(curMapping.getColumnIndex("app_id"))) {
                        App appData = getAppItemText(curMapping.getString(curMapping.getColumnIndex("app_id")));
                        if (appData!= null) {
                            children.add(appData);
                        }
                    } 
                    if (!curMapping.isNull(curMapping.getColumnIndex("category_id"))){
                        Category categoryData = getCategoryText(curMapping.getString(curMapping.getColumnIndex("category_id")));
                        if (categoryData!= null) {
                            children.add(categoryData);
                        }
                    }
                }while (curMapping.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curMapping != null) {
                curMapping.close();
            }
        }
        return children;
    }

    /**
     * Returns -1 when no count is stored, which keeps it apart from a stored count of 0.
     */
    @Override
    public int getChildrenCount(String id) {
        Cursor curChildrenCount = mContentResolver.query(DBControl.IProvider.CONTENT_URI_CHILDREN_COUNT, null, "category_id = ?", selectionArgs(id), null);
        try {
            if (curChildrenCount != null && curChildrenCount.moveToFirst()) {
                return curChildrenCount.getInt(curChildrenCount.getColumnIndex("children_count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curChildrenCount != null) {
                curChildrenCount.close();
            }
        }
        return -1;
    }
    
    /**
     * Same asynchronous path as saveAppAllInfo.
     */
    @Override
    public void updateAppSource(App app) {
        saveAppAllInfo(app);
    }
    
    /**
     * Writes only the extend column; returns false when no app row has this id.
     */
    @Override
    public boolean markAppUpgradeFlag(String id, boolean upgradable) {
        final ContentValues cv = new ContentValues();
        int upgradeFlag = upgradable ? CAN_UPGRADE : CAN_NOT_UPGRADE;
        cv.put("extend", upgradeFlag);
        return mContentResolver.update(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, cv, "app_id = ?", selectionArgs(id))>0;
    }

    @Override
    public List<App> getUpgradableApps() {
        List<App> appUpgradeList = new ArrayList<App>();
        App app = null;
        PackageManager pm = mContext.getPackageManager();
        // Only rows flagged CAN_UPGRADE are read; rows never flagged hold a null extend and do not
        // match.
        Cursor curAppUpgrade = mContentResolver.query(DBControl.IProvider.CONTENT_URI_APP_ALL_INFO, null, "extend = '" + CAN_UPGRADE + "'", null, null);
        try {
            if (curAppUpgrade != null) {
                while (curAppUpgrade.moveToNext()) {
                    app = getAppItemText(curAppUpgrade.getString(curAppUpgrade.getColumnIndex("app_id")));
                    // A package that is not installed is skipped, and the scan goes on. Any other
                    // exception ends the scan, and the apps found so far are returned.
                    PackageInfo pi;
                    try {
                        pi = pm.getPackageInfo(app.getPkgName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    // An app stays listed only while its remote version code is above the
                    // installed one; otherwise its flag is cleared so later scans skip it.
                    // Example: remote 12 and installed 12 clear the flag.
                    if (app.getRemoteVersionCode() > pi.versionCode){
                        appUpgradeList.add(app);
                    } else {
                        markAppUpgradeFlag(app.getId(), false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curAppUpgrade != null) {
                curAppUpgrade.close();
            }
        }
        return appUpgradeList;
    }
    
    @Override
    public void resetDB() {
    }
    
    @Override
    public void close() throws IOException {
    }


 }
