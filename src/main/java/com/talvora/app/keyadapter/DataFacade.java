/*
 * Keeps per-app key adaptation records in two SQLite tables, one for server-supplied records and
 * one for user records, plus a few per-app settings in SharedPreferences. A single lazily created
 * instance owns the database helper and the preferences, and each public save, delete, update and
 * query pair only picks a table before handing off to a shared private method. An app is stored as
 * one row per adapted key, with the app-level columns repeated on every row, or as one row with
 * null key columns when it has no keys. Query rebuilds the app from these rows, and the schema
 * version is derived from the length of the upgrade list.
 */
package com.talvora.app.keyadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvora.sdk.utils.RLog;

public class DataFacade {	
	/**
	 * Created on the first getDataFacade call and reused for every later one.
	 */
	private static DataFacade mDataFacade;
	private DBHelper dbHelper;
	private SharedPreferences mSharedPreferences;
	
	private DataFacade(Context context){
		dbHelper=new DBHelper(context);
		mSharedPreferences = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static DataFacade getDataFacade(Context context){
		if(null==mDataFacade){
			mDataFacade=new DataFacade(context);
		}		
		return mDataFacade;		
	}
	
	public void saveServerAdapte(AdaptedApp adaptedApp) {
		save(Table.T_ADAPTE, adaptedApp);
	}
	
	public void saveUserAdapte(AdaptedApp adaptedApp) {
		save(Table.T_USER_ADAPTE, adaptedApp);
	}
	
	/**
	 * All rows for one app go in one transaction, so an exception is printed and endTransaction,
	 * reached without setTransactionSuccessful, rolls every row back. Existing rows for the
	 * package are not removed here, so saving the same app twice leaves both sets.
	 */
	private void save(String table, AdaptedApp adaptedApp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		db.beginTransaction();
		try {
			// A keyless app still gets one row so that query can find it, with id, x, y, offset,
			// description and keyboard_value left null.
			if(adaptedApp.getAdaptedKeyList().isEmpty()) {
				sql = "INSERT INTO "+table+"(_id, pkg_name, pkg_ver,\tid, x, y, offset, description, expired, flag, isprompt, modedesc , keyboard_value)" +
		                "  VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);";
				db.execSQL(sql, new Object[]{null, adaptedApp.getPkgName(), adaptedApp.getAppVersion(), null, null, null, null, null, adaptedApp.getExpired(), adaptedApp.getFlag(), (adaptedApp.isPrompt() ? 1 : 0), adaptedApp.getModeDesc(), null});
				
			} else {
				// One row per key: an app with three keys writes three rows, each repeating
				// pkg_name, pkg_ver, expired, flag, isprompt and modedesc.
				for(AdaptedApp.AdaptedKey key : adaptedApp.getAdaptedKeyList()) {
					sql = "INSERT INTO "+table+"(_id, pkg_name, pkg_ver,\tid, x, y, offset, description, expired, flag, isprompt, modedesc , keyboard_value)" +
			                "  VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);";
					db.execSQL(sql, new Object[]{null, adaptedApp.getPkgName(), adaptedApp.getAppVersion(),key.getKeyID(), key.getX(), key.getY(), key.getOffset(), key.getDescription(), adaptedApp.getExpired(), adaptedApp.getFlag(), (adaptedApp.isPrompt() ? 1 : 0), adaptedApp.getModeDesc(),key.getKeyboardValue()});
				}
			}
			
            db.setTransactionSuccessful();// 事务成功
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            db.endTransaction();// 结束事务
        }
	}
	
	public void deleteServerAdapte(AdaptedApp adaptedApp) {
		delete(Table.T_ADAPTE, adaptedApp);
	}
	
	public void deleteUserAdapte(AdaptedApp adaptedApp) {
		delete(Table.T_USER_ADAPTE, adaptedApp);
	}
	
	private void delete(String table, AdaptedApp adaptedApp) {
        // Matching on both name and version leaves rows for other versions of the same package in
        // place.
        String sql = "DELETE FROM "+table+" WHERE pkg_name = ? AND pkg_ver = ? ";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(sql, new String[]{adaptedApp.getPkgName(), adaptedApp.getAppVersion()});
    }
	
	public void updateServerAdapte(AdaptedApp adaptedApp) {
		update(Table.T_ADAPTE, adaptedApp);
	}
	
	public void updateUserAdapte(AdaptedApp adaptedApp) {
		update(Table.T_USER_ADAPTE, adaptedApp);
	}
	
	private void update(String table, AdaptedApp adaptedApp) {
        // Only pkg_name is matched, so every row of the package is changed whatever its version,
        // and key columns are left as they are.
        String sql = "UPDATE "+table+" SET pkg_ver = ?, expired =?, flag = ?, isprompt =?, modedesc =? WHERE pkg_name = ?";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All values are bound as strings, for example expired 1500 becomes "1500" and isprompt
        // becomes "1" or "0".
        db.execSQL(sql, new String[]{adaptedApp.getAppVersion(), adaptedApp.getExpired()+"", adaptedApp.getFlag()+"", adaptedApp.isPrompt() ? "1" : "0", adaptedApp.getModeDesc(), adaptedApp.getPkgName()});
    }
	
	public AdaptedApp queryServerAdapte(String pkgName) {
		return query(Table.T_ADAPTE, pkgName);
	}
	
	public AdaptedApp queryUserAdapte(String pkgName) {
		return query(Table.T_USER_ADAPTE, pkgName);
	}
	
	/**
	 * Returns null when no row matches; otherwise the app-level fields come from the first row
	 * only.
	 */
	private AdaptedApp query(String table, String pkgName) {
		AdaptedApp adaptedApp = null;
		String sql = "SELECT * FROM "+table+" WHERE pkg_name = ? ";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{pkgName});
        if(cursor.moveToFirst()) {
        	adaptedApp = new AdaptedApp();
        	adaptedApp.setPkgName(cursor.getString(cursor.getColumnIndex(Table.PKG_NAME)));
        	adaptedApp.setVersion(cursor.getString(cursor.getColumnIndex(Table.PKG_VER)));
        	adaptedApp.setExpired(cursor.getLong(cursor.getColumnIndex(Table.EXPIRED)));
        	adaptedApp.setFlag(cursor.getInt(cursor.getColumnIndex(Table.FLAG)));
        	adaptedApp.setIsPrompt(cursor.getInt(cursor.getColumnIndex(Table.ISPROMPT))==1 ? true : false);
        	adaptedApp.setModeDesc(cursor.getString(cursor.getColumnIndex(Table.MODEDESC)));
        	// Runs over every row, including the first, turning each into a key.
        	do {
        		int id = cursor.getInt(cursor.getColumnIndex(Table.ID));
        		int x = cursor.getInt(cursor.getColumnIndex(Table.X));
        		int y = cursor.getInt(cursor.getColumnIndex(Table.Y));
        		int offset = cursor.getInt(cursor.getColumnIndex(Table.OFFSET));
        		int keyboardValue = cursor.getInt(cursor.getColumnIndex(Table.KEYBOARD_VALUE));
        		String description = cursor.getString(cursor.getColumnIndex(Table.DESCRIPTION));
        		AdaptedApp.AdaptedKey key = new AdaptedApp.AdaptedKey(id, x, y, offset, description,keyboardValue);
        		// An app saved with no keys has one row whose key columns are null.
        		if (!cursor.isNull(cursor.getColumnIndex(Table.ID))) {
        			adaptedApp.addKey(key);
        		}
        	} while (cursor.moveToNext());
        }
        cursor.close();
		return adaptedApp;
	}

