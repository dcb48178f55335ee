/*
 * Exposes a local IInstallOperator to other processes through a binder stub. install goes straight
 * to the operator, while the inner listener registered in the constructor relays each step start,
 * progress change, completion and failure to every client listener in the RemoteCallbackList. One
 * lock on that list covers registration and each broadcast, so broadcasts never overlap.
 */
package com.talvora.sdk.appstore.aidl.impl;

import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.aidl.AidlInstallListener;
import com.talvora.sdk.appstore.aidl.AidlInstallOperator;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.utils.BundleDataHelper;
import com.talvora.sdk.utils.RLog;

public class AidlInstallOperatorImpl extends AidlInstallOperator.Stub {

	private final IInstallOperator mInstallOperator;
	private final RemoteCallbackList<AidlInstallListener> mRemoteInstallListeners = new RemoteCallbackList<AidlInstallListener>();
	private final InnerInstallListener mInnerInstallListener = new InnerInstallListener(); 
	
	public AidlInstallOperatorImpl(IInstallOperator installOperator) {
		mInstallOperator = installOperator;
		// From this call on, every install event runs a broadcast, even before any client has
		// registered.
		mInstallOperator.addInstallListener(mInnerInstallListener);
	}
	
	@Override
	public void install(String id) throws RemoteException {
		mInstallOperator.install(id);
	}

	@Override
	public void addInstallListener(AidlInstallListener listener) throws RemoteException {
		synchronized (mRemoteInstallListeners) {
			mRemoteInstallListeners.register(listener);
		}
	}

	@Override
	public void removeInstallListener(AidlInstallListener listener) throws RemoteException {
		synchronized (mRemoteInstallListeners) {
			mRemoteInstallListeners.unregister(listener);
		}
	}
	
	private class InnerInstallListener implements IInstallOperator.InstallListener {

		@Override
		public void onStepStart(String id, String pkgName, String stepKey) {
			synchronized (mRemoteInstallListeners) {
				// Counting down from the number beginBroadcast returns visits every captured
				// client, e.g. 2 clients gives indexes 1 then 0, and finishBroadcast must follow
				// before the next broadcast can begin.
				int count = mRemoteInstallListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						mRemoteInstallListeners.getBroadcastItem(count).onStepStart(id, pkgName, stepKey);
					} catch (RemoteException e) {
						RLog.e(e);
					}
				}
				mRemoteInstallListeners.finishBroadcast();
			}
			
		}

		@Override
		public void onComplete(String id, String pkgName) {
			synchronized (mRemoteInstallListeners) {
				int count = mRemoteInstallListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						mRemoteInstallListeners.getBroadcastItem(count).onComplete(id, pkgName);
					} catch (RemoteException e) {
						RLog.e(e);
					}
				}
				mRemoteInstallListeners.finishBroadcast();
			}
			
		}

		@Override
		public void onFailed(String id, String pkgName, InstallException error) {
			synchronized (mRemoteInstallListeners) {
				int count = mRemoteInstallListeners.beginBroadcast();
				// The error Bundle is built once per failure, and the same Bundle goes to every
				// client.
				Bundle errorBundle = BundleDataHelper.bundleException(error);
				while(count > 0) {
					count -- ;
					try {
						mRemoteInstallListeners.getBroadcastItem(count).onFailed(id, pkgName, errorBundle);
					} catch (RemoteException e) {
						RLog.e(e);
					} catch (Exception ee) {
						RLog.e(ee);
					}
				}
				mRemoteInstallListeners.finishBroadcast();
			}
			
		}

		@Override
		public void onProgressChange(String id, String pkgName, String stepKey, int progress) {
			synchronized (mRemoteInstallListeners) {
				int count = mRemoteInstallListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						// progress is passed through unchanged; its range is whatever the operator
						// reports.
						mRemoteInstallListeners.getBroadcastItem(count).onProgressChange(id, pkgName, stepKey, progress);
					} catch (RemoteException e) {
						RLog.e(e);
					}
				}
				mRemoteInstallListeners.finishBroadcast();
			}
			
		}
	}

}
