/*
 * Sends a click report. Builder stores the report URL and sets the shared static AdManager, and
 * build() composes the request string. Only when the URL is non-null does it start a thread, which
 * sends the request while holding AdView.mylock. Because adManager is static, the most recent
 * Builder decides which manager every pending thread reads when it runs.
 */
package tv.huan.sdk.ad.log;

import android.app.Activity;

import java.io.IOException;
import java.net.MalformedURLException;

import tv.huan.sdk.ad.dataprocessing.AdManager;
import tv.huan.sdk.ad.network.HttpConnection;
import tv.huan.sdk.ad.utils.AdsUtils;
import tv.huan.sdk.ad.view.AdView;

/**
 * 点击的广告信息统计上传工作者 
 * 
 */
public final class AdsUploadClickLog {

	/** 获取相关信息的管理者 */
	private static AdManager adManager = null;

	/** 请求连接 */
	private String mRequestString = null;

	/**
	 * 点击的广告信息统计上传构造函数 使用此构造函数必须引用一个有效的
	 * {@link AdsUploadClickLog.Builder} 对象
	 * 
	 * @param builder
	 *            这是一个有效的{@link AdsUploadClickLog.Builder}上传构建器对象参数.
	 */
	private AdsUploadClickLog(Builder builder) {
		// A null URL yields no thread and no error report.
		if (createRequestString(builder))
			new Thread(new Connection()).start();
	}

	/**
	 * 新建一个请求字符串，并缓存到变量
	 * 
	 * @param b
	 *            {@link AdsUploadClickLog.Builder} 上传构建器对象
	 * @return 新建请求字符串成功 为true 反之为false
	 */
	private Boolean createRequestString(Builder b) {
		Boolean bl = false;
		if (b.pvurl == null)
			bl = false;
		else {
			StringBuffer sb = new StringBuffer(b.pvurl);
			sb.append("^$mz^r=");
			// For a URL u, the request becomes u^$mz^r= followed by the app page id.
			sb.append(AdsUtils.getAppPageID(adManager));
			mRequestString = sb.toString();
			bl = true;
		}
		return bl;
	}

	/** 上传构建器对象 */
	public static class Builder {
		/** 上传链接 */
		private String pvurl = null;

		/**
		 * 上传构建器对象构造函数
		 * 
		 * @param pvurl
		 * @param adm
		 */
		public Builder(String pvurl, AdManager adm) {
			this.pvurl = pvurl;
			adManager = adm;
		}

		/**
		 * 构建一个新的{@link AdsUploadClickLog}点击广告上传工作对象
		 * 
		 * @return 一个新的{@link AdsUploadClickLog}对象
		 */
		public AdsUploadClickLog build() {
			return new AdsUploadClickLog(this);
		}
	}

	/** 点击统计日志上传链接 */
	class Connection implements Runnable {
		public void run() {
			// Holding the shared lock serializes this upload with other code that locks
			// AdView.mylock, such as the PV upload.
			synchronized (AdView.mylock) {
				try {
					Activity activity = adManager.getActivity();
					if (activity != null) {
						HttpConnection.getOnclickUrlLog(mRequestString,
								activity);
					}
				} catch (MalformedURLException e) {
					// Failures are only logged; no listener is notified.
					AdsLog.errorLog("MalformedURLException "
							+ e.getMessage());
				} catch (IOException e) {
					AdsLog.errorLog("IOException " + e.getMessage());
				}
			}
		}
	}

}
