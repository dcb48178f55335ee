/*
 * InstalledAppInfo is a mutable holder for one installed application. It keeps the platform
 * ApplicationInfo alongside a separately set name, package name, icon, version name, size, and
 * first and last update times. No field is derived from the ApplicationInfo here, so the caller
 * must fill each one. It is not a Node and has no parcel support.
 */
package com.talvora.sdk.appstore.node;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class InstalledAppInfo {
	private ApplicationInfo mAppInfo;
	private String mName;
	private String mPkgName;
	/**
	 * This is a live Drawable reference, so keeping these objects alive also keeps their icons in
	 * memory.
	 */
	private Drawable mIcon;
	private String mVersionName;
	private long mSize;
	private long mFirstTime;
	private long mLastUpdateTime;
	
	public void setFirstTime(long mFirstTime) {
		this.mFirstTime = mFirstTime;
	}
	
	public long getFirstTime() {
		return mFirstTime;
	}
	
	public void setLastUpdateTime(long mLastUpdateTime) {
		this.mLastUpdateTime = mLastUpdateTime;
	}
	
	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}
	
	public void setAppInfo(ApplicationInfo mAppInfo) {
		this.mAppInfo = mAppInfo;
	}
	
	public ApplicationInfo getAppInfo() {
		return mAppInfo;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getPkgName() {
		return mPkgName;
	}

	public void setPkgName(String mPkgName) {
		this.mPkgName = mPkgName;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable mIcon) {
		this.mIcon = mIcon;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public void setVersionName(String mVersionName) {
		this.mVersionName = mVersionName;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long mSize) {
		this.mSize = mSize;
	}
}
