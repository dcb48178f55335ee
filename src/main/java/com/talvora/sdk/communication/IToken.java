/*
 * Contract for a token provider that JSONTransceiver asks for the value it puts under TOKEN in
 * requests. TokenException's message constants share their text with TransceiverException's, so
 * JSONTransceiver maps failures by comparing messages.
 */
package com.talvora.sdk.communication;

public interface IToken {
    public static class TokenException extends Exception {
        private static final long serialVersionUID = -638736247958897003L;
        public static final String MSG_NOT_AUTHENTICATION = "No authentication.";
        public static final String MSG_NETWORK_ERROR = "Network disconnected.";
        public static final String MSG_REQUEST_TIMEOUT = "Request server timeout.";
        public static final String MSG_SERVER_INNER_ERROR = "Server inner error.";
        public static final String MSG_UNKNOW_CLIENT_ERROR = "Unknow client error.";
        public static final String MSG_NO_TOKEN_PROVIDER = "no token provider";
        public TokenException() {
            super();
        }

        public TokenException(String detailMessage) {
            super(detailMessage);
        }
        
        public TokenException(Throwable throwable) {
            super(throwable);
        }

        public TokenException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
    
    /**
     * JSONTransceiver first passes false. After a server token error it calls once more with true.
     * A message it does not recognise is treated as missing authentication.
     */
    public String requestToken(boolean overdue) throws TokenException;
}
