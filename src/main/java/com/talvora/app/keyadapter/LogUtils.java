/*
 * Thin static wrappers over android.util.Log; info and warning lines are written in every build,
 * whatever Const.DEBUG holds.
 */
package com.talvora.app.keyadapter;

import android.util.Log;

/**
 * Verbose and debug logs are written only when Const.DEBUG is set.
 */
public class LogUtils {

	public static void LOGV(String tag, String msg) {
		if (Const.DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void LOGD(String tag, String msg) {
		if (Const.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void LOGI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LOGW(String tag, String msg) {
		Log.w(tag, msg);
	}
}
