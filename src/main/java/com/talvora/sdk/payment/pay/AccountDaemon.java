/*
 * Keeps one device account registered or logged in as a sticky Android service, saving its id,
 * password, profile, balance and status in a private shared-preferences store. On create it reads
 * the saved status and queues one task on a three-thread pool that registers a factory account,
 * retries a registration, or logs in again. Account-manager status changes reach an inner listener
 * that copies credentials and profile into the store, saves most statuses, and posts each change
 * to client listeners on the main looper. The account binder runs register, login, password change
 * and recharge on the same pool and answers through response callbacks.
 */
package com.talvora.sdk.payment.pay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.talvora.sdk.account.Account;
import com.talvora.sdk.account.AccountException;
import com.talvora.sdk.account.Finance;
import com.talvora.sdk.account.Register;
import com.talvora.sdk.account.SingleAccountManager;
import com.talvora.sdk.account.SysMsgReceiver;
import com.talvora.sdk.account.db.DBFacadeToMessage;
import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.account.model.SysMsg;
import com.talvora.sdk.account.service.AccountData;
import com.talvora.sdk.account.service.IAccountService;
import com.talvora.sdk.account.service.TokenBinder;
import com.talvora.sdk.async.DEResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountDaemon extends Service {
	
	private static final String TAG = AccountDaemon.class.getSimpleName();
	
	/**
	 * An intent with this action gets a new TokenBinder over the shared account manager on each
	 * bind, while the next action gets the single AccountBinder; onBind rejects every other
	 * action.
	 */
	private static final String ACTION_TOKEN_BINDER = "talvora.intent.action.ACCOUNT.TOKEN";
    private static final String ACTION_ACCOUNT_BINDER = "talvora.intent.action.ACCOUNT";
	
    /**
     * Both mData and the extra AccountData built in the factory branch open this file, so they
     * read and write the same values.
     */
    private static final String PREFERENCE_NAME = "ACCOUNT";
    
	private AccountBinder mAccountBinder;
	
	/**
	 * Register, login, password change, recharge and the startup task all share these three
	 * threads, so up to three of them can run at once.
	 */
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
	
	private SingleAccountManager mSingleAccountManager ;
	
	private AccountData mData;
	/**
	 * Set only by the startup login path; until then getAccountStatus answers from the saved
	 * status, not from the manager's live status.
	 */
	private boolean mIsLoad;
	

	private SingleAccountStatusListenerInService mSingleAccountStatusListenerInService = new SingleAccountStatusListenerInService();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The store must exist before loadAccountStatus queues its task, which reads from it
		// straight away.
		mData = new AccountData(getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE));
		mSingleAccountManager = new SingleAccountManager(this);
		
		// The listener is added before the startup task is queued, so the status changes from that
		// first register or login are saved.
		mSingleAccountManager.addSingleAccountStatusListener(mSingleAccountStatusListenerInService);
		mAccountBinder = new AccountBinder();
		
		loadAccountStatus();
		mContext = this;
		
		// Only onDestroy uses this facade, to close it.
		mDBFacade = new DBFacadeToMessage(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system restart the service after it is killed; the intent is not
		// read.
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Action in onBind: " + intent.getAction());

		final Binder binder ;
		if (ACTION_TOKEN_BINDER.equals(intent.getAction())) {
			binder = new TokenBinder(mSingleAccountManager);
		} else if (ACTION_ACCOUNT_BINDER.equals(intent.getAction())) {
			binder = mAccountBinder;
		} else {
			// A null action matches neither constant, because equals is called on the constant, so
			// it is rejected here too.
			throw new RuntimeException();
		}
		return binder;
	}
	
    /**
     * Picks the startup path from the saved status: FACTORY registers the default profile and
     * marks the first registration; REGISTERING or REGISTER_FAILED registers again with the saved
     * profile and password; any other status logs in with the saved id and password. Exceptions
     * are only printed, so the outcome reaches the store only through the status listener.
     */
    public void loadAccountStatus() {
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                SingleAccountManager.SingleAccountStatus curStatus = mData.getSingleAccountStatus();

                if (SingleAccountManager.SingleAccountStatus.FACTORY == curStatus) {
                    if (mData.isStartUp()) {
    					mData.setStartUp(false);
    				}
                    // setFactoryPerInfo also writes the factory password into mData, so it must
                    // run before getPasswd on the next line reads it back.
                    PerInfo factoryPerInfo = setFactoryPerInfo();
                    try {
                    	String factoryPasswd = mData.getPasswd();
						mSingleAccountManager.register(factoryPerInfo, factoryPasswd);
					} catch (AccountException e) {
						e.printStackTrace();
					}
                    // This second AccountData wraps the same preferences file as mData and records
                    // that the first registration took place.
                    AccountData data = new AccountData(
                            getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE));
                    data.setFirstRegist();
                    return;
                }

                PerInfo perInfo = mData.getPerInfo();
                String passwd = mData.getPasswd();
				if (mData.isStartUp()) {
					mData.setStartUp(false);
				}	
                if (SingleAccountManager.SingleAccountStatus.REGISTERING == curStatus || SingleAccountManager.SingleAccountStatus.REGISTER_FAILED == curStatus) {
                    try {
						mSingleAccountManager.register(perInfo, passwd);
					} catch (AccountException e) {
						e.printStackTrace();
					}
                } else {
                    try {
						mSingleAccountManager.login(mData.getId(), passwd);
					} catch (AccountException e) {
						e.printStackTrace();
					}
                    // This sits after the try/catch, so the flag is set even when the login
                    // throws.
                    mIsLoad = true;
                }
            }
        });
    }

	
	/**
	 * Builds the default profile (birthday now, head 1, a fixed nickname, male) and, as a side
	 * effect, overwrites the saved password with the factory one.
	 */
	private PerInfo setFactoryPerInfo(){
		//设置工厂初始信息
		PerInfo factoryPerInfo = new PerInfo();
		factoryPerInfo.setBirthday(new Date());
		factoryPerInfo.setHead(1);
		factoryPerInfo.setNickname("FactoryTvUser");
		factoryPerInfo.setSex(PerInfo.Sex.MALE);
		//设置工厂初始密码
		mData.setPasswd("123456");
		
		return factoryPerInfo;
	}
	
	@Override
	public void onDestroy() {
		// The listener is removed first, then the manager is shut down, then the message database
		// is closed.
		mSingleAccountManager.removeSingleAccountStatusListener(mSingleAccountStatusListenerInService);
		mSingleAccountManager.shutdown();
		mDBFacade.closeDB();
		super.onDestroy();
	}
	
	/**
	 * Each call makes a new Handler on the main looper, so every posted Runnable runs on the main
	 * thread in the order it was posted.
	 */
	private Handler handler() {
		return new Handler(getMainLooper());
	}
	
	/**
	 * Posts one Runnable per client listener. The status is matched by name through valueOf, so a
	 * SingleAccountStatus with no AccountStatus of the same name would throw
	 * IllegalArgumentException on the main thread. The profile is read when the Runnable runs, not
	 * when it is posted.
	 */
	private void reportStatusChange(final SingleAccountManager.SingleAccountStatus status) {
		for (final IAccountService.AccountStatusListener listener : mAccountBinder.mAccountStatusListeners) {
			handler().post(new Runnable() {
				
				@Override
				public void run() {
					listener.onAccountStatusChange(IAccountService.AccountStatus.valueOf(status.toString()),  mData.getPerInfo());
				}
			});
		}
	}
	
	private SysMsgReceiver mSysMsgReceiver = new SysMsgReceiver();
    private DBFacadeToMessage mDBFacade;
    public Context mContext;
	
	private class SingleAccountStatusListenerInService implements SingleAccountManager.SingleAccountStatusListener{

		@Override
		public void onAccountStatusChange(SingleAccountManager.SingleAccountStatus status, Register register,
				Account account, AccountException e) {
			
			// The message receiver gets every account change before any status is handled.
			mSysMsgReceiver.changeAccount(account);
			
			switch (status) {
			case FACTORY:
				reportStatusChange(status);
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				break;
			case REGISTERING:
				// With no break after this case, REGISTERING goes on into the REGISTERED code
				// below, so it also copies the Register's id, profile and password and saves the
				// status.
				reportStatusChange(status);
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
			case REGISTERED:
				mData.setId(register.getId());
				mData.setPerInfo(register.getPerInfo());
				mData.setPasswd(register.getPasswd());
				reportStatusChange(status);
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				break;
			// A failed registration still stores the Register's id, profile and password, so the
			// retry in loadAccountStatus after a restart uses them.
			case REGISTER_FAILED:
				mData.setId(register.getId());
				mData.setPerInfo(register.getPerInfo());
				mData.setPasswd(register.getPasswd());
				reportStatusChange(status);
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				break;
			case LOGINING:
				reportStatusChange(status);
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				break;
			case LOGIN_FAILED:
				// If the failing account's id differs from the saved id, the store is wiped before
				// the new id and password are written. The return skips saving the status, so the
				// saved status keeps its earlier value.
				boolean isPasswordError = ("Login password error.".equals(e == null ? null : e.getMessage()));
				if (!account.getId().equals(mData.getId())) {
					mData.clear();
				}
				
				mData.setId(account.getId());
				mData.setPasswd(account.getPasswd());

				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				reportStatusChange(status);
				return;
			case LOGINED:
				try{
					// If the profile cannot be fetched and the account id differs from the saved
					// one, the store is wiped so no old account's profile is kept; with a matching
					// id the saved profile stays.
					PerInfo accPerInfo = account.getPerInfo();
					mData.setPerInfo(accPerInfo);
				}catch(AccountException exception){
					if (!account.getId().equals(mData.getId())) {
						mData.clear();
					}
				}
				
				mData.setId(account.getId());
				mData.setPasswd(account.getPasswd());
				try {
					// A balance that cannot be fetched is saved as 0 instead of keeping the old
					// value.
					int balance = new Finance(AccountDaemon.this, account).getBalance();
					mData.setBalance(balance);
				} catch (AccountException exception) {
					mData.setBalance(0);
				}
				
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				reportStatusChange(status);
				break;
			case LOGOUT:
				reportStatusChange(status);
				Log.i(TAG, "SingleAccountStatusListener || [NOT SAVE TO SP]] STATUS: " + status);
				break;

			default:
				// Unlisted statuses return without saving or reporting.
				Log.i(TAG, "[NOT SAVE TO SP]] STATUS: " + status);
				return;
			}
			// Saving here covers FACTORY, REGISTERING, REGISTERED, REGISTER_FAILED, LOGINING,
			// LOGINED and LOGOUT; loadAccountStatus reads this value after a restart to pick its
			// path.
			mData.setSingleAccountStatus(status);
			reportStatusChange(status);

		}
	}
	
	
	public final class AccountBinder extends Binder implements IAccountService{
		/**
		 * Holds the client status listeners that reportStatusChange walks. Adds and removes also
		 * lock the queue, so a contains check and the change that follows it happen as one step
		 * and no listener is added twice.
		 */
		private ConcurrentLinkedQueue<AccountStatusListener> mAccountStatusListeners = new ConcurrentLinkedQueue<AccountStatusListener>();
		
		public SingleAccountManager getSingleAccountManager(){
			return mSingleAccountManager;
		}
		
		@Override
		public boolean isFactory() {
			return SingleAccountManager.SingleAccountStatus.FACTORY == mData.getSingleAccountStatus();
		}
		
		
		/**
		 * Both report helpers post the callback to the main looper, so the caller's response runs
		 * on the main thread, not on the pool.
		 */
		private void reportOperatorSuccessful(final AccountOperatorResponse response, final Object obj){
			handler().post(new Runnable() {
				
				@Override
				public void run() {
					response.onSuccessful(obj);
				}
			});
		}
		private void reportOperatorFailed(final AccountOperatorResponse response, final AccountOperatorException exception){
			handler().post(new Runnable() {
				
				@Override
				public void run() {
					response.onFailed(exception);
				}
			});
		}
		
		
		/**
		 * On success the id from the manager is set on the caller's own PerInfo object, which is
		 * then passed back; on failure the AccountException message is wrapped.
		 */
		@Override
		public void register(final PerInfo perInfo, final String passwd, final AccountOperatorResponse response) {
			mThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					String id = null;
					try {
						id = mSingleAccountManager.register(perInfo, passwd);
					} catch (AccountException e) {
						e.printStackTrace();
						reportOperatorFailed(response, new AccountOperatorException(e.getMessage(), e));
						return;
					}
					perInfo.setId(id);
					reportOperatorSuccessful(response, perInfo);
				}
			});
		}
		
		@Override
		public void login(final String id, final String passwd, final AccountOperatorResponse response) {
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Account curAccount = mSingleAccountManager.getCurAccount();
						if (curAccount != null && curAccount.getId().equals(id) && curAccount.getPasswd().equals(passwd)) {
							reportOperatorFailed(response, new AccountOperatorException("The Account is Logined."));
							return;
						}
						
						mSingleAccountManager.login(id, passwd);
						PerInfo perInfo = new PerInfo();
						perInfo.setId(id);
						reportOperatorSuccessful(response, perInfo);
					} catch (AccountException exception) {
						if ("Login password error.".equals(exception.getMessage()) && !TextUtils.isEmpty(mData.getId())
								&& !TextUtils.isEmpty(mData.getPasswd())) {
							try {
								mSingleAccountManager.login(mData.getId(), mData.getPasswd());
							} catch (AccountException e) { }
						}
						reportOperatorFailed(response, new AccountOperatorException(exception.getMessage(), exception));
					}
				}
			});
		}
		/**
		 * Always reads the manager's live status, whatever mIsLoad holds.
		 */
		public AccountStatus getCurrentAccountStatus() {
			return AccountStatus.valueOf(mSingleAccountManager.getCurAccountStatus().toString());
		}
		@Override
		public AccountStatus getAccountStatus() {
			AccountStatus status = null;
			
			if (mIsLoad) {
				status = AccountStatus.valueOf(mSingleAccountManager.getCurAccountStatus().toString());
			} else  {
				// Saved statuses are mapped by hand; REGISTER_FAILED and any status not listed
				// fall to LOGINING. Example: saved REGISTER_FAILED before the startup login gives
				// LOGINING.
				switch(mData.getSingleAccountStatus()) {
				case FACTORY:
					status = AccountStatus.FACTORY; 
					break;
				case REGISTERING:
					status = AccountStatus.REGISTERING;
					break;
				case REGISTERED:
					status = AccountStatus.REGISTERED; 
					break;
				case LOGINING:
					status = AccountStatus.LOGINING; 
					break;
				case LOGIN_FAILED:
					status = AccountStatus.LOGIN_FAILED; 
					break;
				case LOGINED:
					status = AccountStatus.LOGINED;
					break;
				case LOGOUT:
					status = AccountStatus.LOGOUT;
					break;
				default:
					status = AccountStatus.LOGINING;
					break;
				}
			}
			
			return status;
		}
		
		@Override
		public void addAccountStatusListener(AccountStatusListener listener) {
			// A null listener is refused; adding one already present changes nothing.
			if (listener == null) {
				throw new IllegalArgumentException();
			}
			
			synchronized (mAccountStatusListeners) {
				if (!mAccountStatusListeners.contains(listener)) {
					mAccountStatusListeners.add(listener);
				}				
			}
		}
		@Override
		public void removeAccountStatusListener(AccountStatusListener listener) {
			synchronized (mAccountStatusListeners) {
				if (mAccountStatusListeners.contains(listener)) {
					mAccountStatusListeners.remove(listener);
				}				
			}
		}
		@Override
		public PerInfo getPerInfo() {
			return mData.getPerInfo();
		}
		@Override
		public void setPerInfo(final PerInfo perInfo) {
			mData.setPerInfo(perInfo);
			
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					Account account = mSingleAccountManager.getCurAccount();
					if (account != null) {
						try {
							account.setPerInfo(perInfo);
						} catch (AccountException e) {
						}
					}
				}
			});
		}
		@Override
		public void changePasswd(final String oldPasswd, final String newPasswd,
				final AccountOperatorResponse response) {
			// This check runs on the caller's thread, before any pool work, and reports through
			// the main looper.
			if (AccountStatus.FACTORY == getAccountStatus() || AccountStatus.REGISTERING == getAccountStatus()) {
				reportOperatorFailed(response, new AccountOperatorException("No authentication."));
				return;
			}
			
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						mSingleAccountManager.getCurAccount().changePasswd(oldPasswd, newPasswd);
						// The new password is saved before success is reported, then the session
						// logs in again with it. A failed re-login is not the change's failure; the
						// account retries it in the background.
						mData.setPasswd(newPasswd);
						reportOperatorSuccessful(response, null);	
						
						try {
							// Logs in again with the saved id and the new password that was just
							// saved.
							mSingleAccountManager.login(mData.getId(), mData.getPasswd());
						} catch (AccountException e) {
							e.printStackTrace();
						}
						
					} catch (AccountException e) {
						e.printStackTrace();
						reportOperatorFailed(response, new AccountOperatorException(e.getMessage(), e));
					}
				}
			});
		}
		@Override
		public int getBalance() throws AccountException {
			Account account = mSingleAccountManager.getCurAccount();
			if (account == null) {
				throw new AccountException();
			}
			return new Finance(mContext, account).getBalance();
		}
		@Override
		public void recharge(final String cardNum, final String cardPasswd,
				final AccountOperatorResponse response) {
			mThreadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					if (AccountStatus.FACTORY == getAccountStatus() || AccountStatus.REGISTERING == getAccountStatus()) {
						response.onFailed(new AccountOperatorException("No authentication."));
						return;
					}
					
					Finance finance = new Finance(AccountDaemon.this, mSingleAccountManager.getCurAccount());
					
					try {
						int balance = finance.recharge(mSingleAccountManager.getCurAccount().getId(), cardNum, cardPasswd);
						mData.setBalance(balance);
						response.onSuccessful(balance);
					} catch (AccountException e) {
						response.onFailed(new AccountOperatorException(e.getMessage(), e));
					}
				}
			});
		}
		
		@Override
		public void recharge(final String id, final String cardNum,
				final String cardPasswd, final AccountOperatorResponse response) {
			mThreadPool.execute(new Runnable() {				
				@Override
				public void run() {
					if (AccountStatus.FACTORY == getAccountStatus() || AccountStatus.REGISTERING == getAccountStatus()) {
						response.onFailed(new AccountOperatorException("No authentication."));
						return;
					}
					
					Finance finance = new Finance(AccountDaemon.this, mSingleAccountManager.getCurAccount());
					
					try {
						finance.recharge(id, cardNum, cardPasswd);
						response.onSuccessful(id);
					} catch (AccountException e) {
						response.onFailed(new AccountOperatorException(e.getMessage(), e));
					}
				}
			});
		}
		
		@Override
		public List<SysMsg> getUnReadSysMsgs() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setReaded(String msgId) {
		}

		@Override
		public boolean isReaded(String msgId) {
			return false;
		}
		
		@Override
		public void addSysMsgListener(SysMsgReceiveListener listener) {
			throw new UnsupportedOperationException();
		}
		@Override
		public void removeSysMsgListener(SysMsgReceiveListener listener) {
			throw new UnsupportedOperationException();
		}
		@Override
		public SysMsg getItemSysMsg(String msgId) {
			throw new UnsupportedOperationException();
		}
		@Override
		public void getSysMsgImage(String url,
				DEResponse<Bitmap, IOException> resposne) {
			throw new UnsupportedOperationException();
		}
		@Override
		public void deleteSysMsg(String msgId) {
			throw new UnsupportedOperationException();
		}
		@Override
		public void deleteUserAllSysMsg() {
			throw new UnsupportedOperationException();
		}
		@Override
		public List<SysMsg> getSysMsgs(int pageNo, int pageCount) {
			throw new UnsupportedOperationException();
		}
	}
}
