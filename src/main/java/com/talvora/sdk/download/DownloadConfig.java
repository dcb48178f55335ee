/*
 * Settings handed to downloads: a folder under external storage plus default filename, retry and
 * progress-throttle values; only the folder has a setter, the rest keep their defaults.
 */
package com.talvora.sdk.download;

import android.os.Environment;

import java.io.File;

/**
 * 下载配置
 */
public class DownloadConfig {
	private static final String DEFAULT_DOWNLOAD_DIR = "download";
	private static final String DEFAULT_FILENAME = "download.tmp";
	/**
	 * With 3 attempts and 3000 ms between them, a transfer that always fails stops after two
	 * waits, 6 seconds in all.
	 */
	private static final int DEFAULT_RETRY_TIMES = 3;
	private static final long DEFAULT_RETRY_WAIT_TIME = 3000;
	private static final long DEFAULT_MIN_PROGRESS_STEP = 4096;
	private static final long DEFAULT_MIN_PROGRESS_TIME = 1000;

	private String mDownloadPath;
	private String mDefaultFilename = DEFAULT_FILENAME;
	private int mRetryTimes = DEFAULT_RETRY_TIMES;
	private long mRetryWaitTime = DEFAULT_RETRY_WAIT_TIME;
	private long mMinProgressStep = DEFAULT_MIN_PROGRESS_STEP;
	private long mMinProgressTime = DEFAULT_MIN_PROGRESS_TIME;

	private DownloadConfig() {
		// The path is computed once here: the external storage root, the platform separator, then
		// download.
		mDownloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DEFAULT_DOWNLOAD_DIR;
	}

	/**
	 * A new config on every call, so a caller's setDownloadPath touches no other config.
	 */
	public static DownloadConfig defaultConfig() {
		return new DownloadConfig();
	}

	public void setDownloadPath(String downloadPath) {
		mDownloadPath = downloadPath;
	}

	/**
	 * Returns the folder path only; no directory is created here.
	 */
	public String getDownloadPath() {
		return mDownloadPath;
	}

	/**
	 * Used when neither the response nor the URL gives a filename.
	 */
	public String getDefaultFilename() {
		return mDefaultFilename;
	}

	/**
	 * Attempts per transfer, counting the first one.
	 */
	public int getRetryTimes() {
		return mRetryTimes;
	}

	/**
	 * Milliseconds between two attempts.
	 */
	public long getRetryWaitTime() {
		return mRetryWaitTime;
	}

	/**
	 * Bytes that must arrive between two progress reports.
	 */
	public long getMinProgressStep() {
		return mMinProgressStep;
	}

	/**
	 * Milliseconds that must pass between two progress reports.
	 */
	public long getMinProgressTime() {
		return mMinProgressTime;
	}
}
