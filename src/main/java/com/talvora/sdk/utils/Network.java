/*
 * Reports whether the device has a connected active network, and tells listeners when that
 * changes. The receiver is registered when the first listener is added and unregistered when the
 * last one is removed. mConnected holds the last state reported, guarded by the listener set's
 * lock, so each real change is announced once.
 */
package com.talvora.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Network state of the device. Construction is cheap; the connectivity broadcasts are watched only
 * while a listener is added, and listeners hear only changes, on the main thread.
 */
public class Network {
	private final Context mContext;
	private final Set<NetworkListener> mListeners = new LinkedHashSet<NetworkListener>();
	/**
	 * Registered without a handler, so it runs on the main thread. Listeners are called outside
	 * the lock from a copied array, so they may add or remove listeners.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = isNetworkConnected();
			NetworkListener[] listeners;
			synchronized (mListeners) {
				// A broadcast that matches the recorded state, such as one arriving right after
				// registration, is ignored.
				if (connected == mConnected) {
					return;
				}
				mConnected = connected;
				listeners = mListeners.toArray(new NetworkListener[mListeners.size()]);
			}
			for (NetworkListener listener : listeners) {
				if (connected) {
					listener.onNetworkConnected();
				} else {
					listener.onNetworkDisconnected();
				}
			}
		}
	};
	/**
	 * Only meaningful while the receiver is registered; it is refreshed when the first listener is
	 * added.
	 */
	private boolean mConnected;

	public Network(Context context) {
		mContext = context.getApplicationContext();
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void addNetworkListener(NetworkListener listener) {
		synchronized (mListeners) {
			// A duplicate add returns false, so the receiver is never registered twice. The state
			// is recorded before registering, so the first broadcast does not look like a change.
			if (mListeners.add(listener) && mListeners.size() == 1) {
				mConnected = isNetworkConnected();
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// From API 33 the flag is required for registerReceiver; not exported keeps
					// other apps from delivering this receiver's broadcasts.
					mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					mContext.registerReceiver(mReceiver, filter);
				}
			}
		}
	}

	public void removeNetworkListener(NetworkListener listener) {
		synchronized (mListeners) {
			// Removing a listener that was never added does nothing, so the receiver is
			// unregistered only when a real removal empties the set.
			if (mListeners.remove(listener) && mListeners.isEmpty()) {
				mContext.unregisterReceiver(mReceiver);
			}
		}
	}

	public interface NetworkListener {
		void onNetworkConnected();
		void onNetworkDisconnected();
	}
}
