/*
 * Client side of the token service: BindableService binds to the service matched by
 * serviceIntent's action, this class keeps the returned TokenBinder, and requestToken forwards to
 * it. The binder reference is set and cleared in the connection callbacks under mServiceLock, and
 * requestToken reads it under the same lock. Calling requestToken before binding stops with a
 * junit assertion failure.
 */
package com.talvora.sdk.account.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talvora.sdk.communication.IToken;
import com.talvora.sdk.utils.BindableService;

import junit.framework.Assert;

public class TokenService extends BindableService implements IToken {

    private TokenBinder mService;
    private final byte[] mServiceLock = new byte[0];

    public TokenService(Context context) {
        super(context);
    }

    @Override
    public String requestToken(boolean allowOverdue) throws TokenException {
        // bind state 0: service not bound yet
        if(getBindState() == STATE_UNBOUND) {
            Assert.fail("BIND FIRST");
            throw new TokenException("Unknow client error.");
        }

        synchronized (mServiceLock) {
            return mService.requestToken(allowOverdue);
        }
    }

    @Override
    protected Intent serviceIntent() {
        return new Intent("talvora.intent.action.ACCOUNT.TOKEN");
    }

    @Override
    protected void onServiceConnected(ComponentName cn, IBinder service) {
        synchronized (mServiceLock) {
            // The cast holds only when the bound service runs in this process and returns a
            // TokenBinder itself, not a remote proxy.
            mService = (TokenBinder) service;
        }
    }

    @Override
    protected void onServiceDisconnected(ComponentName cn) {
        synchronized (mServiceLock) {
            mService = null;
        }
    }
}
