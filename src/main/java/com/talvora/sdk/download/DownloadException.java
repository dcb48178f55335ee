/*
 * Checked failure of a download; the constructors forward message and cause to Exception, and the
 * fixed serialVersionUID pins its serialized form.
 */
package com.talvora.sdk.download;

/**
 * 下载异常. The message is shown or compared by the UI, e.g. "Not enough storage space.".
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = 2710545376536117846L;

	public DownloadException(String detailMessage) {
		super(detailMessage);
	}

	public DownloadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DownloadException(Throwable throwable) {
		super(throwable);
	}
}
