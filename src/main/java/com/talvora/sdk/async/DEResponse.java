/*
 * Callback contract delivering either a result of type D or an exception of type E.
 */
package com.talvora.sdk.async;

public interface DEResponse<D, E extends Exception> {
    public void onSuccessful(D data);
    public void onFailed(E error);
}
