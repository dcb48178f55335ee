/*
 * Content provider that hands out an account token to other processes. Each query binds
 * TokenService, waits for the binding, asks it for a token and unbinds. It then writes the token,
 * or on failure a serialized TokenException, into the only row of a small SQLite table and returns
 * a cursor over that column. The allow_ovd URI requests a token that may be overdue and on failure
 * returns whatever token was stored before; the not_allow_ovd URI passes the failure to the caller
 * as the blob that Tokens deserializes. Insert, update and delete only log and do nothing.
 */
package com.talvora.sdk.communication;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.talvora.sdk.account.service.TokenService;
import com.talvora.sdk.utils.IBindable;
import com.talvora.sdk.utils.RLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * this provide token for app providers ,must execute remoted method in TokenService
 * <p>
 * after quere getcontent will start provider process
 * </p>
 *
 */
public class TokenProvider extends ContentProvider {
	/**
	 * AUTHORITY and the URI paths must match the content URIs built in Tokens, or queries never
	 * reach this provider.
	 */
	private class Table {

		public static final String AUTHORITY = "talvora.app.providers.account.token";
		public static final String T_TOKEN = "t_token";
		public static final String _ID = "_id";
		public static final String TOKEN ="token";
		public static final String EXCEPTION = "exception";
	}

	/**
	 * onUpgrade drops the table and rebuilds it, so any stored token or exception is lost when
	 * DB_VERSION changes.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "token.db";
		private static final int DB_VERSION = 1;

		/**
		 * The token and exception columns sit side by side in one row; a query projects just one
		 * of them, so column 0 of the returned cursor is either text or a blob.
		 */
		private static final String CREATE_TABLE = "CREATE TABLE "
				+ Table.T_TOKEN + " (" + Table._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Table.TOKEN
				+ " VARCHAR(20), " + Table.EXCEPTION + " blob )";

