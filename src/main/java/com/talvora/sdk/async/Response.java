/*
 * Callback contract signalling success or failure, with no data carried either way.
 */
package com.talvora.sdk.async;

public interface Response {
    public void onSuccessful();
    public void onFailed();
}
