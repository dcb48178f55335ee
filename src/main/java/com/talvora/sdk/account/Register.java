/*
 * Registers an account on the server by sending a card built from PerInfo and the password through
 * UAProtocol, then storing the returned id. register() moves a status through reportStatus; when
 * it fails, it starts daemonRegister, which waits a minute, retries while the network is connected
 * and reschedules itself after each failure, and a network listener also triggers an immediate
 * retry when connectivity returns. A caller that finds REGISTERING waits on the shared LOCK for up
 * to 10 seconds, and each background pass wakes it with notifyAll. shutdown sets CANCEL_REGISTER
 * unless already registered, which makes pending background passes do nothing.
 */
package com.talvora.sdk.account;

import android.content.Context;
import android.util.Log;

import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.communication.protocol.UAProtocol;
import com.talvora.sdk.utils.Network;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 注册账号
 *
 */
public class Register {
	private static final String TAG = Register.class.getSimpleName();
	
	public static enum RegisterStatus {
		UNREGISTER, REGISTERED, REGISTERING, REGISTER_FAILED, CANCEL_REGISTER;
	}

	public static interface RegisterStatusListener {
		void onRegisterStatusChange(Register register, RegisterStatus newStatus, AccountException e);
	}

	/**
	 * Delay before a delayed background retry: 60 * 1000 = 60000 ms.
	 */
	protected static final long REREGISTER_TIME = 60 * 1000; // 1分钟
	/**
	 * Static, so one monitor is shared by every Register instance: background passes run one at a
	 * time on it, and its notifyAll wakes every register() caller waiting on it.
	 */
	protected static final byte[] LOCK = new byte[0];
	private String mId; // 注册成功后有数值
	private String mPasswd;
	private PerInfo mPerInfo;
	private RegisterStatus mStatus = RegisterStatus.UNREGISTER;
	private final Network mNetwork;
	private UAProtocol mProtocol;
	/**
	 * Formats the birthday as yyyy-MM-dd for the card.
	 */
	private final SimpleDateFormat mBDayFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final NetworkListenerForRegister mNetworkListener = new NetworkListenerForRegister();
	private ConcurrentLinkedQueue<RegisterStatusListener> mListeners = new ConcurrentLinkedQueue<Register.RegisterStatusListener>();
	/**
	 * A single thread keeps listener callbacks in the same order as the status changes that
	 * produced them.
	 */
	private final ExecutorService mStatusReportThreadPool = Executors.newSingleThreadExecutor();
	/**
	 * Set when a background attempt fails and cleared when the next one starts; register() throws
	 * it to callers whose wait did not end in REGISTERED.
	 */
	private AccountException mDaemonRegisterException;

	public Register(Context context, PerInfo perInfo, String passwd) {
		mPerInfo = perInfo;
		mPasswd = passwd;
		mNetwork = new Network(context);
		mProtocol = new UAProtocol(context);
	}
	
	public String getId() {
		return mId;
	}

	public PerInfo getPerInfo() {
		return mPerInfo;
	}
	
	public String getPasswd() {
		return mPasswd;
	}
	
	/**
	 * 开始注册；正在注册时最多等待10秒
	 * */
	public String register() throws AccountException {
		// These three states start a new attempt on the calling thread; this first attempt does
		// not hold LOCK.
		if (RegisterStatus.UNREGISTER == mStatus 
				|| RegisterStatus.REGISTER_FAILED == mStatus
				|| RegisterStatus.CANCEL_REGISTER == mStatus) {
			try {
				reportStatus(RegisterStatus.REGISTERING, null);
				doRegister();
				reportStatus(RegisterStatus.REGISTERED, null);
				return mPerInfo.getId();
			} catch (AccountException e) {
				reportStatus(RegisterStatus.REGISTER_FAILED, e);
				// Starts the delayed retry cycle and the network listener before the caller sees
				// the exception.
				daemonRegister(true);
				throw e;
			}
		} else if (RegisterStatus.REGISTERED == mStatus) {
			return mPerInfo.getId();
		} else if (RegisterStatus.REGISTERING == mStatus) {
			// Another attempt is running: wait for a background pass to call notifyAll, or for 10
			// * 1000 = 10000 ms, then check the status again.
			synchronized (LOCK) {
				try {
					LOCK.wait(10 * 1000);
				} catch (InterruptedException e) {
					
				}
			}
			if (RegisterStatus.REGISTERED == mStatus) {
				return mPerInfo.getId();
			}
		} 
		// Reached after a wait that did not end in REGISTERED, including a timeout. Rethrows the
		// exception kept from the last background failure, if one was kept.
		throw mDaemonRegisterException != null ? mDaemonRegisterException
				: new AccountException("Request server timeout.");
		
	}
	
