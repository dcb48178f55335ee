package com.talvora.sdk.account.service;

import android.graphics.Bitmap;

import com.talvora.sdk.account.AccountException;
import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.account.model.SysMsg;
import com.talvora.sdk.async.DEResponse;

import java.io.IOException;
import java.util.List;

/**
 * IAccountService.java
 * @desc login/register API
 */
public interface IAccountService {

	/**
	 * 回调数据
	 */
	public interface AccountOperatorResponse {

		/**
		 * Success callback. The data is a plain Object, so the receiver must cast it.
		 */
		void onSuccessful(Object data);

		/**
		 * Failure callback. The cause arrives as an AccountOperatorException.
		 */
		void onFailed(AccountOperatorException e);
	}
	/**
	 * 登录
	 * 
	 * @param id
	 * @param passwd
	 * @param response
	 */
	void login(String id, String passwd, AccountOperatorResponse response);

    /**
     * 获取余额
     * @return
     * @throws AccountException
     */
    int getBalance() throws AccountException;

	/**
	 * 注册
	 * 
	 * @param perInfo
	 * @param passwd
	 * @param response
	 */
	void register(PerInfo perInfo, String passwd,
			AccountOperatorResponse response);

	/**
	 * 充值
	 */
	void recharge(String cardNumber, String cardPasswd,
			AccountOperatorResponse response);

    /**
     * 充值
     */
    void recharge(String id, String cardNumber, String cardPasswd,
                  AccountOperatorResponse response);

	/**
	 * 修改密码
	 * 
	 * @param oldPasswd
	 *            老密码
	 * @param newPasswd
	 *            新密码
	 * @param callback
	 *            返回修改成功或失败
	 */
	void changePasswd(String oldPasswd, String newPasswd,
                      AccountOperatorResponse callback);

	/**
	 * 设置个人信息
	 * 
	 * @param perInfo
	 */
	void setPerInfo(PerInfo perInfo);

	/**
	 * 获取个人信息
	 * 
	 * @return
	 */
	public PerInfo getPerInfo();
	
	/**
	 * 添加账户状态改变监听
	 * 
	 * @param listener
	 */
	void addAccountStatusListener(AccountStatusListener listener);
	
	/**
	 * 移除账户状态改变监听
	 * 
	 * @param listener
	 */
	void removeAccountStatusListener(AccountStatusListener listener);
	
	/**
	 * 添加系统消息接收监听
	 */
	void addSysMsgListener(SysMsgReceiveListener msgReceiveListener); 
	
	/**
	 * 移除系统消息接收监听器
	 */
	void removeSysMsgListener(SysMsgReceiveListener msgReceiveListener); 
	
	/**
	 * 获取系统消息列表
	 * 
	 * @param offset
	 * @param count
	 */
	List<SysMsg> getSysMsgs(int offset, int count);
	
	/**
	 * 获取未读消息列表（获取全部）
	 * 
	 * @return
	 */
	List<SysMsg> getUnReadSysMsgs();
	
	/**
	 * 删除指定的消息
	 */
	void deleteSysMsg(String id);
	
	void deleteUserAllSysMsg();
	
	/**
	 * 获取消息内容
	 * 
	 * @param id
	 * @return
	 */
	public SysMsg getItemSysMsg(String id);
	/**
	 * 获取消息图片
	 * 
	 * @param msgId
	 * @param callback
	 */
	public void getSysMsgImage(String msgId, DEResponse<Bitmap, IOException> callback);
	
	/**
	 * 当前账户是否为出厂状态
	 * @return
	 */
	public boolean isFactory();
	/**
	 * 获得当前账户状态
	 * @return
	 */
	public AccountStatus getAccountStatus();
	/**
	 * 判断消息是否已读
	 * 
	 * @param id
	 * @return
	 */
	public boolean isReaded(String id);
	/**
	 * 设置消息状态为已读
	 * 
	 * @param id
	 */
	public void setReaded(String id);
	
	/**
	 * FACTORY is the factory state that isFactory reports. The in-progress states REGISTERING and
	 * LOGINING each have a success and a failure counterpart.
	 */
	public enum AccountStatus {
		FACTORY,REGISTERING, REGISTERED, REGISTER_FAILED, LOGINING, LOGIN_FAILED, LOGINED, LOGOUT
	}
	/**
	 * 帐号状态改变监听
	 */
	public interface AccountStatusListener {

		/**
		 * Receives the new status together with a profile.
		 */
		void onAccountStatusChange(AccountStatus status, PerInfo perInfo);
	}
	/**
	 * 系统消息监听器
	 */
	public interface SysMsgReceiveListener {

		public void onReceive(SysMsg msg);
	}
	
	/**
	 * 帐号操作异常
	 * 
	 */
	class AccountOperatorException extends AccountException {

		/**
		 * Kept fixed so serialized instances stay readable when the class changes.
		 */
		private static final long serialVersionUID = 2327840793253830122L;

		/**
		 * These mirror the four AccountException constructors, so a message, a cause, both or
		 * neither can be passed on.
		 */
		public AccountOperatorException() {
			super();
		}

		public AccountOperatorException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public AccountOperatorException(String detailMessage) {
			super(detailMessage);
		}

		public AccountOperatorException(Throwable throwable) {
			super(throwable);
		}
	}
	
}
