package tv.huan.sdk.ad.log;

import android.util.Log;

/**
 * Log 日志
 * 
 */
public final class AdsLog {

	/** Log TAG */
	private static final String TAG = "Huan Ads";

	/** 私有构造方法，保护类初始化 */
	private AdsLog() {

	}

	/**
	 * 调试日志 <br/>
	 * 日志级别 {@link android.util.Log#DEBUG}
	 * 
	 * @param msg
	 *            消息内容
	 */
	public static void debugLog(String msg) {
		// All three levels share one tag, so filtering logcat by it shows every SDK message.
		Log.d(TAG, msg);
	}

	/**
	 * 错误日志 <br/>
	 * 日志级别 {@link android.util.Log#ERROR}
	 * 
	 * @param msg
	 *            消息内容
	 */
	public static void errorLog(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * 普通信息日志 <br/>
	 * 
	 * 日志级别 {@link android.util.Log#INFO}
	 * 
	 * @param msg
	 *            消息内容
	 */
	public static void infoLog(String msg) {
		Log.i(TAG, msg);
	}

}
