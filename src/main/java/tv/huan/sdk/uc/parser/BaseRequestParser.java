package tv.huan.sdk.uc.parser;

/**
 * The parser a request carries; BaseRequest only holds it.
 */
public interface BaseRequestParser {
}
