/*
 * Exception type carrying an optional message and cause; because it extends Throwable directly, a
 * catch block for Exception does not catch it.
 */
package tv.huan.sdk.ad.error;

public class GetCookieException extends Throwable {

	private static final long serialVersionUID = 668175048072424336L;

	public GetCookieException() {
		super();
	}

	public GetCookieException(String message) {
		super(message);
	}

	public GetCookieException(String message, Throwable cause) {
		super(message, cause);
	}

	public GetCookieException(Throwable cause) {
		super(cause);
	}

}
