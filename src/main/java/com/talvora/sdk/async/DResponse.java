/*
 * Callback contract delivering a result of type D, or a failure with no details.
 */
package com.talvora.sdk.async;

public interface DResponse<D> {
    public void onSuccessful(D data);
    public void onFailed();
}
