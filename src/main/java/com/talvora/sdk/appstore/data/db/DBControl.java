/*
 * Declares the table names, column names and SQL for an app store cache database, plus the content
 * provider URIs for its tables and a helper that creates and upgrades it. SQLiteOpenHelper calls
 * onCreate on a new database and onUpgrade when the stored version is lower. onCreate runs every
 * CREATE statement and then replays every UPGRADE step from version 1, so a new database goes
 * through the same steps as an upgraded one. Any SQL statement that throws is logged and skipped,
 * not rethrown.
 */
package com.talvora.sdk.appstore.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import com.talvora.sdk.utils.RLog;

/**
 * Holds only constants and nested types; the two arrays and the version at the bottom drive
 * DataBaseHelper.
 */
public final class DBControl{
	/**
	 * These table names are used to build the provider URIs in IProvider, while the SQL strings
	 * write the same names out literally, so a rename must change both places.
	 */
	public interface IDBInfo{
		String DB_NAME = "appstore.db";
		String APP_ALL_INFO = "app_all_info";
		String CATEGORY_ALL_INFO = "category_all_info";
		String APP_CATEGORY_MAPPING = "app_category_mapping";
		String APP_IMAGE_INFO = "image_info";
		String APP_SHARE = "app_share";
		String CHILDREN_COUNT = "children_count";
	}
	/**
	 * SDcard存储路径定义
	 */
	public static final String IMAGE_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/.talvora/AppStore/cache/image/";
	/**
	 * Like IMAGE_SAVE_PATH, this is computed once when the class loads, from the external storage
	 * directory at that moment.
	 */
	public static final String ICON_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/.talvora/AppStore/cache/icon/";
	/**
	 * Column names are shared across tables: KEY_ID, KEY_INSERT_TIME and KEY_EXTEND appear in
	 * several CREATE statements, so a change here alters every table that uses the key.
	 */
	public interface ISDcardInfoColumn{
		String KEY_ID = "_id";
		String KEY_APP_ID = "app_id";
		String KEY_APP_NAME = "app_name";
		String KEY_APP_PKG_NAME = "app_pkg_name";
		String KEY_APP_ICON_URL = "app_url_icon";
		String KEY_APP_PROVIDER = "app_provider";
		String KEY_APP_RATING = "app_rating";
		String KEY_APP_RATING_COUNT = "app_rating_count";
		String KEY_APP_PRICE = "app_price";
		String KEY_APP_SIZE = "app_size";
		String KEY_APP_VERSION_CODE = "app_version_code";
		String KEY_APP_VERSION_NAME = "app_version_name";
		String KEY_APP_UPDATE_TIME = "app_update_time";
		String KEY_APP_INFO = "app_info";
		String KEY_APP_RAIDERSURL = "app_raidersurl";
		String KEY_APP_ICON_NAME = "app_icon_name";
		String KEY_APP_IMAGE_URL = "app_image_url";
		String KEY_APP_IMAGE_NAME = "app_image_name";
		String KEY_APP_DOWNLOAD_ADDRESS = "app_download_address";
		String KEY_APP_DOWNLOAD_COUNT = "app_download_count";
		String KEY_APP_RANK_CHANGE = "app_rank_change";
		String KEY_APP_UPDATE_FLAG = "app_update_flag";



		String KEY_CATEGORY_ID = "category_id";
		String KEY_CATEGORY_NAME = "category_name";
		String KEY_CATEGORY_DESC = "category_desc";
		String KEY_CATEGORY_ICON_URL = "category_url_icon";
		String KEY_CATEGORY_ICON_NAME = "category_icon_name";
		
		String KEY_FATHER_NODE = "father_node";
		String KEY_PAGE_NUM = "page_num";
		String KEY_PAGE_COUNT = "page_count";
		String KEY_NUM_COUNT = "num_count";
		String KEY_INSERT_TIME = "insert_time";
		String KEY_EXTEND = "extend";

		String KEY_CHILDREN_COUNT = "children_count";
	}
	
	/**
	 * These add columns to app_all_info that its CREATE statement lacks, and they run only as
	 * UPGRADE steps. If a column already exists, SQLite throws, and onUpgrade logs and skips the
	 * step.
	 */
	public interface IUpdateInfoColumn{
		String UPDATE_ADD_DOWNLOADCOUNT = "ALTER TABLE app_all_info ADD app_download_count integer";
		String UPDATE_ADD_RANKCHANGE = "ALTER TABLE app_all_info ADD app_rank_change integer";
		String UPDATE_ADD_UPDATEFLAG = "ALTER TABLE app_all_info ADD app_update_flag integer";
	}
	
