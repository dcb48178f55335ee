/*
 * Serves token requests in-process through a Binder. It throws TokenException when
 * SingleAccountManager has no current account, and otherwise asks that account for a token,
 * passing allowOverdue through.
 */
package com.talvora.sdk.account.service;

import android.os.Binder;

import com.talvora.sdk.account.SingleAccountManager;
import com.talvora.sdk.communication.IToken;

public class TokenBinder extends Binder implements IToken {

    private final SingleAccountManager mSingleAccountManager;

    public TokenBinder(SingleAccountManager singleAccountManager) {
        this.mSingleAccountManager = singleAccountManager;
    }

    @Override
    public String requestToken(boolean allowOverdue) throws TokenException {
        if(mSingleAccountManager.getCurAccount() == null) {
            throw new TokenException("No authentication.");
        }
        return mSingleAccountManager.getCurAccount().requestToken(allowOverdue);
    }
}
