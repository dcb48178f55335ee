/*
 * Manages one Android service binding through three states, guarded by the object's lock: unbound,
 * binding, bound. bind starts a binding and queues responses. The Connection callback empties the
 * queue, either as successes once the subclass hook has run or as failures. Each binding gets its
 * own Connection object, and every callback first checks that it is still the current one, so
 * unbind or a new bind silences older callbacks. executeDynamically builds on bind to run work
 * only once connected.
 */
package com.talvora.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of one service of this package. bind may be called any number of times: the first call
 * starts the binding, calls made while binding wait for its outcome, calls made while bound are
 * answered at once. Every BindResponse and ExecuteResponse is answered on the main thread. The
 * IBinder the service returns reaches onServiceConnected unchanged.
 */
public abstract class BindableService implements IBindable {

	public static final int STATE_UNBOUND = 0;
	public static final int STATE_BOUND = 1;
	public static final int STATE_BINDING = 2;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Responses that arrived while binding. They are answered together when the binding succeeds
	 * or fails, and dropped without an answer by unbind.
	 */
	private final List<BindResponse> mPendingResponses = new ArrayList<BindResponse>();

	private int mBindState = STATE_UNBOUND;
	/**
	 * A new connection for every bind, so a late callback of an earlier binding is ignored.
	 */
	private Connection mConnection;

	public BindableService(Context context) {
		mContext = context;
	}

	/**
	 * The intent that names the service; the package is set to this package before binding,
	 * since the host refuses implicit service intents.
	 */
	protected abstract Intent serviceIntent();

	protected abstract void onServiceConnected(ComponentName cn, IBinder service);

	/**
	 * Called when a bound service goes away, not on unbind.
	 */
	protected abstract void onServiceDisconnected(ComponentName cn);

	@Override
	public void bind(final BindResponse response) {
		synchronized (this) {
			if (mBindState == STATE_UNBOUND) {
				mBindState = STATE_BINDING;
				// The first caller's response joins the queue like any later one. If bindService
				// fails at once, bindFailed answers it with onBindFailed.
				mPendingResponses.add(response);
				mConnection = new Connection();
				Intent intent = serviceIntent();
				intent.setPackage(mContext.getPackageName());
				// A false return means the system will never call the connection, so the queue has
				// to be failed here.
				if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
					bindFailed(mConnection, false);
				}
				return;
			}
			if (mBindState == STATE_BINDING) {
				mPendingResponses.add(response);
				return;
			}
		}
		/* bound */
		if (response != null) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					response.onBindSuccessful();
				}
			});
		}
	}

	@Override
	public void unbind() {
		synchronized (this) {
			if (mBindState == STATE_UNBOUND) {
				return;
			}
			// Also reached while still binding: the binding is cancelled and the queued responses
			// are discarded without a callback.
			mBindState = STATE_UNBOUND;
			mPendingResponses.clear();
			mContext.unbindService(mConnection);
			// Cleared so that any later callback on the old connection fails the mConnection check
			// and does nothing.
			mConnection = null;
		}
	}

	/**
	 * @return 0 unbound, 1 bound, 2 binding
	 */
	public int getBindState() {
		synchronized (this) {
			return mBindState;
		}
	}

	public void executeDynamically(Runnable runnable) {
		executeDynamically(runnable, null);
	}

	/**
	 * Runs the runnable at once when bound; else binds first and runs it on the main thread once
	 * connected. The response hears on the main thread whether it ran.
	 */
	public void executeDynamically(final Runnable runnable, final ExecuteResponse response) {
		// The state is read once under the lock. If the binding completes between this check and
		// bind, bind answers at once, so the runnable still runs exactly once.
		if (getBindState() == STATE_BOUND) {
			// In the bound case the runnable runs on the caller's thread; only the response moves
			// to the main thread.
			runnable.run();
			if (response != null) {
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						response.onExecuteSuccessful();
					}
				});
			}
			return;
		}
		bind(new BindResponse() {
			@Override
			public void onBindSuccessful() {
				// Here both the runnable and the response run on the main thread, because bind's
				// answers always do.
				runnable.run();
				if (response != null) {
					response.onExecuteSuccessful();
				}
			}

			@Override
			public void onBindFailed() {
				if (response != null) {
					response.onExecuteFailed();
				}
			}
		});
	}

	/**
	 * The main thread's handler.
	 */
	protected Handler handler() {
		return mHandler;
	}

	/**
	 * Runs inline on the main thread, so a callback may run inside the calling method. bindFailed
	 * can therefore run responses while the lock is held.
	 */
	private void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	/**
	 * Called with the lock held.
	 */
	private void bindFailed(Connection connection, boolean bound) {
		// bound is true only when the system accepted the binding; the binding is then released
		// before the state is reset.
		if (bound) {
			mContext.unbindService(connection);
		}
		mBindState = STATE_UNBOUND;
		mConnection = null;
		// The queue is copied before it is cleared, so the responses run from a snapshot while new
		// bind calls start a fresh queue.
		final List<BindResponse> responses = new ArrayList<BindResponse>(mPendingResponses);
		mPendingResponses.clear();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (BindResponse response : responses) {
					if (response != null) {
						response.onBindFailed();
					}
				}
			}
		});
	}

	public interface ExecuteResponse {
		void onExecuteSuccessful();
		void onExecuteFailed();
	}

	private class Connection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final List<BindResponse> responses;
			synchronized (BindableService.this) {
				// A callback from a connection that was unbound or replaced is ignored.
				if (mConnection != this) {
					return;
				}
				if (service == null) {
					/* nothing answered the intent */
					bindFailed(this, true);
					return;
				}
			}
			// The subclass hook runs outside the lock, so it may call back into this object. The
			// connection is therefore checked again afterwards, because unbind may have run in
			// between.
			BindableService.this.onServiceConnected(name, service);
			synchronized (BindableService.this) {
				if (mConnection != this) {
					return;
				}
				// The state becomes bound only after the hook has run, so a response never sees a
				// bound state before the subclass has its binder.
				mBindState = STATE_BOUND;
				responses = new ArrayList<BindResponse>(mPendingResponses);
				mPendingResponses.clear();
			}
			// Called directly, without posting, because the system delivers ServiceConnection
			// callbacks on the main thread.
			for (BindResponse response : responses) {
				if (response != null) {
					response.onBindSuccessful();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (BindableService.this) {
				if (mConnection != this) {
					return;
				}
				/* the system binds again when the service comes back */
				mBindState = STATE_BINDING;
			}
			BindableService.this.onServiceDisconnected(name);
		}
	}
}
