/*
 * Callback contract delivering a bare success, or a failure carrying an exception of type E.
 */
package com.talvora.sdk.async;

public interface EResponse<E extends Exception> {
    public void onSuccessful();
    public void onFailed(E error);
}
