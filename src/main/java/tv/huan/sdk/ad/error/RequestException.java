package tv.huan.sdk.ad.error;

import android.util.Log;

/**
 * Carries only the HTTP status code and has no message text.
 */
public class RequestException extends Exception {

	private final int statusCode;

	/**
	 * Constructs a RequestException with specified statusCode.
	 * 
	 * @param statusCode
	 */
	public RequestException(int statusCode) {
		// Every construction logs the status code at info level.
		Log.i("mts http code", "---" +statusCode);
		this.statusCode = statusCode;
	}

	/**
	 * Returns HTTP status code
	 * 
	 * @return statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

}