	public interface ISqlStatement{
		/**
		 * The download count, rank change and update flag columns are missing here on purpose,
		 * because each is added later by an ALTER step in UPGRADE.
		 */
		String SQL_CREATE_APP_ALL_INFO_TABLE = "CREATE TABLE IF NOT EXISTS app_all_info("
				 									+ ISDcardInfoColumn.KEY_ID + " integer primary key" + " autoincrement, "	 									
				 									+ ISDcardInfoColumn.KEY_APP_ID + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_NAME + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_PKG_NAME + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_ICON_URL + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_PROVIDER + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_RATING + " float, "
				 									+ ISDcardInfoColumn.KEY_APP_RATING_COUNT + " integer, "
				 									+ ISDcardInfoColumn.KEY_APP_PRICE + " integer, "
				 									+ ISDcardInfoColumn.KEY_APP_SIZE + " long, "
				 									+ ISDcardInfoColumn.KEY_APP_VERSION_CODE+ " integer, "
				 									+ ISDcardInfoColumn.KEY_APP_VERSION_NAME + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_UPDATE_TIME + " long,"	 									
				 									+ ISDcardInfoColumn.KEY_APP_INFO + " text, "
					 								+ ISDcardInfoColumn.KEY_APP_RAIDERSURL + " text, " 
					 								+ ISDcardInfoColumn.KEY_APP_ICON_NAME + " text, "  
					 								+ ISDcardInfoColumn.KEY_INSERT_TIME + " long, "
					 								+ ISDcardInfoColumn.KEY_EXTEND + " text"
					 								+ ")";
		String SQL_CREATE_CATEGORY_INFO_TABLE = "CREATE TABLE IF NOT EXISTS category_all_info("
														+ ISDcardInfoColumn.KEY_ID + " integer primary key" + " autoincrement, "	 									
														+ ISDcardInfoColumn.KEY_CATEGORY_ID + " text, "
														+ ISDcardInfoColumn.KEY_CATEGORY_NAME + " text, "
														+ ISDcardInfoColumn.KEY_CATEGORY_DESC + " text, "
														+ ISDcardInfoColumn.KEY_CATEGORY_ICON_URL + " text, "
														+ ISDcardInfoColumn.KEY_CATEGORY_ICON_NAME + " text, " 
														+ ISDcardInfoColumn.KEY_INSERT_TIME + " long, "
						 								+ ISDcardInfoColumn.KEY_EXTEND + " text"
						 								+ ")";
		/**
		 * This statement appears in both CREATE and UPGRADE. IF NOT EXISTS turns the second run on
		 * a new database into a no-op.
		 */
		String SQL_CREATE_CHILDREN_COUNT_TABLE = "CREATE TABLE IF NOT EXISTS children_count("
														+ ISDcardInfoColumn.KEY_ID + " integer primary key" + " autoincrement, "	 									
														+ ISDcardInfoColumn.KEY_CATEGORY_ID + " text, "
														+ ISDcardInfoColumn.KEY_CHILDREN_COUNT + " ingeter"
						 								+ ")";
		String SQL_CREATE_APP_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS image_info("
				 									+ ISDcardInfoColumn.KEY_ID + " integer primary key" + " autoincrement, "	 									
				 									+ ISDcardInfoColumn.KEY_APP_ID + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_IMAGE_URL + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_IMAGE_NAME + " text, " 
				 									+ ISDcardInfoColumn.KEY_INSERT_TIME + " long, "
				 									+ ISDcardInfoColumn.KEY_EXTEND + " text"
				 									+ ")";
		/**
		 * Each row links a father_node to an app or category id and records the page number and
		 * page count it was stored under.
		 */
		String SQL_CREATE_APP_CATEGORY_MAPPING_TABLE = "CREATE TABLE IF NOT EXISTS app_category_mapping("
				 									+ ISDcardInfoColumn.KEY_ID + " integer primary key" + " autoincrement, "	 									
				 									+ ISDcardInfoColumn.KEY_FATHER_NODE + " text, "
				 									+ ISDcardInfoColumn.KEY_APP_ID + " text, "
				 									+ ISDcardInfoColumn.KEY_CATEGORY_ID + " text, "
				 									+ ISDcardInfoColumn.KEY_PAGE_NUM + " integer, " 
				 									+ ISDcardInfoColumn.KEY_PAGE_COUNT + " integer, "
				 									+ ISDcardInfoColumn.KEY_NUM_COUNT + " ingeter, "
				 									+ ISDcardInfoColumn.KEY_INSERT_TIME + " long, "
				 									+ ISDcardInfoColumn.KEY_EXTEND + " text"
				 									+ ")";
		/**
		 * Without IF EXISTS, each DROP throws when its table is absent.
		 */
		String SQL_DROP_CATEGORY_INFO_TABLE = "DROP TABLE category_all_info" ;
		String SQL_DROP_APP_CATEGORY_MAPPING_TABLE = "DROP TABLE app_category_mapping" ;
		String SQL_DROP_APP_ALL_INFO_TABLE = "DROP TABLE app_all_info" ;
		String SQL_DROP_APP_IMAGE_TABLE = "DROP TABLE image_info" ;	
		String SQL_CREATE_APP_SHARE_TABLE = "CREATE TABLE IF NOT EXISTS app_share("
				+ ISDcardInfoColumn.KEY_ID + " integer primary key" + " autoincrement, "	 									
				+ ISDcardInfoColumn.KEY_APP_PKG_NAME + " text, "
				+ ISDcardInfoColumn.KEY_APP_DOWNLOAD_ADDRESS + " text, "
				+ ISDcardInfoColumn.KEY_EXTEND + " text"
				+ ")";
		String SQL_DROP_APP_SHARE_TABLE = "DROP TABLE app_share" ;
		String SQL_DROP_CHILDREN_COUNT_TABLE = "DROP TABLE children_count" ;
	}
	/**
	 * 
	 * Creates and upgrades the database
	 *
	 */
	public final static class DataBaseHelper extends SQLiteOpenHelper {
		 /**
		  * DB_VERSION is passed as the schema version, and the database file name comes from
		  * IDBInfo.
		  */
		 public DataBaseHelper(Context context) {
			super(context, IDBInfo.DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each CREATE runs in its own try, so one failure does not stop the tables after it
			// from being created.
			for(int i = 0; i < CREATE.length; i ++) {
				try {
					db.execSQL(CREATE[i]);
				} catch (Exception e) {
					RLog.e(e);
				}
			}
			// run all upgrade steps on a fresh database
			onUpgrade(db, 1, DB_VERSION);	
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A move from version v to v+1 runs UPGRADE[v-1]. For example, from version 3 to
			// DB_VERSION 6, i takes 3, 4 and 5, which runs the rank change ALTER, the update flag
			// ALTER and the children count CREATE. From version 1, all five steps run.
			for(int i = oldVersion; i < newVersion; i++) {
				try {
					// The exception is swallowed, so the helper still records newVersion and a
					// failed step is never retried on a later open.
					db.execSQL(UPGRADE[i - 1]);
				}catch (Exception e) {
					RLog.e(e);
				}
			}
		}	
	}
	
