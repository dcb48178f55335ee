/*
 * Describes one download: its id, its source, and its progress. A Builder fixes the id and
 * creation time and takes either a fixed URL or an IVolatileUrl plus an optional path, filename
 * and total size, then build() copies them into a new instance. Anyone can read the values through
 * the getters, but only code in the download package can change the URL, path, filename, sizes and
 * speed through the setters while the download runs.
 */
package com.talvora.sdk.download;

import junit.framework.Assert;

/**
 * 下载属性
 */
public class DownloadProperty {
	/**
	 * Set by Builder(String, IVolatileUrl) or setVolatileUrl; left null when only the fixed-URL
	 * constructor is used.
	 */
	private IVolatileUrl mVolatileUrl;
	private String mFixedUrl;
	/**
	 * 唯一标识
	 */
	private String mId;
	private long mTotalSize;
	/**
	 * Not taken from the Builder: it and mDownloadSpeed start at 0 and change only through their
	 * package-private setters.
	 */
	private long mDownloadedSize;
	private String mFilename;
	private String mDownloadPath;
	private int mDownloadSpeed;
	private long mCreateTime;
	
	/**
	 * Private, so an instance can only be made by Builder.build(), which passes itself in.
	 */
	private DownloadProperty(Builder builder) {
		mId = builder.mId;
		mFixedUrl = builder.mFixedUrl;
		mVolatileUrl = builder.mVolatileUrl;
		mDownloadPath = builder.mDownloadPath;
		mFilename = builder.mFilename;
		mTotalSize = builder.mTotalSize;
		mCreateTime = builder.mCreateTime;
	}

	public IVolatileUrl getVolatileUrl() {
		return mVolatileUrl;
	}

	public String getFixedUrl() {
		return mFixedUrl;
	}
	
	void setFixedUrl(String fixedUrl) {
		mFixedUrl = fixedUrl;
	}
	
	public String getId() {
		return mId;
	}

	public String getDownloadPath() {
		return mDownloadPath;
	}
	
	void setDownloadPath(String path) {
		mDownloadPath = path;
	}

	public String getFilename() {
		return mFilename;
	}
	
	void setFilename(String filename) {
		mFilename = filename;
	}

	public long getTotalSize() {
		return mTotalSize;
	}
	
	void setTotalSize(long totalSize) {
		mTotalSize = totalSize;
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}
	
	void setDownloadedSize(long downloadedSize) {
		mDownloadedSize = downloadedSize;
	}

	public int getDownloadSpeed() {
		return mDownloadSpeed;
	}
	
	public long getCreateTime() {
		return mCreateTime;
	}

	void setDownloadSpeed(int speed) {
		mDownloadSpeed = speed;
	}
	
	public static final class Builder {
		public long mCreateTime;
		private IVolatileUrl mVolatileUrl;
		private String mFixedUrl;
		private String mId;
		/**
		 * Stays -1 unless setTotalSize is called, and is copied into the property unchanged.
		 */
		private long mTotalSize = -1;
		private String mFilename;
		private String mDownloadPath;

		public Builder(String id, IVolatileUrl volatileUrl) {
			// The id is the only required value; a null URL of either kind is accepted as given.
			Assert.assertNotNull(id);
			// Stamped when the Builder is created, not when build() runs; setCreateTime replaces
			// it.
			mCreateTime = System.currentTimeMillis();
			mId = id;
			mVolatileUrl = volatileUrl;
		}
		
		public Builder(String id, String fixedUrl) {
			Assert.assertNotNull(id);
			mCreateTime = System.currentTimeMillis();
			mId = id;
			mFixedUrl = fixedUrl;
		}
		
		public Builder setVolatileUrl(IVolatileUrl volatileUrl) {
			mVolatileUrl = volatileUrl;
			return this;
		}
		
		public Builder setDownloadPath(String downloadPath) {
			mDownloadPath = downloadPath;
			return this;
		}
		
		public Builder setFilename(String filename) {
			mFilename = filename;
			return this;
		}
		
		public Builder setTotalSize(long size) {
			mTotalSize = size;
			return this;
		}
		
		public Builder setCreateTime(long createTime) {
			mCreateTime = createTime;
			return this;
		}
		
		public DownloadProperty build() {
			return new DownloadProperty(this);
		}
	}
}
