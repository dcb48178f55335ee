/*
 * Client-side factories for IToken that fetch a token from TokenProvider through the
 * ContentResolver. The allowOverdue argument of requestToken is ignored; the URI chosen by the
 * factory decides the mode. The allow-overdue variant never throws and falls back to
 * DEFAULT_TOKEN, while the strict variant throws a TokenException when there is no provider, no
 * row or a stored failure. It detects a stored failure by column 0 being a blob and rebuilds the
 * exception from it.
 */
package com.talvora.sdk.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.talvora.sdk.utils.RLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Collections;

public class Tokens {

	protected static final String TAG = Tokens.class.getSimpleName();
	private static final String DEFAULT_TOKEN = "DEFAULT_TOKEN_PLACEHOLDER";
	/**
	 * Authority and paths must equal Table.AUTHORITY and the URI_MATCHER paths in TokenProvider.
	 */
	private static final String URI_ALLOW_OVD = "content://talvora.app.providers.account.token/token/allow_ovd";
	private static final String URI_NOT_ALLOW_OVD = "content://talvora.app.providers.account.token/token/not_allow_ovd";

	public static IToken allowOverdueToken(final Context context) {
		String pkgName = context.getPackageName();
		// For this one package name no query is made and the fixed DEFAULT_TOKEN is always
		// returned.
		if ("com.talvora.tvplay".equals(pkgName)){
			return new IToken() {

				@Override
				public String requestToken(boolean allowOverdue)throws TokenException {
					return DEFAULT_TOKEN;
				}
			};
		}else{
			return new IToken() {
				@Override
				public String requestToken(boolean allowOverdue) throws TokenException {
					Uri uri = Uri.parse(URI_ALLOW_OVD);
					// Blocks until the provider has bound TokenService and answered.
					Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null) {
						try {
							// Only the first row is read; the provider keeps just one.
							if (cursor.moveToNext()) {
								return cursor.getString(0);
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
					// Reached when there is no provider (null cursor) or no stored row, so this
					// variant hands back DEFAULT_TOKEN rather than throwing.
					return DEFAULT_TOKEN;
				}
			};
		}
	}

	public static IToken notAllowOverdueToken(final Context context) {
		return new IToken() {

			@Override
			public String requestToken(boolean allowOverdue) throws TokenException {
				Uri uri = Uri.parse(URI_NOT_ALLOW_OVD);
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

				// A null cursor means no provider answered for the authority.
				if (cursor == null) throw new TokenException(TokenException.MSG_NO_TOKEN_PROVIDER);
				try {
					if (cursor.moveToNext()) {
						String token = null;
						try {
							// For a stored token this returns the text, which may be null if the
							// row's token column was never set.
							token = cursor.getString(0);
						} catch (SQLiteException e) {
							// the column holds a serialized exception instead of a token
							byte[] data = cursor.getBlob(0);
							ByteArrayInputStream bais = new ByteArrayInputStream(data);
							try {
								// only the classes a serialized TokenException is made of are read
								ObjectInputStream ois = new ObjectInputStream(bais) {
									@Override
									protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
										Class<?> c = super.resolveClass(desc);
										// The isAssignableFrom test accepts TokenException and its
										// superclasses; any other class raises
										// InvalidClassException, which the IOException handler
										// turns into a TokenException.
										if (c.isAssignableFrom(TokenException.class) || c == StackTraceElement.class
												|| c == StackTraceElement[].class || c == Collections.emptyList().getClass()) {
											return c;
										}
										throw new InvalidClassException(desc.getName(), "not part of a TokenException");
									}
								};
								// The stored exception itself is thrown to the caller, with the
								// message the provider saved.
								throw (TokenException) ois.readObject();
							} catch (StreamCorruptedException e1) {
								RLog.e(e1);
								throw new TokenException(e1);
							} catch (IOException e1) {
								RLog.e(e1);
								throw new TokenException(e1);
							} catch (ClassNotFoundException e1) {
								RLog.e(e1);
								throw new TokenException(e1);
							}
						}
						return token;
					} else {
						// An empty cursor is reported as a TokenException instead of returning
						// null.
						throw new TokenException("cursor has no data!!!");
					}
				} finally {
					// Runs on every path, including the exceptions thrown from inside the row
					// handling.
					cursor.close();
				}
			}
		};
	}
}
