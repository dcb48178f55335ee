/*
 * Fetches ad data off the UI thread and hands the outcome to an AdManager. doInBackground
 * downloads the response through HttpConnection and records any failure as an error code.
 * onPostExecute then either parses the text, stores the parsed AdsInformation on the manager and
 * calls notifyAdReceived, or calls notifyAdFailedToReceiveAd. The task drops its manager reference
 * after reporting through it or on cancellation.
 */
package tv.huan.sdk.ad.network;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import tv.huan.sdk.ad.dataprocessing.AdManager;
import tv.huan.sdk.ad.javabean.AdRequest;
import tv.huan.sdk.ad.javabean.AdsInformation;
import tv.huan.sdk.ad.log.AdsLog;
import tv.huan.sdk.ad.utils.AdsUtils;

/**
 * 使用异步任务方式从广告服务器获取xml数据服务
 * 
 */
public class AdServerConnectionTask extends AsyncTask<AdRequest, String, String> {
	/** AdManager 广告数据 */
	private AdManager mAdManager; 

	/** 错误代码 RequestAd */
	private AdRequest.ErrorCode mErrorCode;

	public AdServerConnectionTask(AdManager adManager) {
		mAdManager = adManager;
		// A null code means no failure so far; onPostExecute treats it as the success marker.
		mErrorCode = null;
	}

	@Override
	protected String doInBackground(AdRequest... params) {
		
		// The params array is not read; the request comes from the AdManager.
		String xmlstring = null;
			Activity activity = mAdManager.getActivity();
			if (activity == null) {
				AdsLog.errorLog("doInBackgroud activity is null.");
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
			} else {
				try {
					xmlstring = HttpConnection.getInputStreamFromUrl(activity, mAdManager, this);
				} catch (MalformedURLException e) {
					mErrorCode = AdRequest.ErrorCode.INVALID_REQUEST;
					AdsLog.errorLog("MalformedURLException " + e.getMessage());
				} catch (UnknownHostException e) {
					mErrorCode = AdRequest.ErrorCode.NO_ADSERVICE;
					AdsLog.errorLog("UnknownHostException " + e.getMessage());
				} catch (IOException e) {
					mErrorCode = AdRequest.ErrorCode.NETWORK_ERROR;
					AdsLog.errorLog("IOException " + e.getMessage());
				}
			}
			return xmlstring;
	}

	@Override
	protected void onPostExecute(String result) {
			// AsyncTask runs this on the UI thread, and calls onCancelled instead of this method
			// when the task was cancelled.
			Activity activity = mAdManager.getActivity();
			if (activity == null) {
				AdsLog.errorLog("doInBackgroud activity is null.");
				// With no activity, the code is recorded but no listener is notified.
				mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
			} else if (!activity.isFinishing() && AdsUtils.isRootActivity(activity)) {
				// A null result with no recorded error also lands in the failure branch, passing a
				// null code to the manager.
				if (mErrorCode == null && result != null) {
					if (fillAdsResponseInformation(result)) {
						mAdManager.notifyAdReceived();
					} else {
						mErrorCode = AdRequest.ErrorCode.XMLPULL_ERROR;
						mAdManager.notifyAdFailedToReceiveAd(mErrorCode);
						AdsLog.errorLog("No correspondence advertising id advertising!");
					}
					// After releasing the manager, this instance cannot report again.
					mAdManager = null;
				} else {
					AdsLog.errorLog("onPostExecute failed");
					mAdManager.notifyAdFailedToReceiveAd(mErrorCode);
					mAdManager = null;
				}
			} else {
					// A finishing or non-root activity gets no callback at all, and the manager
					// reference is kept.
					AdsLog.errorLog("Send request was forced to stop advertising!");
			}
	}

	@Override
	protected void onCancelled() {
		AdsLog.infoLog("Cancel AsyncTask in AdServerConnectionTask.");
		mErrorCode = AdRequest.ErrorCode.INTERNAL_ERROR;
		mAdManager = null;
	}

	/**
	 * 数据转化，将防问网络所得数据转换当前界面中所需要的数据
	 * @param xml
	 * @return
	 */
	private Boolean fillAdsResponseInformation(String xml) {
		Boolean bl = false;
		AdsInformation ads =AdsUtils.parseXML(xml);
		// The parse is accepted only when it succeeded without an error flag and either has a
		// resource path or has resource type T, in any letter case.
		if (ads != null && !ads.getErrorType() && (ads.getAdsPath() != null || ads.getAdsResourceType().equalsIgnoreCase("T"))) {
			String adsPath = ads.getAdsPath();
			// The file name comes from the last component of the path, as returned by
			// AdsUtils.lastPathComponent.
			ads.setAdsFileName(AdsUtils.lastPathComponent(adsPath));
			mAdManager.setmAdsInformation(ads);
			bl = true;
		}
		return bl;
	}

/**
 * JSON response text in a response/data/content layout; its content entries carry the fields of
 * ContentModel and a nested ldp object with the fields of LdpModel.
 */
String response="{\"response\": {\"result\": \"200\",\"errorInfo\": \"成功\",\"data\": {\"class\": \"N\",\"width\": \"1280\",\"pid\": \"HUAN-SDK-TPHCGG\",\"height\": \"720\",\"interval\": \"0\",\"showTime\": \"5\",\"location\": \"-1\",\"content\": [{\"src\": \"http://192.168.80.142:8080/videoweb/a.jpg\",\"type\": \"I\",\"position\": \"\",\"ldptype\": \"\",\"ldp\": {\"URL\": \"\",\"ViewType\": \"\",\"APPID\": \"\",\"TBDAPPID\": \"\",\"Package\": \"\",\"Activity\": \"\"},\"length\": \"5\",\"clickm\":\"\",\"pvm\": \"http: //adstest.vendor.example/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\",\"pvtpm\": \"http: //v.adtv.mzhen.com/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\"},{\"src\": \"http://192.168.80.142:8080/videoweb/b.jpg\",\"type\": \"I\",\"position\": \"\",\"ldptype\": \"\",\"ldp\": {\"URL\": \"\",\"ViewType\": \"\",\"APPID\": \"\",\"TBDAPPID\": \"\",\"Package\": \"\",\"Activity\": \"\"},\"length\": \"5\",\"clickm\":\"\",\"pvm\": \"http: //adstest.vendor.example/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\",\"pvtpm\": \"http: //v.adtv.mzhen.com/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\"},{\"src\": \"http://192.168.80.142:8080/videoweb/c.jpg\",\"type\": \"I\",\"position\": \"\",\"ldptype\": \"\",\"ldp\": {\"URL\": \"\",\"ViewType\": \"\",\"APPID\": \"\",\"TBDAPPID\": \"\",\"Package\": \"\",\"Activity\": \"\"},\"length\": \"5\",\"clickm\":\"\",\"pvm\": \"http: //adstest.vendor.example/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\",\"pvtpm\": \"http: //v.adtv.mzhen.com/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\"},{\"src\": \"http://192.168.80.142:8080/videoweb/d.jpg\",\"type\": \"I\",\"position\": \"\",\"ldptype\": \"\",\"ldp\": {\"URL\": \"\",\"ViewType\": \"\",\"APPID\": \"\",\"TBDAPPID\": \"\",\"Package\": \"\",\"Activity\": \"\"},\"length\": \"5\",\"clickm\":\"\",\"pvm\": \"http: //adstest.vendor.example/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\",\"pvtpm\": \"http: //v.adtv.mzhen.com/x.gif?ao=1^p=193^l=155^k=52^app=^c1=^c2=123456789\"}]}}}";
	
}