		private static final String DROP_TABLE = "DROP TABLE IF EXISTS "
				+ Table.T_TOKEN;

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(DROP_TABLE);
			onCreate(db);
		}
	}

	/**
	 * The allow-overdue URI reports the directory type and the other the item type; getType
	 * returns null for any other URI.
	 */
	private static final String MIME_DIR = "vnd.android.cursor.dir/vnd.talvora.account.token";
	private static final String MIME_ITEM = "vnd.android.cursor.item/vnd.talvora.account.token";

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	private static final int TOKEN_ALLOW_OVD = 1000;
	private static final int TOKEN_NOT_ALLOW_OVD = 2000;
	
	static {
		URI_MATCHER.addURI(Table.AUTHORITY, "token/allow_ovd",
				TOKEN_ALLOW_OVD);
		URI_MATCHER.addURI(Table.AUTHORITY, "token/not_allow_ovd",
				TOKEN_NOT_ALLOW_OVD);
	}

	private DatabaseHelper mDBHelper;
	private static final String TAG = TokenProvider.class.getSimpleName();

	/**
	 * Logs instead of throwing, so the caller just sees 0 rows deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		RLog.e(new UnsupportedOperationException());
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (URI_MATCHER.match(uri)) {
		case TOKEN_ALLOW_OVD:
			type = MIME_DIR;
			break;

		case TOKEN_NOT_ALLOW_OVD:
			type = MIME_ITEM;
			break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		RLog.e(new UnsupportedOperationException());
		return null;
	}

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens or creates the database file only on the first
		// getWritableDatabase or getReadableDatabase call, which happens in query.
		mDBHelper = new DatabaseHelper(getContext());
		return false;
	}

	/**
	 * Blocks the calling thread while the service binds and answers. It returns null for an
	 * unknown URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (URI_MATCHER.match(uri)) {
			case TOKEN_ALLOW_OVD:
				try {
					String token = doRequestToken(true);
					ContentValues values = new ContentValues();
					values.put(Table.TOKEN, token);
					// A null where clause rewrites every row; only when the table is still empty
					// does the insert below add the first row, so the table keeps a single row.
					int count = mDBHelper.getWritableDatabase().update(Table.T_TOKEN, values, null, null);
					if (count <= 0) {
						mDBHelper.getWritableDatabase().insert(Table.T_TOKEN, Table._ID, values);
					}
				} catch (IToken.TokenException e1) {
					// On failure nothing is written, so the cursor below returns the last stored
					// token, or no row on first use.
					RLog.e(e1);
				}
				// Projects only the token column, so an exception stored by an earlier
				// not_allow_ovd failure is not seen here.
				cursor = mDBHelper.getReadableDatabase().query(Table.T_TOKEN, new String[] { Table.TOKEN }, null, null, null, null, null);
				break;
			case TOKEN_NOT_ALLOW_OVD:
				try {
					String token = doRequestToken(false);
					ContentValues values = new ContentValues();
					values.put(Table.TOKEN, token);
					int count = mDBHelper.getWritableDatabase().update(Table.T_TOKEN, values, null, null);
					if (count <= 0) {
						mDBHelper.getWritableDatabase().insert(Table.T_TOKEN, Table._ID, values);
					}
					cursor = mDBHelper.getReadableDatabase().query(Table.T_TOKEN,new String[] { Table.TOKEN }, null, null, null, null,null);
				} catch (IToken.TokenException e1) {
					RLog.e(e1);
					// the failure is serialized into the exception column for the client to rethrow
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = null;
					try {
						oos = new ObjectOutputStream(baos);
						oos.writeObject(new IToken.TokenException(e1.getMessage()));
					} catch (IOException e) {
						RLog.e(e);
					}
					ContentValues values = new ContentValues();
					values.put(Table.EXCEPTION, baos.toByteArray());
					try {
						baos.flush();
						baos.close();
						oos.close();
					} catch (IOException e) {
						RLog.e(e);
					}
					// Only the exception column is set; the row's previous token value stays in
					// place.
					int count = mDBHelper.getWritableDatabase().update(Table.T_TOKEN , values, null, null);
					if (count <= 0) {
						mDBHelper.getWritableDatabase().insert(Table.T_TOKEN, Table._ID, values);
					}
					// Column 0 is now a blob, which is what makes getString fail in the client and
					// sends it to deserialization.
					cursor = mDBHelper.getReadableDatabase().query(Table.T_TOKEN, new String[] { Table.EXCEPTION }, null, null, null, null, null);
				}
				break;
			default:
				// The error is logged and not thrown; the method returns a null cursor.
				RLog.e(new IllegalArgumentException("illegal URI: " + uri));
				break;
		}
		return cursor;
	}

	/**
	 * Synchronized on the provider, so concurrent queries run one at a time, each binding its own
	 * TokenService.
	 */
	private synchronized String doRequestToken(boolean allowOverdue) throws IToken.TokenException {

		// Both flags are set and signalled while holding the response's monitor, so the waiting
		// loop below cannot miss a callback that lands before it calls wait.
		class InnerResponse implements IBindable.BindResponse {

			volatile boolean bound;
			volatile boolean failed;

			@Override
			public void onBindSuccessful() {
				Log.i(TAG, "onBindSuccessful:onBindSuccessful");
				synchronized (this) {
					bound = true;
					notifyAll();
				}
			}

			@Override
			public void onBindFailed() {
				synchronized (this) {
					failed = true;
					notifyAll();
				}
			}

		}
		InnerResponse response = new InnerResponse();

		TokenService tokenService = new TokenService(getContext());
		tokenService.bind(response);

		// block until the service is bound or the binding fails
		synchronized (response) {
			// Re-checks both flags after every wake-up; an interrupt is swallowed and the wait
			// resumes, so this returns only after one of the callbacks has run.
			while (!response.bound && !response.failed) {
				try {
					response.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// A failed binding becomes MSG_NO_TOKEN_PROVIDER, which the not_allow_ovd path stores for
		// the client to rethrow.
		if (response.failed) {
			throw new IToken.TokenException(IToken.TokenException.MSG_NO_TOKEN_PROVIDER);
		}
		try {
			// The finally block unbinds whether requestToken returns or throws.
			return tokenService.requestToken(allowOverdue);
		} finally {
			tokenService.unbind();
		}

	}

	/**
	 * Logs and reports 0 rows changed; callers cannot change the stored token this way.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		RLog.e(new UnsupportedOperationException());
		return 0;
	}

}
