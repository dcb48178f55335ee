/*
 * Caches app-store data in a local SQLite database and on external storage, and is the local
 * implementation of IDataFacade behind one shared instance. App and category text go into
 * app_all_info and category_all_info, and paged child lists go into app_category_mapping with a
 * running position per parent. Screenshot URLs go into image_info and child totals into
 * children_count, while icon and screenshot bitmaps are written as files whose paths those rows
 * hold. Writes are queued on single-thread executors and run in synchronized do-methods, so they
 * finish after the call returns; reads run at once on the caller's thread. The "is...Cached" and
 * "has..." checks let callers see whether a cached copy is complete before reading it back with
 * the get methods.
 */
package com.talvora.sdk.appstore.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
 * Holds one database helper and three queues. The save methods only enqueue work, and every queued
 * job calls a synchronized method, so jobs from the text, icon and screenshot queues run one at a
 * time against this instance.
 */
public final class DBFacadeToInfo implements Closeable, IDataFacade {

	/**
	 * The single instance, created lazily by getInstance and then returned to every caller.
	 */
	private static DBFacadeToInfo mDBFacadeToInfo;

	private DBControl.DataBaseHelper mDataBaseHelper;
	private Context mContext;
	
	/**
	 * Runs text writes for apps, categories, child lists and child counts one at a time in
	 * submission order, so a later save of the same node is applied after an earlier one.
	 */
	private ExecutorService mTxtThreadPool = Executors.newSingleThreadExecutor();
	/**
	 * Separate queue for icon files; its jobs still wait for the instance lock held by whichever
	 * queued job is running.
	 */
	private ExecutorService mIconThreadPool = Executors.newSingleThreadExecutor();
	private ExecutorService mScreenshotThreadPool = Executors.newSingleThreadExecutor();
	
	/**
	 * Values written to the extend column of app_all_info by markAppUpgradeFlag; getUpgradableApps
	 * selects the rows holding CAN_UPGRADE.
	 */
	private static final int CAN_NOT_UPGRADE = 0;
	private static final int CAN_UPGRADE = 1;
	
	private DBFacadeToInfo(Context context) {
		// Through getInstance this is the application context, so the shared instance does not
		// hold on to an Activity. The folders are created here so the first icon or screenshot
		// write has somewhere to go.
		this.mContext = context;
		Log.e("TAG", "new DBFacadeToInfo");
		mDataBaseHelper = new DBControl.DataBaseHelper(mContext);
		makeDir();
	}
	
	public static DBFacadeToInfo getInstance(Context context) {
		// Double-checked locking: the outer test skips the lock once the instance exists, and the
		// inner test stops two threads that both saw null from each building an instance.
		if (null == mDBFacadeToInfo) {
			synchronized (DBFacadeToInfo.class) {
				if (null == mDBFacadeToInfo) {
					// Only the first caller's context is used; later calls get the same instance
					// whatever context they pass.
					mDBFacadeToInfo = new DBFacadeToInfo(context.getApplicationContext());
				}
			}
		}
		return mDBFacadeToInfo;
	}
	
	public DBControl.DataBaseHelper getDataBaseHelper() {
		return mDataBaseHelper;
	}
	
