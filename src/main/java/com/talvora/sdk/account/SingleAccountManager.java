/*
 * Keeps at most one Register or one Account at a time and turns their status callbacks into one
 * SingleAccountStatus, which it forwards to its own listeners. register() and login() each detach
 * and shut down the current object (shutdown or logout) and reset the status before creating a new
 * one with the shared StatusListener. When a Register reports REGISTERED, the listener logs in
 * with the new id and password, and that login replaces the Register with an Account. Public
 * methods, the private reportStatus and the callbacks all synchronize on the manager.
 */
package com.talvora.sdk.account;

import android.content.Context;

import com.talvora.sdk.account.model.PerInfo;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  单账户管理器
 *
 */
public class SingleAccountManager {
	
	public static enum SingleAccountStatus { FACTORY, REGISTERING, REGISTERED, REGISTER_FAILED,
		LOGINING, LOGIN_FAILED, LOGINED, LOGOUT };
	
	public static interface SingleAccountStatusListener {
		void onAccountStatusChange(SingleAccountStatus newStatus, Register register, Account account, AccountException e);
	}

	private final Context mContext;
	private Register mRegister;
	private Account mAccount;
	/**
	 * One listener object serves both Register and Account callbacks.
	 */
	private StatusListener mStatusListener = new StatusListener();
	private ConcurrentLinkedQueue<SingleAccountStatusListener> mSingleAccountStatusListeners =
			new ConcurrentLinkedQueue<SingleAccountManager.SingleAccountStatusListener>();
	/**
	 * Starts at FACTORY and returns to it whenever the current register or account is cleared.
	 */
	private SingleAccountStatus mStatus = SingleAccountStatus.FACTORY;

	
	public SingleAccountManager(Context context) {
		mContext = context;
	}
	
	/**
	 * 主动注册方法
	 * */
	public synchronized String register(PerInfo perInfo, String password) throws AccountException {
		// Detaches the previous register or account so its later status changes no longer reach
		// this manager.
		clearCurRegisterAndAccount();
		mRegister = new Register(mContext, perInfo, password);
		mRegister.addRegisterListener(mStatusListener);
		
		// Returns the id or throws; status changes come through mStatusListener.
		return mRegister.register(); // 调用注册方法
	}
	
	/**
	 * 主动登录方法
	 * */
	public synchronized void login(String id, String password) throws AccountException {
		clearCurRegisterAndAccount();
		mAccount = new Account(mContext, id, password);
		mAccount.addLoginStatusListener(mStatusListener);
		// The outcome is reported through mStatusListener as LOGINING, LOGINED and similar states.
		mAccount.login();
	}
	
	/**
	 * 获取后台注册器
	 * */
	public synchronized Register getDaemonRegister() {
		// After a successful registration this returns null, because the automatic login has
		// replaced the register.
		return mRegister;
	}
	
	/**
	 * 获取当前使用的账户
	 */
	public synchronized Account getCurAccount() {
		return mAccount;
	}

	/***
	 *  获取单用户当前状态
	 * */
	public synchronized SingleAccountStatus getCurAccountStatus() {
		return mStatus;
	}
	
	/**
	 *  添加单帐户状态监听者
	 * */
	public synchronized void addSingleAccountStatusListener(SingleAccountStatusListener listener) {
		mSingleAccountStatusListeners.add(listener);
	}
	
	/**
	 *  移除单帐户状态监听者
	 * */
	public synchronized void removeSingleAccountStatusListener(SingleAccountStatusListener listener) {
		mSingleAccountStatusListeners.remove(listener);
	}
	
	private synchronized void clearCurRegisterAndAccount() {
		if (mRegister != null) {
			mRegister.removeRegisterListener(mStatusListener);
			mRegister.shutdown();
			mRegister = null;
		}
		
		if (mAccount != null) {
			mAccount.removeLoginStatusListener(mStatusListener);
			mAccount.logout();
			mAccount = null;
		}
		
		// Resetting to FACTORY means the next reported state always counts as a change.
		mStatus = SingleAccountStatus.FACTORY;
	}
	
	/**
	 *  结束后台所有任务
	 * */
	public synchronized void shutdown() {
		clearCurRegisterAndAccount();
		mSingleAccountStatusListeners.clear();
	}
	
	/**
	 * Forwards only real changes, calling listeners on the reporting thread while the manager's
	 * monitor is held.
	 */
	private synchronized void reportStatus(SingleAccountStatus status, Register register, Account account, AccountException e) {
		if (mStatus != status) {
			mStatus = status;
			for (SingleAccountStatusListener listener : mSingleAccountStatusListeners) {
				listener.onAccountStatusChange(status, register, account, e);
			}
		}
	}
	
	private class StatusListener implements Register.RegisterStatusListener, Account.LoginStatusListener {

		@Override
		public void onLoginStatusChange(Account account, Account.LoginStatus newStatus, AccountException e) {
			// Locking the manager keeps each mapping and report atomic with respect to register(),
			// login() and shutdown().
			synchronized (SingleAccountManager.this) {
				switch (newStatus) {
				case LOGINED:
					reportStatus(SingleAccountStatus.LOGINED, null, account, e);
					break;
					
				case LOGINING:
					reportStatus(SingleAccountStatus.LOGINING, null, account, e);
					break;
					
				case LOGOUT:
					reportStatus(SingleAccountStatus.LOGOUT, null, account, e);
					break;
					
				case LOGIN_FAILED:
					reportStatus(SingleAccountStatus.LOGIN_FAILED, null, account, e);
					break;
				}
			}
		}

		@Override
		public void onRegisterStatusChange(Register register, Register.RegisterStatus newStatus, AccountException e) {
			synchronized (SingleAccountManager.this) {
				switch (newStatus) {
				case REGISTERED:
					reportStatus(SingleAccountStatus.REGISTERED, register, null, e);
					try {
						// login() clears mRegister, shutting this register down; since its status
						// is REGISTERED, shutdown reports no cancel.
						login(register.getId(), register.getPasswd()); // 注册成功后立即登录
					} catch (AccountException ex) {
						// 登录失败时忽略异常
					}
					break;
					
				case REGISTERING:
					reportStatus(SingleAccountStatus.REGISTERING, register, null, e);
					break;
					
				case REGISTER_FAILED:
					reportStatus(SingleAccountStatus.REGISTER_FAILED, register, null, e);
					break;
					
				// UNREGISTER and CANCEL_REGISTER are not forwarded, so the manager status stays as
				// it was.
				default:
					break;
				}
			}
		} // onRegisterStatusChange
	
	} // StatusListener
	
	
}
