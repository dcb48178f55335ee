package com.talvora.sdk.download;

/**
 * For replacing url which changes over time.
 */
public interface IVolatileUrl {
	/**
	 * Returns an url that downloading file from.
	 * @return The valid download url
	 */
	public String getVolatileUrl() throws VolatileUrlException;
	
	/**
	 * Thrown when no URL can be produced. The filename lookup then falls back to other sources,
	 * and a request wraps it as a retried DownloadException.
	 */
	public class VolatileUrlException extends Exception {

		private static final long serialVersionUID = -7969654427373083353L;

		public VolatileUrlException() {
		}

		public VolatileUrlException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public VolatileUrlException(String detailMessage) {
			super(detailMessage);
		}

		public VolatileUrlException(Throwable throwable) {
			super(throwable);
		}
	}
}
