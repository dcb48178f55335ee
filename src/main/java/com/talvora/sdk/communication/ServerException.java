/*
 * Checked exception for failures in talking to the server, with fixed English message strings.
 * createByServerCode maps a numeric server error code to one of those messages by testing it
 * against the code arrays in JSON_VALUE in a fixed order. The other constructors wrap a message, a
 * cause or both for direct use.
 */
package com.talvora.sdk.communication;

/**
 * 与服务器通信有关的异常
 * 
 * 
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = -8960201409755667130L;

	/**
	 * These three, with CLIENT_REQUEST_UNDEFINED_CMD and the format and content MSG_ strings, are
	 * the only messages createByServerCode can return.
	 */
	public final static String SERVER_UNKNOW_ERROR = "Server unknow error.";
	public final static String SERVER_DB_ERROR = "Server database error.";
	public final static String SERVER_OTHER_ERROR = "Server other error.";

	public final static String CLIENT_REQUEST_UNDEFINED_CMD = "Client request undefined command.";

	public final static String MSG_UNABLE_CONNECT_SERVER = "Unable connect server.";
	public final static String MSG_UNKNOW_SERVER_ERROR = "Unknow server error.";
	public final static String MSG_SERVER_RESPONSE_FORMAT_ERROR = "Server response format error.";
	public final static String MSG_SERVER_RESPONSE_PROTOCOL_VER_ERROR = "Server response protocol version error.";
	public final static String MSG_SERVER_RESPONSE_RSA_KEY_ERROR = "Server response error rsa key.";
	public final static String MSG_NO_SUCH_TCS = "No such tcs server.";
	public final static String MSG_CLIENT_REQUEST_FORMAT_ERROR = "Client request format error.";
	public final static String MSG_CLIENT_REQUEST_CONTENT_ERROR = "Client request content error.";
	public final static String MSG_UNABLE_RESOLVE_NAS_DOMAIN = "Unable resolve nas domain name.";
	public final static String MSG_SERVER_NAS_LIST_EMPTY = "Nas list which server responsed is empty when update nas list.";

	/**
	 * Tests the arrays in order and the first hit wins; e.g. 50008 is in SERVER_DB_ERROR and gives
	 * "Server database error.", while 40001 or 100 match nothing and give SERVER_UNKNOW_ERROR. It
	 * always returns a new exception and never null.
	 */
	public static ServerException createByServerCode(int serverErrorCode) {
		if (contains(JSON_VALUE.CLIENT_REQUEST_FORMAT_ERROR, serverErrorCode)) {
			return new ServerException(MSG_CLIENT_REQUEST_FORMAT_ERROR);
		} else if (contains(JSON_VALUE.CLIENT_REQUEST_CONTENT_ERROR, serverErrorCode)) {
			return new ServerException(MSG_CLIENT_REQUEST_CONTENT_ERROR);
		} else if (contains(JSON_VALUE.CLIENT_REQUEST_UNDEFINED_CMD, serverErrorCode)) {
			return new ServerException(CLIENT_REQUEST_UNDEFINED_CMD);
		} else if (contains(JSON_VALUE.SERVER_DB_ERROR, serverErrorCode)) {
			return new ServerException(SERVER_DB_ERROR);
		} else if (contains(JSON_VALUE.SERVER_OTHER_ERROR, serverErrorCode)) {
			return new ServerException(SERVER_OTHER_ERROR);
		}
		return new ServerException(SERVER_UNKNOW_ERROR);
	}

	/**
	 * Linear scan; an empty array always gives false.
	 */
	private static boolean contains(int[] codes, int code) {
		for (int c : codes) {
			if (c == code) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Leaves the message and cause null.
	 */
	public ServerException()
	{}
	
	public ServerException(String detailMessage, Throwable throwable) {
		super(detailMessage,throwable);
	}

	public ServerException(String detailMessage) {
		super(detailMessage);
	}

	public ServerException(Throwable throwable) {
		super(throwable);
	}
}