	/**
	 *Constants between client and server
	 */
	public interface IProvider { 
		/**
		 * Every content URI below uses this authority as its host, with a table name as the path.
		 */
		String AUTHORITY = "com.talvora.provider.app_store";
		String PKG_APPSTORE = "com.talvora.app.appstore";
		/**
		 * These are the standard Android MIME prefixes for cursors over many rows (dir) and over a
		 * single row (item).
		 */
		String SET_YES = "vnd.android.cursor.dir/";
		String SET_NO  = "vnd.android.cursor.item/";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
		Uri CONTENT_URI_APP_ALL_INFO = Uri.parse("content://" + AUTHORITY + "/" + IDBInfo.APP_ALL_INFO);
		Uri CONTENT_URI_APP_IMAGE_INFO = Uri.parse("content://" + AUTHORITY + "/" + IDBInfo.APP_IMAGE_INFO);
		Uri CONTENT_URI_CATEGORY_ALL_INFO = Uri.parse("content://" + AUTHORITY + "/" + IDBInfo.CATEGORY_ALL_INFO);
		Uri CONTENT_URI_APP_CATEGORY_MAPPING = Uri.parse("content://" + AUTHORITY + "/" + IDBInfo.APP_CATEGORY_MAPPING);
		Uri CONTENT_URI_APP_SHARE = Uri.parse("content://" + AUTHORITY + "/" + IDBInfo.APP_SHARE);
		Uri CONTENT_URI_CHILDREN_COUNT = Uri.parse("content://" + AUTHORITY + "/" + IDBInfo.CHILDREN_COUNT);
	}
	
	/**
	 * Each statement runs in array order by onCreate, before any UPGRADE step.
	 */
	private static final String CREATE[] = {
		ISqlStatement.SQL_CREATE_APP_ALL_INFO_TABLE, 
		ISqlStatement.SQL_CREATE_CATEGORY_INFO_TABLE,
		ISqlStatement.SQL_CREATE_APP_IMAGE_TABLE,
		ISqlStatement.SQL_CREATE_APP_CATEGORY_MAPPING_TABLE,
		ISqlStatement.SQL_CREATE_CHILDREN_COUNT_TABLE
	};

	/**
	 * The array index is tied to the schema version: UPGRADE[k] migrates version k+1 to k+2. New
	 * steps may only be appended. Inserting or reordering would skip steps or repeat them on
	 * existing databases. The array must also stay declared above DB_VERSION so that it is
	 * initialised before its length is read.
	 */
	private static final String UPGRADE[] = {
		ISqlStatement.SQL_CREATE_APP_SHARE_TABLE,
		IUpdateInfoColumn.UPDATE_ADD_DOWNLOADCOUNT,
		IUpdateInfoColumn.UPDATE_ADD_RANKCHANGE,
		IUpdateInfoColumn.UPDATE_ADD_UPDATEFLAG,
		ISqlStatement.SQL_CREATE_CHILDREN_COUNT_TABLE
	};

	// one version step per UPGRADE statement
	private static int DB_VERSION = UPGRADE.length + 1;
}
