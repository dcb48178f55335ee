/*
 * Exposes a local IDldOperator to other processes through a binder stub. Queries and the create,
 * pause, resume and delete commands go straight to the operator, and every item handed out is a
 * Parcel copy made by snapshot. The constructor registers an inner listener with the operator, and
 * that listener relays each download event to every client listener held in the
 * RemoteCallbackList. The same lock guards registration and each broadcast, since a
 * RemoteCallbackList allows only one broadcast at a time.
 */
package com.talvora.sdk.appstore.aidl.impl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.aidl.AidlDldListener;
import com.talvora.sdk.appstore.aidl.AidlDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.utils.BundleDataHelper;
import com.talvora.sdk.utils.RLog;

import java.util.ArrayList;
import java.util.List;

public class AidlDldOperatorImpl extends AidlDldOperator.Stub {

	private final IDldOperator mDldOperator;
	private final InnerDldListener mInnerDldListener = new InnerDldListener();
	
	private final RemoteCallbackList<AidlDldListener> mRemoteDldListeners = new RemoteCallbackList<AidlDldListener>();
	
	public AidlDldOperatorImpl(IDldOperator dldOperator) {
		mDldOperator = dldOperator;
		// From this call on, every operator event runs a broadcast, even while no client is
		// registered; beginBroadcast then returns 0 and nothing is sent.
		mDldOperator.addDldListener(mInnerDldListener);
	}
	
	@Override
	public List<DldItem> getDownloadItems() throws RemoteException {
		List<DldItem> snapshots = new ArrayList<DldItem>();
		for (DldItem dldItem : mDldOperator.getDownloadItems()) {
			snapshots.add(snapshot(dldItem));
		}
		return snapshots;
	}

	@Override
	public DldItem getDownloadItem(String id) throws RemoteException{
		DldItem snapshot = null;
		// An unknown id is returned to the client as null instead of as an exception.
		try {
			snapshot = snapshot(mDldOperator.getDownloadItem(id));
		} catch (IDldOperator.DldItemNotFoundException e) {
		}
		return snapshot;
	}

	@Override
	public void create(DldItem downloadItem) throws RemoteException {
		mDldOperator.create(downloadItem);
	}

	@Override
	public void pause(String id) throws RemoteException {
		mDldOperator.pause(id);
	}

	@Override
	public void resume(String id) throws RemoteException {
		mDldOperator.resume(id);
	}

	@Override
	public void delete(String id) throws RemoteException {
		mDldOperator.delete(id);
	}

	@Override
	public void addDldListener(AidlDldListener listener) throws RemoteException {
		// A null listener is refused at once rather than being passed to
		// RemoteCallbackList.register.
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		
		synchronized (mRemoteDldListeners) {
			mRemoteDldListeners.register(listener);
		}
	}

	@Override
	public void removeDldListener(AidlDldListener listener) throws RemoteException {
		synchronized (mRemoteDldListeners) {
			mRemoteDldListeners.unregister(listener);
		}
	}
	
	/**
	 * A copy, as the binder hands an item to another process; a client in this process would
	 * otherwise share the live item and never see it change.
	 */
	private static DldItem snapshot(DldItem dldItem) {
		Parcel parcel = Parcel.obtain();
		dldItem.writeToParcel(parcel, 0);
		// The write left the position at the end; rewinding it to 0 lets createFromParcel read the
		// fields just written.
		parcel.setDataPosition(0);
		DldItem copy = DldItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}
	
	private class InnerDldListener implements IDldOperator.DldListener {

		@Override
		public void onDldItemAdd(DldItem downloadItem) {
			synchronized (mRemoteDldListeners) {
				// beginBroadcast returns how many callbacks it captured, each read through
				// getBroadcastItem before finishBroadcast; the loop counts down, so with 3 clients
				// it visits indexes 2, 1 and 0.
				int count = mRemoteDldListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						// Each client gets its own copy, and a RemoteException from one client is
						// only logged, so the rest are still told.
						mRemoteDldListeners.getBroadcastItem(count).onDldItemAdd(snapshot(downloadItem));
					} catch (RemoteException e) {
						RLog.e(e);
					}
				}
				mRemoteDldListeners.finishBroadcast();
			}
		}

		@Override
		public void onDldItemRemove(DldItem downloadItem) {
			synchronized (mRemoteDldListeners) {
				int count = mRemoteDldListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						mRemoteDldListeners.getBroadcastItem(count).onDldItemRemove(snapshot(downloadItem));
					} catch (RemoteException e) {
						RLog.e(e);
					}
				}
				mRemoteDldListeners.finishBroadcast();
			}
		}

		@Override
		public void onDldStateChange(DldItem downloadItem, IDldOperator.DldException error) {
			Bundle errorBundle = null;
			// The error is turned into a Bundle once, outside the lock, and a null error is sent
			// as a null Bundle.
			if (error == null) {
				errorBundle = null;
			} else {
				errorBundle = BundleDataHelper.bundleException(error);
			}
			
			synchronized (mRemoteDldListeners) {
				int count = mRemoteDldListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						mRemoteDldListeners.getBroadcastItem(count).onDldStateChange(snapshot(downloadItem), errorBundle);
					} catch (RemoteException e) {
						RLog.e(e);
					} catch (Exception ee) {
						RLog.e(ee);
					}
				}
				mRemoteDldListeners.finishBroadcast();
			}
		}

		@Override
		public void onDldProgressChange(DldItem downloadItem) {
			synchronized (mRemoteDldListeners) {
				int count = mRemoteDldListeners.beginBroadcast();
				while(count > 0) {
					count -- ;
					try {
						mRemoteDldListeners.getBroadcastItem(count).onDldProgressChange(snapshot(downloadItem));
					} catch (RemoteException e) {
						RLog.e(e);
					}
				}
				mRemoteDldListeners.finishBroadcast();
			}
		}
	
	}
}
