package com.talvora.sdk.appstore;

import com.talvora.sdk.appstore.node.App;

/**
 * Download, install, launch and upgrade actions, each offered for an App and for an id or package
 * name. They return nothing, so progress is observed through OperatingStateListener.
 */
public interface IAppOperator {
	
	/**
	 * 购买(免费应用)
	 * @param app 应用
	 */
	void download(App app);
	/**
	 * 购买(免费应用)
	 * @param appId 应用ID
	 */
	void download(String appId);
	/**
	 * 安装
	 * @param app 应用
	 */
	void install(App app);
	/**
	 * 安装
	 * @param appId 应用ID
	 */
	void install(String appId);
	/**
	 * 启动
	 * @param app 应用
	 */
	void launch(App app);
	/**
	 * 启动
	 * @param appId 应用ID
	 */
	void launch(String appId);
	/**
	 * 升级
	 * @param app
	 */
	void upgrade(App app);
	/**
	 * 升级
	 * @param appId 应用ID
	 */
	void upgrade(String appId);

	/**
	 * 获取应用操作状态
	 * @param app 应用
	 * @return 应用状态
	 */
	OperatingState getOperatingState(App app);
	/**
	 * 获取应用操作状态
	 * @param appId 应用ID
	 * @return 应用状态
	 */
	OperatingState getOperatingState(String appId);
	
	/**
	 * 添加应用操作状态改变监听器
	 * @param listener
	 */
	void addOperatingStateListener(OperatingStateListener listener);
	/**
	 * 移除应用操作状态改变监听器
	 * @param listener
	 */
	void removeOperatingStateListener(OperatingStateListener listener);

	/**
	 * getOperatingState returns one of these states.
	 */
	enum OperatingState {UNKNOW, PURCHASABLE, DOWNLOADABLE/*免费应用使用*/, DOWNLOADING, INSTALLABLE, INSTALLING, UPGRADABLE, LAUNCHABLE}

	public interface OperatingStateListener {
        public void onOperatingStateChange(String appId, OperatingState state, OperatingException exception);
    }
	class OperatingException extends Exception {

		/**
		 * Kept fixed so serialized instances stay readable when the class changes.
		 */
		private static final long serialVersionUID = -4573018955915643007L;

		public OperatingException() {
			super();
		}

		public OperatingException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public OperatingException(String detailMessage) {
			super(detailMessage);
		}

		public OperatingException(Throwable throwable) {
			super(throwable);
		}
	}
}
