/*
 * Posts install callbacks to run on the given handler's thread instead of the caller's. Each
 * runnable first checks the response with JUnit's assertNotNull. A null response therefore raises
 * AssertionFailedError on the handler thread when the post runs, not when the report method is
 * called.
 */
package com.talvora.sdk.install;

import android.os.Handler;

import junit.framework.Assert;

public class ReportUtils {

    public static void reportError(Handler handler,final IInstaller.InstallResponse response,final InstallException e){
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                Assert.assertNotNull(response);
                response.onFailed(e);
            }
        });
    }
    
    public static void reportStep(Handler handler,final IInstaller.InstallResponse response,final String step){
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                Assert.assertNotNull(response);
                response.onStepStart(step);
            }
        });
    }
    
    public static void reportComplete(Handler handler,final IInstaller.InstallResponse response){
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                Assert.assertNotNull(response);
                response.onComplete();
            }
        });
    }
}
