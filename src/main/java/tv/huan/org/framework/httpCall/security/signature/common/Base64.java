/*
 * Decodes Base64 text to bytes with the platform codec and its DEFAULT flags.
 */
package tv.huan.org.framework.httpCall.security.signature.common;

/**
 * Base64 decoding for the signature keys, over the platform's codec.
 */
public class Base64 {

    /**
     * Malformed input makes the platform decoder throw IllegalArgumentException.
     */
    public static byte[] decodeBase64(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