	/**
	 * Name of the preferences file opened in the constructor.
	 */
	private static final String CONFIG = "USER_CONFIG";
	
	public int getAppStatusBarHeight(String pkgName) {
		// Returns 0 for a package whose height was never stored.
		return mSharedPreferences.getInt("STATUSBAR_HEIGHT_"+pkgName, 0);
	}

	public void setAppStatusBarHeight(String pkgName, int height) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("STATUSBAR_HEIGHT_"+pkgName, height);
		// commit writes synchronously before returning.
		editor.commit();
	}
	public boolean isDIV(String pkgName) {
		// Reads the flag stored under the bare package name, which saveUserConfig writes when
		// given that name as its key; defaults to true.
		return mSharedPreferences.getBoolean(pkgName, true);
	}
	public void saveUserConfig(String key, boolean value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	class DBHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "Adapte.db";

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each statement runs on its own, so a failure is logged and the rest still run.
			for(int i=0; i<CREATE.length; i++) {
				try {
					db.execSQL(CREATE[i]);
				} catch (Exception e) {
					RLog.e(e);
				}
			}
			// A fresh database replays every upgrade step from version 1. With three UPGRADE
			// entries DB_VERSION is 4, so UPGRADE[0] to UPGRADE[2] all run.
			onUpgrade(db, 1, DB_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Step i moves the schema from version i to i+1 using UPGRADE[i-1]. For example, 2 to
			// 4 runs UPGRADE[1] and UPGRADE[2], and a failing step is logged without stopping
			// later ones.
			for(int i=oldVersion ; i<newVersion; i++) {
				try {
					db.execSQL(UPGRADE[i-1]);
				} catch (Exception e) {
					RLog.e(e);
				}
			}
		}
	}
	
	public DBHelper getDbHelper() {
		return dbHelper;
	}
	
	/**
	 * Column names shared by both tables and used by query to look up cursor columns.
	 */
	public class Table {
		public static final String T_ADAPTE = "adapte";
		public static final String T_USER_ADAPTE = "user_adapte";
		public static final String _ID = "_id";
		public static final String PKG_NAME = "pkg_name";
		public static final String PKG_VER = "pkg_ver";
		public static final String ID = "id";
		public static final String X = "x";
		public static final String Y = "y";
		public static final String OFFSET = "offset";
		public static final String DESCRIPTION = "description";
		public static final String EXPIRED = "expired";
		public static final String FLAG = "flag";
		public static final String ISPROMPT = "isprompt";
		public static final String MODEDESC = "modedesc";
		public static final String KEYBOARD_VALUE = "keyboard_value";//存储键盘值
	}
	
	/**
	 * Built directly by onCreate. keyboard_value is missing here and is added later by an upgrade
	 * step.
	 */
	private static final String CREATE_TABLE = 
							"CREATE TABLE IF NOT EXISTS "+Table.T_ADAPTE+" ("
							+ Table._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ Table.PKG_NAME + " varchar(30), "
							+ Table.PKG_VER + " varchar(10),"
							+ "\t" +Table.ID + " INTEGER, "
							+ Table.X + " INTEGER, "
							+ Table.Y + " INTEGER, "
							+ Table.OFFSET + " INTEGER, "
							+ Table.DESCRIPTION + " varchar(50), "
							+ Table.EXPIRED + " LONG, "
							+ Table.FLAG + " INTEGER, "
							+ Table.ISPROMPT + " INTEGER, "
							+ Table.MODEDESC +" varchar(20) "
							+ ")";
		
	
	
	
	/**
	 * Runs only as UPGRADE[0], so the user table comes from onUpgrade both on fresh creation and
	 * when moving up from version 1.
	 */
	private static final String CREATE_TABLE_USER = 
			"CREATE TABLE IF NOT EXISTS "+Table.T_USER_ADAPTE+" ("
			+ Table._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ Table.PKG_NAME + " varchar(30), "
			+ Table.PKG_VER + " varchar(10),"
			+ "\t" +Table.ID + " INTEGER, "
			+ Table.X + " INTEGER, "
			+ Table.Y + " INTEGER, "
			+ Table.OFFSET + " INTEGER, "
			+ Table.DESCRIPTION + " varchar(50), "
			+ Table.EXPIRED + " LONG, "
			+ Table.FLAG + " INTEGER, "
			+ Table.ISPROMPT + " INTEGER, "
			+ Table.MODEDESC +" varchar(20) "
			+ ")";
	

	private static String [] CREATE = {CREATE_TABLE};
	/**
	 * Adds the keyboard_value column to the user table as an upgrade step.
	 */
	private static final String ADD_USER_KEYBOARD_VALUE  = "ALTER TABLE "+Table.T_USER_ADAPTE+" ADD "+ Table.KEYBOARD_VALUE +" INTEGER";
	private static final String ADD_SERVER_KEYBOARD_VALUE  = "ALTER TABLE "+Table.T_ADAPTE+" ADD "+ Table.KEYBOARD_VALUE +" INTEGER";
	// Each upgrade step runs one statement, so the version follows the list length
	private static String [] UPGRADE = {CREATE_TABLE_USER,ADD_USER_KEYBOARD_VALUE,ADD_SERVER_KEYBOARD_VALUE};
	/**
	 * Field initializers run before the constructor body, so this is set before new DBHelper reads
	 * it. Appending one statement to UPGRADE raises the version by one.
	 */
	private int DB_VERSION = UPGRADE.length + 1;
	
}
