/*
 * Derives the installers' working folders from one base path under /sdcard, which setAppPath can
 * replace. getUnzipPath only builds its path, while getUpdateDir also creates the folder when it
 * is missing. getSdCardPath returns the external storage root when storage is mounted, otherwise a
 * fixed "/sdcard/".
 */
package com.talvora.sdk.install;

import android.os.Environment;

import java.io.File;

/**
 * 安装者配置
 */
public class InstallConfig {
    public static final String DEFAULT_UPGRADE_PATH = "/sdcard/.talvora/upgrade";
    public static final String DEFAULT_UNZIP_PATH = "/sdcard/.talvora/unzip";

    public static final String UNZIP = "unzip";
	public static final String UPGRADE = "upgrade";
	public static final String EXT = ".apk";
	private String mPath = "/sdcard/.talvora";
	
	public void setAppPath(String path) {
		// Because the getters use String.valueOf, a null path here produces folders under the text
		// "null".
		mPath = path;
	}
	
	public String getUnzipPath() {
		return new StringBuilder(String.valueOf(mPath)).append(File.separator).append(UNZIP).toString();
	}
	
	public String getUpdateDir(){
		String dir = new StringBuilder(String.valueOf(mPath)).append(File.separator).append(UPGRADE).toString();
		File f = new File(dir);
		if(!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}
	
	public String getSdCardPath() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return "/sdcard/";
	}
}
