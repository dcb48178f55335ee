/*
 * Checked exception that carries one of the fixed messages below and is passed by the installers
 * to InstallResponse.onFailed. The file-not-exist message ends in a space because the installers
 * append the missing file's absolute path to it.
 */
package com.talvora.sdk.install;

/**
 * 安装出错
 */
public class InstallException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public static final String MSG_FILE_NOT_EXIST = "File not exist ";
	public static final String MSG_CANNOT_UPGRADE = "cannot find the apk to upgrade.";
	public static final String MSG_DECOMPRESS_ERROR = "decompress apk error !!";
	public static final String MSG_MAKE_APK_ERROR = "make apk error.";
	public static final String MSG_SERVICE_NOT_EXIST = "Daemon installer service is not exist";
	public static final String MSG_INSTALL_REPEAT = "install repeat";
	public static final String MSG_FILE_ERROR = "file rw error";
	public static final String MSG_SD_INVALID = "no SD card, or unusable .";
	public static final String MSG_UNKNOW_ERROR = "unknow client error!!!";
	/**
	 * DaemonInstaller picks one of these three from the platform's install return code; any other
	 * failing code gets the unknown-error message.
	 */
	public static final String MSG_INSTALL_FAILED_INVALID_APK = "install failed apk invalid.";
	public static final String MSG_INSTALL_FAILED_INSUFFICIENT_STORAGE="storage not enough to install";
	public static final String MSG_INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = "apk certificates inconsistent.";
	
	public InstallException() {
        super();
    }
	
	public InstallException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
	
	public InstallException(String detailMessage) {
        super(detailMessage);
    }
	
	public InstallException(Throwable throwable) {
        super(throwable);
    }
}
