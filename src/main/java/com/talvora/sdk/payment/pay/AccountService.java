/*
 * Binds to the account daemon through BindableService and forwards each IAccountService call to
 * the AccountBinder it receives. The binder field and the status listener list share mServiceLock:
 * connect replays every stored listener onto the new binder, and add or remove update both list
 * and binder in one step, so a listener registered around a reconnect is not lost.
 */
package com.talvora.sdk.payment.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.talvora.sdk.account.AccountException;
import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.account.model.SysMsg;
import com.talvora.sdk.account.service.IAccountService;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.utils.BindableService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Client side of AccountDaemon's account binder. Calls go straight to the daemon's AccountBinder,
 * so bind must succeed before they are made; status listeners are kept here too, so they can be
 * added and removed while unbound and are handed to the daemon on connect.
 */
public class AccountService extends BindableService implements IAccountService {

	/**
	 * Null before connect and after disconnect; the forwarding methods dereference it through
	 * service(), so a call made then throws NullPointerException.
	 */
	private AccountDaemon.AccountBinder mService;
	/**
	 * Zero-length array used only as the monitor.
	 */
	private final byte[] mServiceLock = new byte[0];
	private final ConcurrentLinkedQueue<AccountStatusListener> mAccountStatusListeners = new ConcurrentLinkedQueue<AccountStatusListener>();

	public AccountService(Context context) {
		super(context);
	}

	@Override
	protected Intent serviceIntent() {
		// The daemon is found by this action name alone.
		return new Intent("talvora.intent.action.ACCOUNT");
	}

	@Override
	protected void onServiceConnected(ComponentName cn, IBinder service) {
		synchronized (mServiceLock) {
			// Holds only in the daemon's own process: a remote binder would arrive as a proxy.
			mService = (AccountDaemon.AccountBinder) service;
			for (AccountStatusListener listener : mAccountStatusListeners) {
				mService.addAccountStatusListener(listener);
			}
		}
	}

	@Override
	protected void onServiceDisconnected(ComponentName cn) {
		synchronized (mServiceLock) {
			// Stored listeners stay in the list, so the next connect hands them to the new binder.
			mService = null;
		}
	}

	/**
	 * The read is locked for visibility across threads; the reference is used after the lock is
	 * released, so a call may reach a binder that has just disconnected.
	 */
	private AccountDaemon.AccountBinder service() {
		synchronized (mServiceLock) {
			return mService;
		}
	}

	@Override
	public void addAccountStatusListener(AccountStatusListener listener) {
		synchronized (mServiceLock) {
			// The list keeps one copy of each listener, but the binder is asked to add it on every
			// call, even a repeated one.
			if (!mAccountStatusListeners.contains(listener)) {
				mAccountStatusListeners.add(listener);
			}
			if (mService != null) {
				mService.addAccountStatusListener(listener);
			}
		}
	}

	@Override
	public void removeAccountStatusListener(AccountStatusListener listener) {
		synchronized (mServiceLock) {
			mAccountStatusListeners.remove(listener);
			if (mService != null) {
				mService.removeAccountStatusListener(listener);
			}
		}
	}

	@Override
	public void login(String id, String passwd, AccountOperatorResponse response) {
		// Results come back through the response callback, not a return value.
		service().login(id, passwd, response);
	}

	@Override
	public int getBalance() throws AccountException {
		// Synchronous; an AccountException from the binder passes straight to the caller.
		return service().getBalance();
	}

	@Override
	public void register(PerInfo perInfo, String passwd, AccountOperatorResponse response) {
		service().register(perInfo, passwd, response);
	}

	@Override
	public void recharge(String cardNumber, String cardPasswd, AccountOperatorResponse response) {
		service().recharge(cardNumber, cardPasswd, response);
	}

	@Override
	public void recharge(String id, String cardNumber, String cardPasswd, AccountOperatorResponse response) {
		service().recharge(id, cardNumber, cardPasswd, response);
	}

	@Override
	public void changePasswd(String oldPasswd, String newPasswd, AccountOperatorResponse callback) {
		service().changePasswd(oldPasswd, newPasswd, callback);
	}

	@Override
	public void setPerInfo(PerInfo perInfo) {
		service().setPerInfo(perInfo);
	}

	@Override
	public PerInfo getPerInfo() {
		return service().getPerInfo();
	}

	@Override
	public void addSysMsgListener(SysMsgReceiveListener msgReceiveListener) {
		// Unlike status listeners, message listeners are not stored here: they need a live binder
		// and are not replayed after a reconnect.
		service().addSysMsgListener(msgReceiveListener);
	}

	@Override
	public void removeSysMsgListener(SysMsgReceiveListener msgReceiveListener) {
		service().removeSysMsgListener(msgReceiveListener);
	}

	/**
	 * offset and count pass through unchanged.
	 */
	@Override
	public List<SysMsg> getSysMsgs(int offset, int count) {
		return service().getSysMsgs(offset, count);
	}

	@Override
	public List<SysMsg> getUnReadSysMsgs() {
		return service().getUnReadSysMsgs();
	}

	@Override
	public void deleteSysMsg(String id) {
		service().deleteSysMsg(id);
	}

	@Override
	public void deleteUserAllSysMsg() {
		service().deleteUserAllSysMsg();
	}

	@Override
	public SysMsg getItemSysMsg(String id) {
		return service().getItemSysMsg(id);
	}

	@Override
	public void getSysMsgImage(String msgId, DEResponse<Bitmap, IOException> callback) {
		service().getSysMsgImage(msgId, callback);
	}

	@Override
	public boolean isFactory() {
		return service().isFactory();
	}

	@Override
	public AccountStatus getAccountStatus() {
		return service().getAccountStatus();
	}

	@Override
	public boolean isReaded(String id) {
		return service().isReaded(id);
	}

	@Override
	public void setReaded(String id) {
		service().setReaded(id);
	}
}
