/*
 * Shared request state: subclass constructors set the action and the parser that writes the
 * request as JSON, and https selects the transport.
 */
package tv.huan.sdk.uc.vo;

import tv.huan.sdk.uc.parser.BaseRequestParser;

public abstract class BaseRequest {
	protected String action;
	protected BaseRequestParser requestParser;
	protected boolean https;

	public String getAction() {
		return action;
	}

	public BaseRequestParser getRequestParser() {
		return requestParser;
	}

	public boolean isHttps() {
		return https;
	}

}
