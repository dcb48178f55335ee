/*
 * Forwards install requests to a remote install daemon over AIDL and relays its step, progress,
 * completion and failure callbacks to local listeners. On connect it registers an inner stub with
 * the daemon, and each stub callback posts a Runnable through handler() that calls the listeners
 * in turn. No install state is cached; events pass straight through.
 */
package com.talvora.sdk.appstore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.aidl.AidlInstallListener;
import com.talvora.sdk.appstore.aidl.AidlInstallOperator;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.utils.BindableService;
import com.talvora.sdk.utils.BundleDataHelper;
import com.talvora.sdk.utils.RLog;

import java.util.concurrent.ConcurrentLinkedQueue;

public class InstallOperatorService extends BindableService implements IInstallOperator {
    /**
     * Set on connect and set to null on disconnect; unlike the download service,
     * onServiceDisconnected here does not request a new bind.
     */
    private AidlInstallOperator                     mDaemon;
    /**
     * A concurrent queue lets posted loops run while listeners are added or removed; a listener
     * added twice is called twice.
     */
    private final ConcurrentLinkedQueue<InstallListener>   mInstallListeners = new ConcurrentLinkedQueue<InstallListener>();
    private final InnerInstallListenerStub          mInnerInstallListenerStub = new InnerInstallListenerStub();

    public InstallOperatorService(Context c) {
        super(c);
    }

    @Override
    public void install(final String id) {
        // The request only goes to the daemon, and its outcome comes back later through the stub
        // callbacks. A RemoteException is logged and dropped.
        executeDynamically(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaemon.install(id);
                } catch (RemoteException e) {
                    RLog.e(e);
                }
            }
        });
    }

    @Override
    public void addInstallListener(InstallListener listener) {
        // Registering a listener does not request a bind, unlike
        // DldOperatorService.addDldListener, so events arrive only once a connection exists.
        mInstallListeners.add(listener);
    }

    @Override
    public void removeInstallListener(InstallListener listener) {
        mInstallListeners.remove(listener);
    }

    @Override
    protected Intent serviceIntent() {
        return new Intent("talvora.intent.action.APP_STORE.INSTALL_OPERATOR");
    }

    @Override
    protected void onServiceConnected(ComponentName cn, IBinder service) {
        mDaemon = AidlInstallOperator.Stub.asInterface(service);
        try {
            mDaemon.addInstallListener(mInnerInstallListenerStub);
        } catch (RemoteException e) {
            RLog.e(e);
        }
    }

    @Override
    protected void onServiceDisconnected(ComponentName cn) {
        mDaemon = null;
    }

    /**
     * The arguments are captured as finals and delivered unchanged on the handler's thread, so
     * listeners see events in the order they were posted.
     */
    private void reportStepStart(final String id, final String pkgName, final String step) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                for (InstallListener listener : mInstallListeners) {
                    listener.onStepStart(id, pkgName, step);
                }
            }
        });
    }

    private void reportComplete(final String id, final String pkgName) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                for (InstallListener listener : mInstallListeners) {
                    listener.onComplete(id, pkgName);
                }
            }
        });
    }

    private void reportFailed(final String id, final String pkgName, final Bundle error) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                // The exception is rebuilt from the bundle once per event, inside the posted
                // Runnable, and the same instance goes to every listener.
                InstallException e = (InstallException)BundleDataHelper.unbundleException(error);
                for (InstallListener listener : mInstallListeners) {
                    listener.onFailed(id, pkgName, e);
                }
            }
        });
    }

    /**
     * Progress is passed through as given, with no filtering of repeated values.
     */
    private void reportProgressChange(final String id, final String pkgName, final String step, final int progress) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                for (InstallListener listener : mInstallListeners) {
                    listener.onProgressChange(id, pkgName, step, progress);
                }
            }
        });
    }

    /**
     * Each callback only posts work, so the binder thread returns without waiting on listener
     * code.
     */
    private class InnerInstallListenerStub extends AidlInstallListener.Stub {
        @Override
        public void onStepStart(String id, String name, String step) throws RemoteException {
            reportStepStart(id, name, step);
        }

        @Override
        public void onComplete(String id, String name) throws RemoteException {
            reportComplete(id, name);
        }

        @Override
        public void onFailed(String id, String name, Bundle error) throws RemoteException {
            reportFailed(id, name, error);
        }

        @Override
        public void onProgressChange(String id, String name, String step, int progress) throws RemoteException {
            reportProgressChange(id, name, step, progress);
        }
    }
}