	/**
	 * 停止注册并取消网络监听
	 * */
	public void shutdown() {
		// Removing the listener stops retries triggered by connectivity; CANCEL_REGISTER makes any
		// pending daemon pass skip its attempt.
		mNetwork.removeNetworkListener(mNetworkListener);
		if (RegisterStatus.REGISTERED != mStatus) {
			reportStatus(RegisterStatus.CANCEL_REGISTER, null);
		}
	}
	
	public RegisterStatus getRegisterStatus() {
		return mStatus;
	}
	
	public void addRegisterListener(RegisterStatusListener listener) {
		mListeners.add(listener);
	}
	
	public void removeRegisterListener(RegisterStatusListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Only a real change is stored and announced. Listeners run one at a time, in order, on a
	 * single thread, so callbacks arrive after this returns, with the status and e passed here.
	 */
	private void reportStatus(final RegisterStatus status, final AccountException e) {
		if (mStatus != status) {
			mStatus = status;
			mStatusReportThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					
					Log.d(TAG, "REGISTER STATUS: " + status + " PER_INFO: " + mPerInfo);
					
					for (RegisterStatusListener listener : mListeners) {
						listener.onRegisterStatusChange(Register.this, status, e);
					}
				}
			});
		}
	}
	
	/**
	 * 向服务器提交注册信息
	 * */
	private void doRegister() throws AccountException {
		UAProtocol.Card card = new UAProtocol.Card();
		card.nickname = mPerInfo.getNickname();
		card.sex = mPerInfo.getSex().toString();
		card.head = mPerInfo.getHead();
		try {
			// A failed birthday format, for example when no birthday is set, leaves the field
			// unassigned here, and registration goes on without it.
			card.birthday = mBDayFormat.format(mPerInfo.getBirthday());
		} catch (Exception e) {
			// nothing happen
		}
		try {
			// mId is stored before PerInfo gets the id, so getId() and getPerInfo().getId() agree
			// once this returns.
			mId = mProtocol.register(card, mPasswd);
			mPerInfo.setId(mId);
		} catch (UAProtocol.UAException e) {
			// Wraps the protocol error and keeps its message and cause.
			throw new AccountException(e.getMessage(), e);
		}
	}
	
	/**
	 * 后台重试注册
	 * @param delay   是否延时
	 * */
	private void daemonRegister(final boolean delay) {
		mNetwork.addNetworkListener(mNetworkListener);
		ExecutorService threadPool = Executors.newCachedThreadPool();
		threadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				// delay is false only when called from the network-connected callback, so that
				// retry runs at once.
				if (delay) {
					try {
						Thread.sleep(REREGISTER_TIME); // 睡眠1分钟
					} catch (InterruptedException e) {
						
					}
				}
				
				synchronized (LOCK) {
					// A registered or cancelled register neither retries nor notifies.
					if (RegisterStatus.REGISTERED != mStatus && RegisterStatus.CANCEL_REGISTER != mStatus) {
						// Retries only after a failure and only while the network is up; otherwise
						// it just notifies so waiters can check the status again.
						if (RegisterStatus.REGISTER_FAILED == mStatus && mNetwork.isNetworkConnected()) {
							try {
								reportStatus(RegisterStatus.REGISTERING, null);
								mDaemonRegisterException = null;
								doRegister();
								reportStatus(RegisterStatus.REGISTERED, null);
								
								// Success ends the retry cycle, so later connectivity changes
								// start nothing.
								mNetwork.removeNetworkListener(mNetworkListener);
							} catch (AccountException e) {
								reportStatus(RegisterStatus.REGISTER_FAILED, e);
								mDaemonRegisterException = e;
								// 失败后延时再次注册
								daemonRegister(true);
							}
						} // if 
						// Wakes register() callers blocked in LOCK.wait; this has to run while
						// LOCK is held.
						LOCK.notifyAll();
					} // if
				}
			}
		});
		
	}
	
	/**
	 * 监视网络变化
	 * */
	private class NetworkListenerForRegister implements Network.NetworkListener {

		@Override
		public void onNetworkConnected() {
			// Retries at once, but only while the last attempt has failed.
			if (RegisterStatus.REGISTER_FAILED == mStatus) {
				daemonRegister(false);
			}
		}

		@Override
		public void onNetworkDisconnected() {
			
		}
		
	}
	
}
