package tv.huan.sdk.ad.log;

import android.app.Activity;

import tv.huan.sdk.ad.dataprocessing.AdManager;
import tv.huan.sdk.ad.javabean.AdRequest;
import tv.huan.sdk.ad.network.HttpConnection;
import tv.huan.sdk.ad.utils.AdsUtils;
import tv.huan.sdk.ad.view.AdView;

/**
 * 短显示的广告上传收集工作者，收集前获取 Cookie
 * {@link HttpConnection#getUrlCookie(Activity, String)}
 * 
 */
final public class AdsUploadPVLog {
	/** 获取相关信息的管理者 */
	private static AdManager adManager = null;

	/** 错误代码 RequestAd */
	private AdRequest.ErrorCode mErrorCode;

	/** 请求连接 */
	private String mRequestString = null;

	/**
	 * 上传广告对象构造函数 使用此构造函数必须引用一个有效的
	 * {@link AdsUploadPVLog.Builder} 对象
	 * 
	 * @param builder
	 *            这是一个有效的{@link AdsUploadPVLog.Builder}构建器对象的引用
	 */
	private AdsUploadPVLog(Builder builder) {
		if (createRequestString(builder))
			new Thread(new Connection()).start();
	}

	/**
	 * 新建一个请求字符串，并缓存到变量
	 * 
	 * @param b
	 *            {@link AdsUploadPVLog.Builder} 上传构建器对象
	 * @return 新建请求字符串成功 为true 反之为false
	 */
	private Boolean createRequestString(Builder b) {
		Boolean bl = false;
		if (b.pvurl == null)
			bl = false;
		else {
			StringBuffer sb = new StringBuffer(b.pvurl);
			// For base URL B and page ID P this builds B^$mz^d=^r=P. The d value is always empty.
			sb.append("^$mz^d="); // 读，d代表read
			sb.append("");
			sb.append("^r=");
			sb.append(AdsUtils.getAppPageID(adManager)); // 获得app的page_id
			mRequestString = sb.toString();
			bl = true;
		}
		return bl;
	}

	/** 上传AdS对象的上传构建器------更加READ数据。 */
	public static class Builder {

		/** 这是一个有效的 pv上传链接 */
		private String pvurl = null;

		/**
		 * 新建构建器，并传入一个有效的pvlog URL，注意不要为空，不要为空。
		 * 
		 * @param pvurl
		 *            pvurl
		 * @param adm
		 *            adm
		 */
		public Builder(String pvurl, AdManager adm) {
			this.pvurl = pvurl;
			// adManager is static, so a new Builder replaces the manager for every pending upload.
			adManager = adm;
		}

		/**
		 * 构建上传构建对象{@link AdsUploadPVLog}
		 * 
		 * @return 一个新的{@link AdsUploadPVLog}
		 */
		public AdsUploadPVLog build() {
			return new AdsUploadPVLog(this);
		}
	}

	/** PV log */
	class Connection implements Runnable {
		public void run() {
			// Shares AdView.mylock with click uploads, so the two kinds never run at the same
			// time.
			synchronized (AdView.mylock) {
				try {
					Activity activity = adManager.getActivity();
					if (activity != null) {
						// The cookie is fetched for the request URL first, then stored against
						// that same URL.
						String cookie = HttpConnection.getUrlCookie(activity,
								mRequestString);
						AdsUtils.setCookie(activity, cookie, mRequestString);
					}
				} catch (Exception e) {
					AdsLog.errorLog("IOException " + e.getMessage());
					mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
					adManager.notifyAdFailedToReceiveAd(mErrorCode);
				}
			}
		}
	}
}
