/*
 * Hosts the store's download and install operators in a service and hands out their AIDL binders
 * by intent action. It starts itself on creation, counts bindings and stops once the count reaches
 * zero. On destruction it shuts both operators down and then kills its own process.
 */
package com.talvora.tvplay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.talvora.sdk.appstore.aidl.impl.AidlDldOperatorImpl;
import com.talvora.sdk.appstore.aidl.impl.AidlInstallOperatorImpl;
import com.talvora.sdk.appstore.impl.DldOperator;
import com.talvora.sdk.appstore.impl.InstallOperator;

public class AppStoreDaemon extends Service {
	private static final String ACTION_DLD_OPERATOR = "talvora.intent.action.APP_STORE.DLD_OPERATOR";
	private static final String ACTION_INSTALL_OPERATOR = "talvora.intent.action.APP_STORE.INSTALL_OPERATOR";
	private DldOperator mDldOperator;
	private InstallOperator mInstallOperator;
	private AidlDldOperatorImpl mAidlDldOperatorImpl;
	private AidlInstallOperatorImpl mAidlInstallOperatorImpl;
	
	private int mBoundCount;
	@Override
	public void onCreate() {
		super.onCreate();
		// Starting itself puts the service in the started state, so it keeps running after clients
		// unbind until stopSelf runs.
		startSelf();
		
		mDldOperator = new DldOperator(AppStoreDaemon.this);
		mAidlDldOperatorImpl = new AidlDldOperatorImpl(mDldOperator);
		
		// Built from the download operator, so that operator has to exist first.
		mInstallOperator = new InstallOperator(AppStoreDaemon.this, mDldOperator, true);
		mAidlInstallOperatorImpl = new AidlInstallOperatorImpl(mInstallOperator);
	}
	
	private void startSelf() {
		Intent intent = new Intent(this, AppStoreDaemon.class);
		startService(intent);
	}
	
	@Override
	public void onDestroy() {
		mDldOperator.shutdown();
		mInstallOperator.shutdown();
		super.onDestroy();
		
		// 休眠一会儿，给服务断开连接腾出时间
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			// Do nothing
		}
		
		// 只有结束进程，才能完全释放资源
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Counted even when the action matches neither binder and null is returned.
		mBoundCount++;
		
		if(ACTION_DLD_OPERATOR.equals(intent.getAction())) {
			return mAidlDldOperatorImpl;
		} else if(ACTION_INSTALL_OPERATOR.equals(intent.getAction())) {
			return mAidlInstallOperatorImpl;
		} else {
			return null;
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mBoundCount--;
		
		// 如果没有服务再绑定了，则立即结束该服务自身
		shutdownIfNotBound();
		
		return super.onUnbind(intent);
	}
	
	private void shutdownIfNotBound() {
		if(mBoundCount <= 0) {
			// 因为可能在onUnbind的地方需要继续绑定服务，而无奈onUnbind方法没有返回值
			// 为了能实现在onUnbind的地方绑定服务后停止自身，只能采取这种延迟停止自身的办法
			new Handler(getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					stopSelf();
				}
			});
		}
	}
	
}
