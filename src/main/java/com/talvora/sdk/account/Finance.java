/*
 * Gives balance and recharge operations for one Account through UAProtocol, turning each
 * UAException into an AccountException with the same message.
 */
package com.talvora.sdk.account;

import android.content.Context;

import com.talvora.sdk.communication.protocol.UAProtocol;

public class Finance {
    private final Account mAccount;
    private final UAProtocol mUAProtocol;
    public Finance(Context context, Account account) {
        mAccount = account;
        mUAProtocol = new UAProtocol(context);
    }

    public int getBalance() throws AccountException {
        try {
            return mUAProtocol.queryBalance(mAccount);
        } catch (UAProtocol.UAException e) {
            throw new AccountException(e.getMessage(), e);
        }
    }

    /**
     * Passes id and card details through unchanged and returns only the balance from the recharge
     * result.
     */
    public int recharge(String id, String cardNum, String cardPasswd)
            throws AccountException {
        try {
            UAProtocol.RechargeResult result = mUAProtocol.recharge(mAccount, id, cardNum,
                    cardPasswd);
            return result.balance;
        } catch (UAProtocol.UAException e) {
            throw new AccountException(e.getMessage(), e);
        }
    }
}
