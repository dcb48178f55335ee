/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), which is not served.
 * Only the members the app calls.
 *
 * There is no update server. The check reads the SharedPreferences file "umeng_update_standin"
 * of the app: when it holds both the string "update_log" (the new version's text) and the string
 * "path" (the URL of the new package), the check answers status 0 (update available) with them;
 * otherwise it answers status 1 (no update). As with the real service, the answer comes later on
 * the main thread, to the listener set at that time (callers may set it after calling update).
 * The auto-popup and Wi-Fi-only settings change nothing here: this stand-in has no
 * dialog of its own and no network check.
 */
package com.umeng.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	public static final String PREFS = "umeng_update_standin";
	public static final String KEY_UPDATE_LOG = "update_log";
	public static final String KEY_PATH = "path";

	/**
	 * This stub only ever answers these two statuses, never the no-Wi-Fi or timeout statuses that
	 * the Umeng SDK also reports.
	 */
	private static final int STATUS_YES = 0;
	private static final int STATUS_NO = 1;

	private static UmengUpdateListener sListener;

	public static void update(Context context) {
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				String log = sp.getString(KEY_UPDATE_LOG, null);
				String path = sp.getString(KEY_PATH, null);
				UmengUpdateListener listener = sListener;
				if (listener == null) {
					return;
				}
				if (log != null && path != null) {
					listener.onUpdateReturned(STATUS_YES, new UpdateResponse(log, path));
				} else {
					listener.onUpdateReturned(STATUS_NO, null);
				}
			}
		});
	}

	/** No dialog of its own here: nothing to pop up. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	/** No network check here: nothing to restrict. */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}
}
