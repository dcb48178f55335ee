/*
 * App is a parcelable record of a store app: package and display name, icon URL, provider, rating
 * and rating count, price, size, local and remote versions, update time, description, screenshots,
 * update flag, rank change, a URL and a download count. Most numeric fields start at -1 and keep
 * that value until a setter or a parcel read changes it. The Node part is written first, then this
 * class's fields in a fixed order, and readFromParcel reads them back in that same order. CREATOR
 * rebuilds an App through the private constructor, which starts with a null id and then restores
 * the whole object from the parcel.
 */
package com.talvora.sdk.appstore.node;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class App extends Node{
	private static final long serialVersionUID = 563834692100527381L;
	public static final float DEFAULT_STAR = 3.0f;
	
	private String mPkgName;
	private String mName;
	private String mIconUrl;
	
	private String mProvider;
	/**
	 * The -1 defaults stay in place for any field that no setter or parcel read has filled.
	 */
	private float mRating = -1;
	private int mRatingCount = -1;
	private int mPrice = -1;
	private int mSize = -1;
	private int mLocalVersionCode = -1;
	private int mRemoteVersionCode = -1;
	private String mLocalVersionName;
	private String mRemoteVersionName;
	private String mUpdateTime;
	private String mDesc;
	private int mUpdateFlag = -1;
	
	private int mDownloadCount = -1;
	
	/**
	 * The list is final and never replaced; setScreenshotsUrls and readFromParcel fill it in
	 * place, so a list obtained from getScreenshotsUrls reflects later changes.
	 */
	private final ArrayList<String> mScreenshotsUrls = new ArrayList<String>();
	private int mType = -1;
	
	private int mRankChange;
	private String mRaidersURL;
	
	public App() {
		super(null);
	}
	
	public App(String id) {
		super(id);
	}
	
	private App(Parcel source) {
		// The null id is temporary, because super.readFromParcel restores the Node fields, id
		// included, from the parcel.
		super(null);
		readFromParcel(source);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// A Parcel stores no field names, so each write below must match a read in readFromParcel
		// in position and type; adding a field means adding it at the same point in both methods.
		super.writeToParcel(dest, flag);
		dest.writeString(mPkgName);
		dest.writeString(mName);
		dest.writeString(mIconUrl);
		dest.writeString(mProvider);
		dest.writeFloat(mRating);
		dest.writeInt(mRatingCount);
		dest.writeInt(mPrice);
		dest.writeInt(mSize);
		dest.writeInt(mLocalVersionCode);
		dest.writeInt(mRemoteVersionCode);
		dest.writeString(mLocalVersionName);
		dest.writeString(mRemoteVersionName);
		dest.writeString(mUpdateTime);
		dest.writeString(mDesc);
		dest.writeList(mScreenshotsUrls);
		dest.writeInt(mUpdateFlag);
		dest.writeInt(mRankChange);
		dest.writeString(mRaidersURL);
		dest.writeInt(mDownloadCount);
	}
	
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		mPkgName = source.readString();
		mName = source.readString();
		mIconUrl = source.readString();
		mProvider = source.readString();
		mRating = source.readFloat();
		mRatingCount = source.readInt();
		mPrice = source.readInt();
		mSize = source.readInt();
		mLocalVersionCode = source.readInt();
		mRemoteVersionCode = source.readInt();
		mLocalVersionName = source.readString();
		mRemoteVersionName = source.readString();
		mUpdateTime = source.readString();
		mDesc = source.readString();
		// readList adds to the existing list rather than replacing it; an App built by CREATOR
		// starts empty, but calling this on an App that already has screenshots appends to them.
		source.readList(mScreenshotsUrls, String.class.getClassLoader());
		mUpdateFlag = source.readInt();
		mRankChange = source.readInt();
		mRaidersURL = source.readString();
		mDownloadCount = source.readInt();
	}

	public String getPkgName() {
		return mPkgName;
	}

	public void setPkgName(String mPkgName) {
		this.mPkgName = mPkgName;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public String getProvider() {
		return mProvider;
	}

	public String getIconUrl() {
		return mIconUrl;
	}
	public void setIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}

	public void setProvider(String mProvider) {
		this.mProvider = mProvider;
	}

	public float getRating() {
		return mRating;
	}

	public void setRating(float mRating) {
		this.mRating = mRating;
	}

	public int getRatingCount() {
		return mRatingCount;
	}

	public void setRatingCount(int mRatingCount) {
		this.mRatingCount = mRatingCount;
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int mPrice) {
		this.mPrice = mPrice;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int mSize) {
		this.mSize = mSize;
	}

	public int getLocalVersionCode() {
		return mLocalVersionCode;
	}

	public void setLocalVersionCode(int mVersionCode) {
		this.mLocalVersionCode = mVersionCode;
	}
	
	public int getRemoteVersionCode() {
		return mRemoteVersionCode;
	}
	
	public void setRemoteVersionCode(int mVersionCode) {
		this.mRemoteVersionCode = mVersionCode;
	}

	public String getLocalVersionName() {
		return mLocalVersionName;
	}

	public void setLocalVersionName(String mLocalVersionName) {
		this.mLocalVersionName = mLocalVersionName;
	}
	
	public String getRemoteVersionName() {
		return mRemoteVersionName;
	}
	
	public void setRemoteVersionName(String mRemoteVersionName) {
		this.mRemoteVersionName = mRemoteVersionName;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}

	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String mDesc) {
		this.mDesc = mDesc;
	}

	public int getScreenshotsCount() {
		return mScreenshotsUrls.size();
	}

	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<String> getScreenshotsUrls() {
		return mScreenshotsUrls;
	}

	public void setScreenshotsUrls(List<String> mScreenshotsUrls) {
		this.mScreenshotsUrls.clear();
		// The entries are copied, so later changes to the caller's list do not reach this App.
		this.mScreenshotsUrls.addAll(mScreenshotsUrls);
	}
	
	public void setUpdateFlag(int mUpdateFlag) {
		this.mUpdateFlag = mUpdateFlag;
	}
	
	public int getUpdateFlag() {
		return mUpdateFlag;
	}
	
	public void setRaidersURL(String mRaidersURL) {
		this.mRaidersURL = mRaidersURL;
	}
	
	public String getRaidersURL() {
		return mRaidersURL;
	}
	
	public void setRankChange(int mRankChange) {
		this.mRankChange = mRankChange;
	}
	
	public int getRankChange() {
		return mRankChange;
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {

		@Override
		public App createFromParcel(Parcel source) {
			return new App(source);
		}

		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};

	public void setDownloadCount(int mDownloadCount) {
		this.mDownloadCount = mDownloadCount;
	}
	
	public int getDownloadCount() {
		return mDownloadCount;
	}
	
}
