/*
 * Collects ad request parameters: a fixed request type, c1 from the caller, and c2 built from the
 * host app's package data. The three-argument constructor must store the activity reference before
 * calling getC2ID, which reads it.
 */
package tv.huan.sdk.ad.javabean;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.ref.WeakReference;


/**
 *	系統數據
 *
 */
public class SysConfig {
	private String appid = "";
	private String requestType = "1";// 请求的xml的type 值不变为 1
	private String c1 = "";
	private String c2 = "";

	private WeakReference<Activity> mActivityRef = null;

	public SysConfig() {
	};

	public SysConfig(Context cxt, String app_id, String adv_point) {
		// The cast throws ClassCastException unless the context is an Activity.
		mActivityRef = new WeakReference<Activity>((Activity) cxt);
		this.c2 = getC2ID(app_id);
		// A null point leaves c1 at its empty default.
		if (adv_point != null) {
			this.c1 = adv_point;
		}
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getC1() {
		return c1;
	}

	public void setC1(String c1) {
		this.c1 = c1;
	}

	public String getC2() {
		return c2;
	}

	public void setC2(String c2) {
		this.c2 = c2;
	}
	
	/**
	 * 通過app_id 返回 C2 參數
	 * 
	 * @param app_id
	 * @return
	 */
	private String getC2ID(String app_id) {
		PackageInfo pf;
		try {
			pf = mActivityRef.get().getPackageManager().getPackageInfo(mActivityRef.get().getPackageName(), 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			pf = null;
		}
		if (pf == null) {
			return null;
		}
		CharSequence name = pf.applicationInfo.loadLabel(mActivityRef.get().getPackageManager());
		// For app id abc, label Player and version code 3, this returns abc^Player^3; when the
		// package is not found it returns null instead, so c2 becomes null.
		return app_id + "^" + name +"^" + pf.versionCode;
	}
}
