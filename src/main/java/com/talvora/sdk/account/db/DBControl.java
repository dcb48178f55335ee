/*
 * Defines the SQLite schema for locally stored system messages: the database name and version, the
 * table's create and drop statements, its column names and read-flag values, and the folder for
 * cached message images. DataBaseHelper creates the table on first open. On any version change it
 * drops and recreates the table, so stored messages are not carried across versions.
 */
package com.talvora.sdk.account.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

/**
 * DB管理类.
 */
public final class DBControl {
	/**
	 * 关于数据库的静态常量接口
	 */
	public interface IDBInfo {
		public static final String DB_NAME = "account.db";
		/**
		 * Raising this number makes onUpgrade run on existing installs, and that discards every
		 * stored message.
		 */
		public static final int DB_VERSION = 1;
		/** 数据库中建立的系统消息表名 */
		public static final String TABLE_SYSTEM_MESSAGE = "system_message";// 消息表
	}
	
	/**
	 * 关于数据库操作的静态常量接口
	 */
	public interface ISqlStatement {
		/** 创建系统消息信息表 */
		public static final String CREATE_SYSTEM_MESSAGE_INFO_TABLE = "CREATE TABLE " + IDBInfo.TABLE_SYSTEM_MESSAGE + "(" +
				/* 自增的ID */
				ISystemMessageColumn.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				/*消息所属的账户*/
				ISystemMessageColumn.KEY_ACCOUNT_ID + " TEXT, " +
				/* 消息id */
				ISystemMessageColumn.KEY_MESSAGE_ID + " TEXT, " +
				/* 消息类型 */
				ISystemMessageColumn.KEY_MESSAGE_TYPE + " TEXT," +
				/* 消息警告程度 */
				ISystemMessageColumn.KEY_MESSAGE_LEVEL + " INTEGER, " +
				/* 消息接收时间 */
				ISystemMessageColumn.KEY_MESSAGE_TIME + " TEXT, " +
				/* 消息图片地址 */
				ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL + " TEXT, " +
				/* 消息内容 */
				ISystemMessageColumn.KEY_MESSAGE_TEXT + " TEXT, " +
				/* 是否阅读 */
				ISystemMessageColumn.KEY_MESSAGE_READ + " INTEGER, " +
				/* 消息图片，本地存储路径 */
				ISystemMessageColumn.KEY_MESSAGE_IMAGE_NAME + " TEXT, " +
				/* 扩展字段 */
				ISystemMessageColumn.KEY_EXTEND + " TEXT)";
		
		/**
		 * This has no IF EXISTS guard, so the table must exist when it runs; callers recreate it
		 * afterwards with the create statement.
		 */
		public static final String DROP_SYSTEM_MESSAGE_INFO_TABLE = "DROP TABLE " + IDBInfo.TABLE_SYSTEM_MESSAGE;
		
	}
	
	/**
	 * These are the column names of the message table. READ holds one of UNREAD or READED, and
	 * IMAGE_NAME holds a full local file path rather than a bare name.
	 */
	public interface ISystemMessageColumn {
		/** 消息自增的ID */
		public static final String KEY_ID = "_ID";
		
		/**
		 * These values are stored in the READ column, and queries compare against them; some SQL
		 * also writes 0 literally.
		 */
		public static final int UNREAD = 0;
		public static final int READED = 1;
		/** 消息所属的账户信息 */
		public static final String KEY_ACCOUNT_ID = "ACCOUNT";
		/** 消息ID，系统生成 */
		public static final String KEY_MESSAGE_ID = "MESSAGE_ID";
		/** 消息类型 */
		public static final String KEY_MESSAGE_TYPE = "TYPE";
		/** 消息警告程度 */
		public static final String KEY_MESSAGE_LEVEL = "LEVEL";
		/** 消息接收时间 */
		public static final String KEY_MESSAGE_TIME = "TIME";
		/** 消息图片地址 */
		public static final String KEY_MESSAGE_IMAGE_URL = "IMAGE_URL";
		/** 消息内容 */
		public static final String KEY_MESSAGE_TEXT = "TEXT";
		/** 是否阅读 */
		public static final String KEY_MESSAGE_READ = "READ";
		/** 消息图片，本地存储路径 */
		public static final String KEY_MESSAGE_IMAGE_NAME = "IMAGE_NAME";
		/** 扩展字段 */
		public static final String KEY_EXTEND = "EXTEND";
		
	}
	/** 图片的本地存储路径 */
	public final static String IMAGE_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/.talvora/Account/cache/image/";
	
	/**
	 * 创建或者更新数据库方法类<br>
	 */
	public final static class DataBaseHelper extends SQLiteOpenHelper {
		
		public DataBaseHelper(Context context) {
			// A null cursor factory gives SQLite's default cursors. The name and version come from
			// IDBInfo, so every helper instance opens the same file.
			super(context, IDBInfo.DB_NAME, null, IDBInfo.DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建信息表
			db.execSQL(ISqlStatement.CREATE_SYSTEM_MESSAGE_INFO_TABLE);
		}
		
		/**
		 * Both version numbers are ignored: any change drops the table and rebuilds it empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 删除原有表
			db.execSQL("DROP TABLE IF EXISTS " + IDBInfo.TABLE_SYSTEM_MESSAGE);
			// Reusing onCreate keeps the rebuilt schema identical to a fresh install.
			onCreate(db);
		}
	}
}
