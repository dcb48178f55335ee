/*
 * DldItem is a parcelable record of one download. It holds the package and display name, creation
 * time, the folder and file name of the downloaded file, the download state and package type, an
 * md5 string, downloaded and total byte counts, speed, and local and target version codes. A new
 * item starts in QUEUING with type UNKNOW and both version codes set to UNKNOW_VERSION_CODE.
 * Parcelling writes the Node part first and then these fields, with the enums sent as their
 * constant names. The private constructor, used by CREATOR, reads them back in the same order.
 */
package com.talvora.sdk.appstore.node;

import android.os.Parcel;
import android.os.Parcelable;

public class DldItem extends Node{
	private static final long serialVersionUID = -7547625825992961670L;
	
	/**
	 * This is the default for both version codes until a setter or a parcel read sets them.
	 */
	public static final int UNKNOW_VERSION_CODE = -1;

	
	public enum DldState{
		/**
		 * In InstallOperator, only COMPLETE starts an install, through its download listener.
		 */
		QUEUING, DOWNLOADING, PAUSED, ERROR, COMPLETE, DELETE
	}
	
	public enum PkgType{
		/**
		 * InstallOperator converts these to InstallType by name, so each constant except UNKNOW
		 * needs an InstallType of the same name; UNKNOW is refused before that conversion.
		 */
		UNKNOW, APK, INCREMENT_APK, ZIP, INCREMENT_ZIP
	}
	
	private String mPkgName;
	private String mName;
	
	private long mCreateTime;
	
	/**
	 * Holds only the folder; InstallOperator adds a separator and mFilename to get the full file
	 * path.
	 */
	private String mDldPath;
	private String mFilename;
	
	private DldState mDldState = DldState.QUEUING;
	private PkgType mPkgType = PkgType.UNKNOW;
	private String mMd5;
	
	private long		mDldedSize;
	private long 		mTotalSize;
	private int			mDldSpeed;
	
	private int mLocalVersionCode = UNKNOW_VERSION_CODE;
	private int mTargetVersionCode = UNKNOW_VERSION_CODE; //the target version
	
	public DldItem() {
		super(null);
	}
	
	public DldItem(String id) {
		super(id);
	}
	
	private DldItem(Parcel source) {
		super(null);
		readFromParcel(source);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		super.writeToParcel(dest, flag);
		dest.writeString(mPkgName);
		dest.writeString(mName);
		dest.writeLong(mCreateTime);
		dest.writeString(mDldPath);
		dest.writeString(mFilename);
		// Enums are written by name and turned back with valueOf, so both sides must use the same
		// constant names; a null state or type set through the setters makes toString throw
		// NullPointerException here.
		dest.writeString(mDldState.toString());
		dest.writeString(mPkgType.toString());
		dest.writeString(mMd5);
		dest.writeLong(mDldedSize);
		dest.writeLong(mTotalSize);
		dest.writeInt(mDldSpeed);
		dest.writeInt(mLocalVersionCode);
		dest.writeInt(mTargetVersionCode);
	}
	
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		mPkgName = source.readString();
		mName = source.readString();
		mCreateTime = source.readLong();
		mDldPath = source.readString();
		mFilename = source.readString();
		// valueOf throws IllegalArgumentException if the name read back matches no constant.
		mDldState = DldState.valueOf(source.readString());
		mPkgType = PkgType.valueOf(source.readString());
		mMd5 = source.readString();
		mDldedSize = source.readLong();
		mTotalSize = source.readLong();
		mDldSpeed = source.readInt();
		mLocalVersionCode = source.readInt();
		mTargetVersionCode = source.readInt();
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



	public void setName(String mName) {
		this.mName = mName;
	}



	public long getCreateTime() {
		return mCreateTime;
	}



	public void setCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}



	public String getDldPath() {
		return mDldPath;
	}



	public void setDldPath(String mDldPath) {
		this.mDldPath = mDldPath;
	}
	
	
	
	public void setFilename(String filename) {
		mFilename = filename;
	}
	
	public String getFilename() {
		return mFilename;
	}
	


	public DldState getDldState() {
		return mDldState;
	}



	public void setDldState(DldState dldState) {
		this.mDldState = dldState;
	}
	
	public PkgType getPkgType() {
		return mPkgType;
	}

	public void setPkgType(PkgType type) {
		mPkgType = type;
	}
	


	public String getMd5() {
		return mMd5;
	}



	public void setMd5(String mMd5) {
		this.mMd5 = mMd5;
	}



	public long getDldedSize() {
		return mDldedSize;
	}



	public void setDldedSize(long mDldedSize) {
		this.mDldedSize = mDldedSize;
	}



	public long getTotalSize() {
		return mTotalSize;
	}



	public void setTotalSize(long mTotalSize) {
		this.mTotalSize = mTotalSize;
	}



	public int getDldSpeed() {
		return mDldSpeed;
	}



	public void setDldSpeed(int mDldSpeed) {
		this.mDldSpeed = mDldSpeed;
	}
	
	public void setLocalVersionCode(int versionCode) {
		mLocalVersionCode = versionCode;
	}
	
	public int getLocalVersionCode() {
		return mLocalVersionCode;
	}
	
	public void setTargetVersionCode(int versionCode) {
		mTargetVersionCode = versionCode;
	}
	
	public int getTargetVersionCode() {
		return mTargetVersionCode;
	}



	public static final Parcelable.Creator<DldItem> CREATOR = new Parcelable.Creator<DldItem>() {
		
		@Override
		public DldItem createFromParcel(Parcel source) {
			return new DldItem(source);
		}

		@Override
		public DldItem[] newArray(int size) {
			return new DldItem[size];
		}
	};


}