	/**
	 * @Description create the directories where icons and screenshots are saved, if they are missing.
	 */
	private void makeDir() {
		// mkdirs also creates any missing parent folders; its result is not checked.
		File fileIconDir = new File(DBControl.ICON_SAVE_PATH);
		File fileImageDir = new File(DBControl.IMAGE_SAVE_PATH);
		
		if (!fileIconDir.exists()) {
			fileIconDir.mkdirs();
		}
		if (!fileImageDir.exists()) {
			fileImageDir.mkdirs();
		}
	}

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#close()
	 */
	@Override
	public void close() throws IOException {
		// Closes the shared writable connection; SQLiteOpenHelper opens it again on the next
		// getReadableDatabase or getWritableDatabase call, so later calls on this instance still
		// reach the database.
		mDataBaseHelper.getWritableDatabase().close();
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getDbDataCount()
	 */
	@Override
	public int getDbDataCount() {
		// Counts the rows of image_info, one per stored screenshot URL, by loading them and
		// reading the cursor size; an empty table leaves count at 0 because moveToFirst fails.
		int count = 0;
		Cursor curCount = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT * FROM image_info", null);
		try {
			if (curCount != null) {
				if (curCount.moveToFirst()) {
					count = curCount.getCount();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (curCount != null) {
				curCount.close();
			}
		}
		return count;
	}
	
	/**
	 * @param address url of the icon or image.
	 * @Description get insert time from cache.
	 */
	@Override
	public long getInsertTimeToImage(String address) {
		long time = 0;
		// The same URL is looked up as an app icon, a category icon and a screenshot. The first
		// table with a match supplies insert_time, in that order, and 0 means no table matched.
		Cursor curAppIconTime = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_url_icon = ?", new String[] { String.valueOf(address) });
		Cursor curCategoryIconTime = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_url_icon = ?", new String[] { String.valueOf(address) });
		Cursor curAppImageTime = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT * FROM image_info WHERE app_image_url = ?", new String[] { String.valueOf(address) });
		try {
			if (curAppIconTime != null && curAppIconTime.moveToFirst()) {
				time = curAppIconTime.getLong(curAppIconTime.getColumnIndex("insert_time"));
			} else if (curCategoryIconTime != null && curCategoryIconTime.moveToFirst()) {
				time = curCategoryIconTime.getLong(curCategoryIconTime.getColumnIndex("insert_time"));
			} else if (curAppImageTime != null && curAppImageTime.moveToFirst()) {
				time = curAppImageTime.getLong(curAppImageTime.getColumnIndex("insert_time"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (curAppIconTime != null) {
				curAppIconTime.close();
			}
			if (curAppImageTime != null) {
				curAppImageTime.close();
			}
			if (curCategoryIconTime != null) {
				curCategoryIconTime.close();
			}
		}
		return time;
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getInsertTime(java.lang.String)
	 */
	@Override
	public long getInsertTime(String Id) {
		long time = 0;
		// Id may name an app, a category or the parent of a child list. The app row wins, then the
		// category row, then the newest mapping row of that parent, since the descending sort puts
		// the latest insert_time first; 0 means none matched.
		Cursor curAppTime = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(Id) });
		Cursor curCategoryTime = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_id = ?", new String[] { String.valueOf(Id) });
		Cursor curMapping = mDataBaseHelper.getReadableDatabase().rawQuery("SELECT insert_time FROM app_category_mapping WHERE father_node = ? ORDER BY insert_time DESC ", new String[] { String.valueOf(Id) });
		try {
			if (curAppTime != null && curAppTime.moveToFirst()) {
				time = curAppTime.getLong(curAppTime.getColumnIndex("insert_time"));
			} else if (curCategoryTime != null && curCategoryTime.moveToFirst()) {
				time = curCategoryTime.getLong(curCategoryTime.getColumnIndex("insert_time"));
			} else if (curMapping != null && curMapping.moveToFirst()) {
				time = curMapping.getLong(curMapping.getColumnIndex("insert_time"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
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

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#resetDB()
	 */
	@Override
	public void resetDB() {
		// Each DROP needs its table to exist because there is no IF EXISTS; the tables recreated
		// below start empty.
		mDataBaseHelper.getWritableDatabase().execSQL("DROP TABLE app_all_info");
		mDataBaseHelper.getWritableDatabase().execSQL("DROP TABLE image_info");
		mDataBaseHelper.getWritableDatabase().execSQL("DROP TABLE category_all_info");
		mDataBaseHelper.getWritableDatabase().execSQL("DROP TABLE app_category_mapping");
		mDataBaseHelper.getWritableDatabase().execSQL("DROP TABLE app_share");
		mDataBaseHelper.getWritableDatabase().execSQL("DROP TABLE children_count");
		
		// Cached files are removed as well, so no bitmap file outlives the rows that name it.
		delete(DBControl.ICON_SAVE_PATH);
		delete(DBControl.IMAGE_SAVE_PATH);
		
		// Column order matters here: isAppItemTextCached checks app_all_info by column position,
		// not by name.
		mDataBaseHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS app_all_info(_id integer primary key autoincrement, app_id text, app_name text, app_pkg_name text, app_url_icon text, app_provider text, app_rating float, app_rating_count integer, app_price integer, app_size long, app_version_code integer, app_version_name text, app_update_time long,app_info text, app_raidersurl text, app_icon_name text, insert_time long, extend text, app_download_count integer, app_rank_change integer, app_update_flag integer)");
		mDataBaseHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS image_info(_id integer primary key autoincrement, app_id text, app_image_url text, app_image_name text, insert_time long, extend text)");
		mDataBaseHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS category_all_info(_id integer primary key autoincrement, category_id text, category_name text, category_desc text, category_url_icon text, category_icon_name text, insert_time long, extend text)");
		mDataBaseHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS app_category_mapping(_id integer primary key autoincrement, father_node text, app_id text, category_id text, page_num integer, page_count integer, num_count ingeter, insert_time long, extend text)");
		mDataBaseHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS app_share(_id integer primary key autoincrement, app_pkg_name text, app_download_address text, extend text)");
		mDataBaseHelper.getWritableDatabase().execSQL(DBControl.ISqlStatement.SQL_CREATE_CHILDREN_COUNT_TABLE);
		
		// Both folders were removed above, so they are created again before any new file is saved.
		makeDir();
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveAppAllInfo(com.talvora.sdk.appstore.node.App)
	 */
	@Override
	public void saveAppAllInfo(final App app) {
		// Returns at once; the row is written later on the text queue.
		mTxtThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveAppAllInfo(app);
			}
		});
	}
	
	private synchronized void doSaveAppAllInfo(App app) {
		// updateDataToAppAll is false when no app_all_info row has this id, because once the row
		// exists both of its updates change it. In that case insertDataToAppAllInfo writes the
		// item columns, then the detail columns and screenshot rows.
		if (!updateDataToAppAll(app)) {
			insertDataToAppAllInfo(app);
		}
	}
	

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveAppItemInfo(com.talvora.sdk.appstore.node.App)
	 */
	@Override
	public void saveAppItemInfo(final App app) {
		mTxtThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveAppItemInfo(app);
			}
		});
	}
	
	private synchronized void doSaveAppItemInfo(App app) {
		// A missing row means an insert. An existing row gets only the fields that hold known
		// values, so a partial App does not blank the stored columns.
		if (!updateDataToAppItem(app)) {
			insertDataToAppItemInfo(app);
		}
	}

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveAppOtherInfo(com.talvora.sdk.appstore.node.App)
	 */
	@Override
	public void saveAppOtherInfo(final App app) {
		mTxtThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveAppOtherInfo(app);
			}
		});
	}
	
	private synchronized void doSaveAppOtherInfo(App app) {
		// False here means no row exists, since the detail update changed nothing. The full insert
		// then creates the row and fills the details and screenshots.
		if (!updateDataToAppOther(app)) {
			insertDataToAppAllInfo(app);
		}
	}

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveCategory(com.talvora.sdk.appstore.node.Category)
	 */
	@Override
	public void saveCategory(final Category category) {
		mTxtThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveCategory(category);
			}
		});
	}

	private synchronized void doSaveCategory(Category category) {
		// Same update-or-insert rule as apps: an existing category row is updated, otherwise a new
		// row is inserted.
		if (!updateDataToCategory(category)) {
			insertDataToCategory(category);
		}
	}

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveChildrenCached(java.util.List, java.lang.String, int, int)
	 */
	@Override
	public void saveChildrenCached(final List<Node> childrenList, final String parentNodeId, final int currentPageNum, final int count) {
		mTxtThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveChildrenCached(childrenList, parentNodeId, currentPageNum, count);
			}
		});
	}

	private synchronized void doSaveChildrenCached(List<Node> childrenList, String parentNodeId, int currentPageNum, int count) {
		// The page number and page size are ints pasted into the SQL, while the parent id is
		// bound. Rows for the same parent, page and page size are removed first, so saving a page
		// twice does not duplicate its entries.
		Cursor curMapping = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_category_mapping WHERE father_node = ? AND page_num = " + currentPageNum + " AND page_count = " +count, new String[] { String.valueOf(parentNodeId) });
		try {
			if (curMapping != null && curMapping.moveToFirst()) {
				mDataBaseHelper.getWritableDatabase().delete("app_category_mapping", "father_node = ? AND page_num = " + currentPageNum + " AND page_count = " +count, new String[] { String.valueOf(parentNodeId) });
				curMapping.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (curMapping != null) {
				curMapping.close();
			}
		}
		// num_count is the child's position across all pages: page 2 with page size 10 gives 20
		// for i=0 and 23 for i=3, the same range that isChildrenCached and getChildren read back.
		// Entries that are neither App nor Category are skipped but still use up their position.
		for (int i = 0; i < childrenList.size(); i++) {
			if (childrenList.get(i) instanceof App) {
				App appData = (App)childrenList.get(i);
				insertDataToMapping(parentNodeId, appData, currentPageNum, count, currentPageNum * count + i);
				// Called directly rather than through saveAppItemInfo, so the item row is stored
				// within this same job. The instance lock is reentrant, so this synchronized call
				// does not block.
				doSaveAppItemInfo(appData);
			}
			if (childrenList.get(i) instanceof Category) {
				Category categoryData = (Category)childrenList.get(i);
				insertDataToMapping(parentNodeId, categoryData, currentPageNum, count,  currentPageNum * count + i);
				doSaveCategory(categoryData);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveIcon(android.graphics.Bitmap, java.lang.String)
	 */
	@Override
	public void saveIcon(final Bitmap bm, final String address) {
		// The file is written only if, when the job runs, some row already names this URL; icon
		// and text jobs sit on different queues.
		mIconThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveIconAndImage(bm, address);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveScreenshot(android.graphics.Bitmap, java.lang.String)
	 */
	@Override
	public void saveScreenshot(final Bitmap bm, final String address) {
		mScreenshotThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveIconAndImage(bm, address);
			}
		});
	}

	private synchronized void doSaveIconAndImage(Bitmap bm, String address) {
		// Looks the URL up in all three tables. Each match with a stored file name gets the
		// bitmap, so a URL used both as an app icon and as a category icon is written to both
		// files.
		Cursor curAppIcon = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_url_icon = ?", new String[] { String.valueOf(address) });
		Cursor curCategoryIcon = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_url_icon = ?", new String[] { String.valueOf(address) });
		Cursor curImage = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM image_info WHERE app_image_url = ?", new String[] { String.valueOf(address) });
		try {
			if (curAppIcon != null && curAppIcon.moveToFirst() && !curAppIcon.isNull(curAppIcon.getColumnIndex("app_icon_name")) && bm != null) {
				// The old file is deleted first because saveIconAndImage appends; without this
				// step the new bytes would follow the old ones in the same file.
				delete(curAppIcon.getString(curAppIcon.getColumnIndex("app_icon_name")));
				saveIconAndImage(bm, curAppIcon.getString(curAppIcon.getColumnIndex("app_icon_name")), Bitmap.CompressFormat.PNG);
			}
			if (curCategoryIcon != null && curCategoryIcon.moveToFirst() && !curCategoryIcon.isNull(curCategoryIcon.getColumnIndex("category_icon_name")) && bm != null) {
				delete(curCategoryIcon.getString(curCategoryIcon.getColumnIndex("category_icon_name")));
				saveIconAndImage(bm, curCategoryIcon.getString(curCategoryIcon.getColumnIndex("category_icon_name")), Bitmap.CompressFormat.PNG);
			}
			if (curImage != null && curImage.moveToFirst() && !curImage.isNull(curImage.getColumnIndex("app_image_name")) && bm != null) {
				delete(curImage.getString(curImage.getColumnIndex("app_image_name")));
				// Screenshots are stored as JPEG, while icons above are stored as PNG.
				saveIconAndImage(bm, curImage.getString(curImage.getColumnIndex("app_image_name")), Bitmap.CompressFormat.JPEG);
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
	 * 
	 * @param bmp:Bitmap, bitmap will put into file.
	 * @param saveIconName:name of save local file.
	 * @param type:file type of icon or image.
	 * @Description compress the bitmap into a stream and write it to the local file;
	 * the file is deleted if writing stops before the stream is fully read.
	 */
	private void saveIconAndImage(final Bitmap bmp, final String saveIconName, final Bitmap.CompressFormat type) {
		// Quality 100: PNG is lossless and ignores it, and for JPEG it asks for the highest
		// quality.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(type, 100, baos);
		InputStream is = new ByteArrayInputStream(baos.toByteArray());
		BufferedOutputStream bos = null;
		byte[] buff = new byte[4096];
		int nbyte = 0;
		try {
			// Copies the bytes in 4096-byte chunks and reopens the file in append mode for each
			// chunk; for example, a 10000-byte image is written as 4096, 4096 and 1808 bytes, and
			// then read returns -1. The loop also stops if external storage is no longer mounted,
			// and nbyte then keeps the size of the chunk that was read but not written.
			while ((nbyte = is.read(buff)) >= 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				bos = new BufferedOutputStream(new FileOutputStream(saveIconName, true));
				bos.write(buff, 0, nbyte);
				bos.close();
			}
		} catch (IOException e) {
			if (bos != null ) {
				try {
					bos.close();
				} catch (IOException e1) {
					bos = null;
				}
			}
			// nbyte is -1 only after the whole stream was read, so any other value means writing
			// stopped early, and the partial file is deleted.
			if (nbyte != -1) {
				delete(saveIconName);
			}
		} finally {
			if (bos != null ) {
				try {
					bos.close();
				} catch (IOException e) {
					bos = null;
				}
			}
			// The same check runs on every path, including a normal finish, where nbyte is -1 and
			// the file is kept.
			if (nbyte != -1) {
				delete(saveIconName);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#saveChildrenCount(java.lang.String, int)
	 */
	@Override
	public void saveChildrenCount(final String categoryNodeId, final int count) {
		// Queued on the text queue with the other text writes, so it runs in submission order with
		// them.
		mTxtThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				doSaveChildrenCount(categoryNodeId, count);
			}
		});
	}
	
	private synchronized void doSaveChildrenCount(String categoryNodeId, int count) {
		// An existing count row is updated; otherwise a new one is inserted.
		if (!updateChildrenCount(categoryNodeId, count)) {
			insertChildrenCount(categoryNodeId, count);
		}
	}
	
	private void insertDataToAppAllInfo(App app) {
		// Inserts the item columns first; the row then exists, so the update path can fill the
		// detail columns and rebuild the screenshot rows.
		insertDataToAppItemInfo(app);
		updateDataToAppOther(app);
	}
	
	private void insertDataToAppItemInfo(App app) {
		ContentValues initialValues = new ContentValues();
		// Writes every item column as it stands, including null or negative values, unlike the
		// update path, which skips them.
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
		// insert_time records when the row was written; getInsertTime and getInsertTimeToImage
		// return it.
		initialValues.put("insert_time", System.currentTimeMillis());
		// The icon path is ICON_SAVE_PATH with the app id appended. doSaveIconAndImage writes to
		// it, and isIconCached and getIcon read from it.
		initialValues.put("app_icon_name", DBControl.ICON_SAVE_PATH + app.getId());
		mDataBaseHelper.getWritableDatabase().insert("app_all_info", "_id", initialValues);
	}
	
	private void insertDataToAppImage(App appSource, int index) {
		// Each app gets its own screenshot folder named by its id, so updateImageToApp can drop
		// all its screenshots by deleting that one folder.
		File fileDir = new File(DBControl.IMAGE_SAVE_PATH + appSource.getId());
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("app_id", appSource.getId());
		initialValues.put("app_image_url", appSource.getScreenshotsUrls().get(index));
		// The file name is the folder path, a slash, then the id followed by the index: id "a1" at
		// index 2 gives ".../a1/a12".
		initialValues.put("app_image_name", fileDir.getAbsolutePath() + "/" + appSource.getId() + index);
		initialValues.put("insert_time", System.currentTimeMillis());
		mDataBaseHelper.getWritableDatabase().insert("image_info", "_id", initialValues);
	}
	
	private void insertDataToCategory(Category category) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("category_id", category.getId());
		initialValues.put("category_name", category.getName());
		initialValues.put("category_desc", category.getDesc());
		initialValues.put("category_url_icon", category.getIconUrl());
		initialValues.put("insert_time", System.currentTimeMillis());
		// Same path scheme as app icons: ICON_SAVE_PATH plus the category id.
		initialValues.put("category_icon_name", DBControl.ICON_SAVE_PATH + category.getId());
		mDataBaseHelper.getWritableDatabase().insert("category_all_info", "_id", initialValues);
	}
	
	private void insertDataToMapping(String fatherId, Node obj, int pageNum, int countNum, int numCount) {
		ContentValues initValues = new ContentValues();
		initValues.put("father_node", fatherId);
		initValues.put("page_num", pageNum);
		initValues.put("page_count", countNum);
		initValues.put("num_count", numCount);
		initValues.put("insert_time", System.currentTimeMillis());
		// For an App only app_id is set, and for a Category only category_id; getChildren tells
		// them apart by which column is non-null.
		if (obj instanceof App) {
			initValues.put("app_id", obj.getId());
		}
		if (obj instanceof Category) {
			initValues.put("category_id", obj.getId());
		}
		mDataBaseHelper.getWritableDatabase().insert("app_category_mapping", "_id", initValues);
	}
	
	private void insertChildrenCount(String categoryNodeId, int count) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("category_id", categoryNodeId);
		initialValues.put("children_count", count);
		// Stores the count as given; the update path runs first, so this runs only when no row for
		// the category exists.
		mDataBaseHelper.getWritableDatabase().insert("children_count", "_id", initialValues);
	}
	
	private boolean updateDataToAppAll(App app) {
		// Short-circuit: the detail update and the screenshot rebuild run only if the item update
		// found the row.
		return updateDataToAppItem(app) && updateDataToAppOther(app);
	}
	
	private boolean updateDataToAppItem(App app) {
		//if icon url is changed, delete the cached icon file.
		Cursor curTmp = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(app.getId()) });
		try {
			// Deleting the old file makes isIconCached false for this app, so the new icon is
			// saved again through saveIcon. A null stored URL makes equals throw, which is caught
			// and printed, and the update below still runs.
			if (curTmp != null && curTmp.moveToFirst()) {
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
		//update information in database.
		ContentValues cv = new ContentValues();
		// Only known values are written: empty strings and negative numbers count as unknown and
		// leave the stored column unchanged.
		if (!TextUtils.isEmpty(app.getName())) {
			cv.put("app_name", app.getName());
		}
		if (!TextUtils.isEmpty(app.getPkgName())) {
			cv.put("app_pkg_name", app.getPkgName());
		}
		if (!TextUtils.isEmpty(app.getIconUrl())) {
			cv.put("app_url_icon", app.getIconUrl());
		}
		if (!TextUtils.isEmpty(app.getProvider())) {
			cv.put("app_provider", app.getProvider());
		}
		if (app.getRating() >= 0.0f) {
			cv.put("app_rating", app.getRating());
		}
		if (app.getRatingCount() >= 0) {
			cv.put("app_rating_count", app.getRatingCount());
		}
		if (app.getPrice() >= 0) {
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
		// The rank change is written on every update, negative values included, and insert_time is
		// refreshed each time.
		cv.put("app_rank_change", app.getRankChange());
		cv.put("insert_time", System.currentTimeMillis());
		// True when a row with this app id existed. With no row, nothing changes and false is
		// returned, which the callers take as the cue to insert.
		return mDataBaseHelper.getWritableDatabase().update("app_all_info", cv, "app_id = ?", new String[] { String.valueOf(app.getId()) }) > 0;
	}
	
	private boolean updateDataToAppOther(App app) {
		//if have detail information, update other information.
		ContentValues cv = new ContentValues();
		// Empty detail strings are skipped, so existing stored details are kept.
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
		// True only if the row exists; updateImageToApp then always runs and replaces the
		// screenshot rows. Because of &&, screenshots are left alone when the row is missing.
		return mDataBaseHelper.getWritableDatabase().update("app_all_info", cv, "app_id = ?", new String[] { String.valueOf(app.getId()) }) > 0 && updateImageToApp(app);
	}
	
	private boolean updateDataToCategory(Category category) {
		//if icon url is changed, delete the cached icon file.
		Cursor curTmp = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_id = ?", new String[] { String.valueOf(category.getId()) });
		try {
			if (curTmp != null && curTmp.moveToFirst()) {
				// Same cleanup as for apps: a changed icon URL deletes the old icon file so the
				// new icon gets stored.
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
		//update information in database.
		ContentValues cv = new ContentValues();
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
		// The icon path is written on every update, so the row always holds the
		// ICON_SAVE_PATH-based path for this id.
		cv.put("category_icon_name", DBControl.ICON_SAVE_PATH + category.getId());
		return mDataBaseHelper.getWritableDatabase().update("category_all_info", cv, "category_id = ?", new String[] { String.valueOf(category.getId()) }) > 0;
	}
	
	/**
	 * This deletes the app's screenshot directory and its image_info rows, then inserts one row
	 * per URL, which recreates the directory. The screenshot files come later, through
	 * saveScreenshot, so it returns true: the app's row exists and its screenshots are replaced.
	 */
	private boolean updateImageToApp(App appSource) {
		delete(DBControl.IMAGE_SAVE_PATH + appSource.getId());
		mDataBaseHelper.getWritableDatabase().delete("image_info", "app_id = ?", new String[] { String.valueOf(appSource.getId()) });
		// Requires a non-null screenshot list. An empty list leaves the app with no image_info
		// rows and no screenshot folder, since only insertDataToAppImage creates the folder.
		for (int i = 0; i < appSource.getScreenshotsUrls().size(); i++) {
			insertDataToAppImage(appSource, i);
		}
		return true;
	}
	
	private boolean updateChildrenCount(String categoryNodeId, int count) {
		ContentValues cv = new ContentValues();
		// A negative count leaves cv empty, and SQLiteDatabase.update rejects empty values with an
		// exception. The job then ends, and neither the update nor the insert stores anything.
		if (count >= 0) {
			cv.put("children_count", count);
		}
		return mDataBaseHelper.getWritableDatabase().update("children_count", cv, "category_id = ?", new String[] { String.valueOf(categoryNodeId) }) > 0;
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#isAppAllTextCached(java.lang.String)
	 */
	@Override
	public boolean isAppAllTextCached(String id) {
		// Complete only when both the item columns and the detail columns are present.
		return isAppItemTextCached(id) && isAppOtherTextCached(id);
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#isAppItemTextCached(java.lang.String)
	 */
	@Override
	public boolean isAppItemTextCached(String id) {
		Cursor curAppItem = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(id) });
		try {
			// Columns are checked by position, not by name, so this depends on app_all_info
			// keeping the column order of its CREATE statement. Positions 1 to 9 are app_id
			// through app_size; the version, flag and count columns are not checked.
			if (curAppItem != null && curAppItem.moveToFirst()) {
				//columns 1 to 9 hold the item information; all of them must be set.
				for (int i = 1; i < 10; i++) {
					if(curAppItem.isNull(i)) {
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
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#isAppOtherTextCached(java.lang.String)
	 */
	@Override
	public boolean isAppOtherTextCached(String id) {
		Cursor curAppOther = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(id) });
		try {
			// The three detail columns stay null until updateDataToAppOther writes them, so a row
			// stored only from list data reports false here.
			if (curAppOther != null && curAppOther.moveToFirst()) {
				//if have other data.
				return !(curAppOther.isNull(curAppOther.getColumnIndex("app_update_time")) || 
						curAppOther.isNull(curAppOther.getColumnIndex("app_info")) || 
						curAppOther.isNull(curAppOther.getColumnIndex("app_raidersurl")));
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
	
	/**
	 * @param id
	 * @return if the category information is perfect in database. return true, else return false;
	 * @Description judge whether the information of the category is completed in database.
	 */
	@Override
	public boolean isCategoryTextCached(String id) {
		Cursor curCategory = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_id = ?", new String[] { String.valueOf(id) });
		try {
			if (curCategory != null && curCategory.moveToFirst()) {
				// Every column of the row must be non-null, including _id and insert_time. extend is
				// never written for categories, so it is not checked.
				for (int i = 0; i < curCategory.getColumnCount(); i++) {
					if(curCategory.isNull(i) && !"extend".equals(curCategory.getColumnName(i))) {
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
	 * @param address
	 * @return if icon is in database, return true, else return false.
	 * @Description judge whether the icon is in database.
	 */
	@Override
	public boolean isIconCached(String address) {
		// The app table is checked first. A row counts only if it holds both the URL and a file
		// path and that file is on disk, so a row whose file was deleted reports not cached. If
		// the app check fails, the category table gets the same test.
		Cursor curIconApp = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_url_icon = ?", new String[] { String.valueOf(address) });
		Cursor curIconCategory = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_url_icon = ?", new String[] { String.valueOf(address) });
		try {
			if (curIconApp != null && curIconApp.moveToFirst()) {
				if (!(curIconApp.isNull(curIconApp.getColumnIndex("app_url_icon")) || curIconApp.isNull(curIconApp.getColumnIndex("app_icon_name")))){
					if (new File(curIconApp.getString(curIconApp.getColumnIndex("app_icon_name"))).exists()) {
						return true;
					}
				}
			} if (curIconCategory != null && curIconCategory.moveToFirst()) {
				if (!(curIconCategory.isNull(curIconCategory.getColumnIndex("category_url_icon")) || curIconCategory.isNull(curIconCategory.getColumnIndex("category_icon_name")))){
					if (new File(curIconCategory.getString(curIconCategory.getColumnIndex("category_icon_name"))).exists()) {
						return true;
					}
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
	
	/**
	 * @param address
	 * @return if image is in database, return true, else return false.
	 * @Description judge whether the image is in database.
	 */
	@Override
	public boolean isScreenshotsCached(String address) {
		// Only the first row with this URL is checked, and the result is true only when its file
		// exists.
		Cursor curScreen = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM image_info WHERE app_image_url = ?", new String[] { String.valueOf(address) });
		try {
			if (curScreen != null) {
				if (!curScreen.moveToFirst()) { //! can't find image url.
				} else if (curScreen.isNull(curScreen.getColumnIndex("app_image_url")) || curScreen.isNull(curScreen.getColumnIndex("app_image_name"))) {
				} else {
					String fileName = curScreen.getString(curScreen.getColumnIndex("app_image_name"));
					File files = new File(fileName);
					if (files.exists()) {  // image exists in local place.
						return true;
					} else {
						curScreen.close();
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

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#isChildrenCached(java.lang.String, int, int)
	 */
	@Override
	public boolean isChildrenCached(String parentNodeId, int currentPageNum, int count) {
		// Asks for positions page*count through (page+1)*count-1; for example, page 1 with count
		// 20 covers 20 to 39. The page counts as cached only when exactly count rows fall in that
		// range, so a last page with fewer than count items reports false.
		Cursor curMapping = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_category_mapping WHERE father_node = ? AND num_count >= " + currentPageNum * count + " AND num_count <= " + ((currentPageNum + 1) * count - 1), new String[] { String.valueOf(parentNodeId) });
		try {
			if (curMapping != null && curMapping.getCount() == count) {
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

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#isChildrenCountCached(java.lang.String)
	 */
	@Override
	public boolean isChildrenCountCached(String categoryNodeId) {
		// Every column of the row must be non-null for the count to count as cached.
		Cursor curChildrenCount = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM children_count WHERE category_id = ?", new String[] { String.valueOf(categoryNodeId) });
		try {
			if (curChildrenCount != null && curChildrenCount.moveToFirst()) {
				for (int i = 0; i < curChildrenCount.getColumnCount(); i++) {
					if (curChildrenCount.isNull(i)) {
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

	/**
	 * @param app
	 * @return if the all information of the app in the structure node is not null, return true, else return false;
	 * @Description judge whether the all information of the app in the structure node is not null.
	 */
	@Override
	public boolean hasAppAllData(App app) {
		return hasAppItemText(app) && hasAppOtherText(app);
	}
	
	/**
	 * @param app
	 * @return if the app information in the structure node is not null, return true, else return false;
	 * @Description judge whether the app information in the structure node is not null.
	 */
	@Override
	public boolean hasAppItemText(App app) {
		// Checks the object in memory, with no database access. Size and remote version code must
		// be strictly positive, while the other numbers may be zero.
		return (app.getName() != null && app.getPkgName() != null) && (app.getIconUrl() != null && app.getProvider() != null) 
				&& (app.getRating() >= 0.0f && app.getRatingCount() >= 0)
				&& (app.getPrice() >= 0 && app.getSize() > 0)
				&& (app.getRemoteVersionCode() > 0 && app.getRemoteVersionName() != null)
				&& (app.getUpdateFlag() >= 0 && app.getDownloadCount() >= 0);
	}
	
	/**
	 * @param app
	 * @return if the app information in the structure node is not null, return true, else return false;
	 * @Description judge whether the app information in the structure node is not null.
	 */
	@Override
	public boolean hasAppOtherText(App app) {
		// The screenshot list only needs to be non-null; an empty list passes.
		return (app.getId() != null && app.getUpdateTime() != null) 
				&& (app.getScreenshotsUrls() != null && app.getRaidersURL() != null);
	}
	
	/**
	 * @param categoryData
	 * @return if the category information in the structure node is not null, return true, else return false;
	 * @Description judge whether the category information in the structure node is not null.
	 */
	@Override
	public boolean hasCategoryData(Category categoryData) {
		// The description is not required, so a category without one still passes.
		return (categoryData.getName() != null) && (categoryData.getIconUrl() != null);
	}
	
	/**
	 * @param Id
	 * @return null, if there is no app information in local db, else the app object.
	 * @Description get app in local db.
	 */
	@Override
	public App getAppAllText(String Id) {
		App app = null;
		// Loads the item and detail columns but not the update flag, rank change or download
		// count; those keep whatever a new App holds.
		Cursor curInfo = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(Id) });
		Cursor curImage = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM image_info WHERE app_id = ?", new String[] { String.valueOf(Id) });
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
				app.setRaidersURL(curInfo.getString(curInfo.getColumnIndex("app_raidersurl")));
				//add image url to app.
				List<String> imageUrl = new ArrayList<String>();
				// The screenshot list holds the URLs of all image_info rows for this id, in cursor
				// order. It is empty, not null, when there are none.
				if (curImage != null) {
					if (curImage.moveToFirst()) {
						do {
							imageUrl.add(curImage.getString(curImage.getColumnIndex("app_image_url")));
						}while (curImage.moveToNext());
					}
					app.setScreenshotsUrls(imageUrl);
				}
				return app;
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
		return null;
	}
	
	/**
	 * @param Id
	 * @return null, if there is no app information in local db, else the app object.
	 * @Description get app item information in local db.
	 */
	@Override
	public App getAppItemText(String Id) {
		// Reads the item columns, including the flag, rank and download fields that getChildren
		// and getUpgradableApps use; details and screenshots are not loaded.
		Cursor curItemInfo = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(Id) });
		try {
			if (curItemInfo != null && curItemInfo.moveToFirst()) {
				App app = new App(Id);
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
				return app;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (curItemInfo != null) {
				curItemInfo.close();
			}
		}
		return null;
	}
	
	/**
	 * @param Id
	 * @return null, if there is no app information in local db, else the app object.
	 * @Description get app other information in local db.
	 */
	@Override
	public App getAppOtherText(String Id) {
		// Fills only the detail columns and screenshot URLs; name and the other item fields stay
		// unset.
		Cursor curOtherInfo = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_id = ?", new String[] { String.valueOf(Id) });
		Cursor curImage = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM image_info WHERE app_id = ?", new String[] { String.valueOf(Id) });
		try {
			if (curOtherInfo != null && curOtherInfo.moveToFirst()) {
				App app = new App(Id);
				app.setUpdateTime(curOtherInfo.getString(curOtherInfo.getColumnIndex("app_update_time")));
				app.setDesc(curOtherInfo.getString(curOtherInfo.getColumnIndex("app_info")));
				app.setRaidersURL(curOtherInfo.getString(curOtherInfo.getColumnIndex("app_raidersurl")));
				//add image url to app.
				List<String> imageUrl = new ArrayList<String>();
				if (curImage != null) {
					if (curImage.moveToFirst()) {
						do {
							imageUrl.add(curImage.getString(curImage.getColumnIndex("app_image_url")));
						}while (curImage.moveToNext());
					}
					app.setScreenshotsUrls(imageUrl);
				}
				return app;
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
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getCategoryText(java.lang.String)
	 */
	@Override
	public Category getCategoryText(String Id) {
		Category category = null;
		// Loads only the name, description and icon URL; the icon bitmap comes from getIcon.
		Cursor curCategory = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_id = ?", new String[] { String.valueOf(Id) });
		try {
			if (curCategory != null && curCategory.moveToFirst()) {
				category = new Category(Id);
				category.setName(curCategory.getString(curCategory.getColumnIndex("category_name")));
				category.setDesc(curCategory.getString(curCategory.getColumnIndex("category_desc")));
				category.setIconUrl(curCategory.getString(curCategory.getColumnIndex("category_url_icon")));
				return category;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (curCategory != null) {
				curCategory.close();
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param filename: bitmap file address.
	 * @return bitmap, if failed, return null.
	 * @Description according file address to get bitmap data.
	 */
	private Bitmap getBitmapInCached(String filename) {
		FileInputStream fis = null;
		try {
			// Returns null when the file is missing; decodeStream also returns null when the bytes
			// cannot be decoded as an image.
			fis = new FileInputStream(filename);
			return BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 
	 * @param filepath
	 * @return if delete successfully return true, else return false.
	 * @Description delete file in local place.
	 */
	private boolean delete(String filepath) {
		// Dispatches on what the path names: a file is removed directly, and a folder is removed
		// with its contents. A missing path returns false.
		File file = new File(filepath);
		if (!file.exists()) {
			return false;
		}
		if (file.isFile()) {
			return deleteFile(filepath);
		} else {
			return deleteDir(filepath);
		}
	}
	
	/**
	 * 
	 * @param filepath
	 * @return if delete successfully return true, else return false.
	 * @Description delete file.
	 */
	private boolean deleteFile(String filepath) {
		File file = new File(filepath);
		// The result reports that the file was there; the return value of File.delete is not
		// checked.
		if (file.isFile() && file.exists()) {
			file.delete();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param dirpath: the directory of file in.
	 * @return if delete successfully return true, else return false
	 * @Description delete directory of file in.
	 */
	private boolean deleteDir(String dirpath) {
		// A trailing separator is added before the path is used.
		if (!dirpath.endsWith(File.separator)) {
			dirpath += File.separator;
		}
		File dirFile = new File(dirpath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		File[] files = dirFile.listFiles();
		// Stops at the first child that cannot be removed and then leaves the folder in place;
		// otherwise the folder itself is deleted after its contents.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) break;
			} else {
				flag = deleteDir(files[i].getAbsolutePath());
				if (!flag) break;
			}
		}
		if (!flag) return false;
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getIcon(java.lang.String)
	 */
	@Override
	public Bitmap getIcon(String iconAddress) {
		Bitmap bitmap = null;
		String filePath = null;
		Cursor curAppIcon = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE app_url_icon = ?", new String[] { String.valueOf(iconAddress) });
		Cursor curCategoryIcon = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM category_all_info WHERE category_url_icon = ?", new String[] { String.valueOf(iconAddress) });
		try {
			// App icon rows come first: a match there returns its bitmap, which is null when the
			// file is missing, without looking at category rows.
			if (curAppIcon != null) {
				if (!curAppIcon.moveToFirst()) {
				} else {
					filePath = curAppIcon.getString(curAppIcon.getColumnIndex("app_icon_name"));
					bitmap = getBitmapInCached(filePath);
					return bitmap;
				}
			} if (curCategoryIcon != null) {
				if (!curCategoryIcon.moveToFirst()) {
				} else {
					filePath = curCategoryIcon.getString(curCategoryIcon.getColumnIndex("category_icon_name"));
					bitmap = getBitmapInCached(filePath);
					return bitmap;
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
		}
		return bitmap;
	}
	
	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getScreenshots(java.lang.String)
	 */
	@Override
	public Bitmap getScreenshots(String imageAddress) {
		Bitmap bitmap = null;
		String filePath = null;
		// Uses only the first matching row; the result is null if there is no row or the file
		// cannot be decoded.
		Cursor curAppImage = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM image_info WHERE app_image_url = ?", new String[] { String.valueOf(imageAddress) });
		try {
			if (curAppImage != null) {
				if (!curAppImage.moveToFirst()) {
				} else {
					filePath = curAppImage.getString(curAppImage.getColumnIndex("app_image_name"));
					bitmap = getBitmapInCached(filePath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (curAppImage != null ) {
				curAppImage.close();
			}
		}
		return bitmap;
	}
	

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getChildren(java.lang.String, int, int)
	 */
	@Override
	public List<Node> getChildren(String parentNodeId, int currentPageNum, int count) {
		List<Node> childrenList = new ArrayList<Node>();
		// Same position range as isChildrenCached; for example, page 0 with count 10 reads
		// positions 0 to 9. Each row adds its app or category from the text tables, and a row
		// whose node has no text row is dropped, so the list can hold fewer than count items.
		Cursor curMapping = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_category_mapping WHERE father_node = ? AND num_count>=" + currentPageNum * count + " AND num_count<=" + ((currentPageNum + 1) * count - 1), new String[] { String.valueOf(parentNodeId) });
		try {
			if (curMapping != null && curMapping.moveToFirst()) {
				do {
					if (!curMapping.isNull(curMapping.getColumnIndex("app_id"))) {
						App appData = getAppItemText(curMapping.getString(curMapping.getColumnIndex("app_id")));
						if (appData != null) {
							childrenList.add(appData);
						}
					}
					if (!curMapping.isNull(curMapping.getColumnIndex("category_id"))) {
						Category categoryData = getCategoryText(curMapping.getString(curMapping.getColumnIndex("category_id")));
						if (categoryData != null) {
							childrenList.add(categoryData);
						}
					}
				} while (curMapping.moveToNext());
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (curMapping != null) {
				curMapping.close();
			}
		}
		return childrenList;
	}

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#updateAppSource(com.talvora.sdk.appstore.node.App)
	 */
	@Override
	public void updateAppSource(App app) {
		// Same as saveAppAllInfo: a queued update, or an insert if the app is not stored yet.
		saveAppAllInfo(app);
	}
	
	/**
	 * @param id
	 * @return if mark as successed, return true, else return false.
	 * @Description mark the app which can upgrade in database.
	 */
	@Override
	public boolean markAppUpgradeFlag(String id, boolean isCanUpgrade) {
		ContentValues cv = new ContentValues();
		// Runs at once on the caller's thread, not on the text queue. If the app's row is still
		// only queued, no row changes and false is returned.
		cv.put("extend", isCanUpgrade ? CAN_UPGRADE : CAN_NOT_UPGRADE);
		return mDataBaseHelper.getWritableDatabase().update("app_all_info", cv, "app_id = ?", new String[] { String.valueOf(id) }) > 0;
	}
	
	/**
	 * @return the list of apps which can upgrade.
	 * @Description get all app which can upgrade in database.
	 */
	@Override
	public List<App> getUpgradableApps() {
		List<App> appUpgradeList = new ArrayList<App>();
		PackageManager pm = mContext.getPackageManager();
		// extend is a text column, so SQLite stores the integer 1 as the text '1', which is what
		// this quoted comparison matches.
		Cursor curAppUpgrade = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM app_all_info WHERE extend = '" + CAN_UPGRADE + "'", null);
		try {
			if (curAppUpgrade != null) {
				while (curAppUpgrade.moveToNext()) {
					// Each flagged row is reloaded as an App with item fields, so its package name
					// and remote version code come from the cache.
					App app = getAppItemText(curAppUpgrade.getString(curAppUpgrade.getColumnIndex("app_id")));
					// getPackageInfo throws when the package is not installed. That app is skipped,
					// and the rows after it are still examined.
					PackageInfo pi;
					try {
						pi = pm.getPackageInfo(app.getPkgName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						continue;
					}
					// Example: a remote version code of 12 against an installed 10 lists the app.
					// An installed 12 or higher clears its flag, so the row is not selected next
					// time.
					if (app.getRemoteVersionCode() > pi.versionCode) {
						appUpgradeList.add(app);
					} else {
						// Updates the row just read while the cursor is still open.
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

	/* (non-Javadoc)
	 * @see com.talvora.sdk.appstore.data.db.IDataFacade#getChildrenCount(java.lang.String)
	 */
	@Override
	public int getChildrenCount(String categoryNodeId) {
		Cursor curChildrenCount = mDataBaseHelper.getWritableDatabase().rawQuery("SELECT * FROM children_count WHERE category_id = ?", new String[] { String.valueOf(categoryNodeId) });
		try {
			if (curChildrenCount != null && curChildrenCount.moveToFirst()) {
				// -1 means no row is stored for this category.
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
	
}
