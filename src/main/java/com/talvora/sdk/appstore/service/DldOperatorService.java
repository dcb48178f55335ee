/*
 * Keeps a local, id-keyed cache of download items that mirrors a remote download daemon reached
 * over AIDL, and passes the daemon's callbacks on to registered listeners. On connect it registers
 * an inner listener stub with the daemon and fills the cache from the daemon's item list. Each
 * stub callback updates the cache first and then posts listener notifications through handler().
 * Commands (create, pause, resume, delete) are wrapped in Runnables handed to executeDynamically,
 * and each one calls the daemon. On disconnect every cached item is reported as removed and a bind
 * is requested again; the cache map also serves as the lock for compound checks.
 */
package com.talvora.sdk.appstore.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.aidl.AidlDldListener;
import com.talvora.sdk.appstore.aidl.AidlDldOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.utils.BindableService;
import com.talvora.sdk.utils.BundleDataHelper;
import com.talvora.sdk.utils.RLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DldOperatorService extends BindableService implements IDldOperator {
    /**
     * Set in onServiceConnected and cleared to null in onServiceDisconnected.
     */
    private AidlDldOperator                     mDaemon;
    /**
     * A single stub instance is kept, so the same binder object is registered with each new daemon
     * connection.
     */
    private final InnerAidlDldListenerStub      mInnerAidlDldListenerStub = new InnerAidlDldListenerStub();

    /**
     * A concurrent queue lets posted notification loops iterate while other threads add or remove
     * listeners.
     */
    private final ConcurrentLinkedQueue<DldListener>    mDldListeners = new ConcurrentLinkedQueue<DldListener>();
    /**
     * Holds at most one item per id, because reportDldItemAdd ignores ids that are already
     * present.
     */
    private final ConcurrentHashMap<String, DldItem>    mDldItems     = new ConcurrentHashMap<String, DldItem>();

    public DldOperatorService(Context c) {
        super(c);
    }

    @Override
    public List<DldItem> getDownloadItems() {
        // Any state other than STATE_BOUND starts a bind, but the current cache is still returned.
        if (STATE_BOUND != getBindState()) {
            bind(null);
        }

        // Returns a fresh mutable list, so callers can change it without touching the cache, but
        // the items in it are the cached objects that syncDldItem updates in place.
        return new ArrayList<DldItem>(Collections.unmodifiableCollection(sortedDldItems()));
    }

    /**
     * Copies the values under the map lock and orders them by creation time, oldest first;
     * Collections.sort is stable, so items with equal times keep the map's iteration order.
     */
    private List<DldItem> sortedDldItems() {
        synchronized (mDldItems) {
            ArrayList<DldItem> dldItems = new ArrayList<DldItem>(mDldItems.values());
            Comparator<DldItem> comparator = new Comparator<DldItem>() {
                @Override
                public int compare(DldItem lhs, DldItem rhs) {
                    /* compare without subtracting, the difference may not fit in an int */
                    return lhs.getCreateTime() < rhs.getCreateTime() ? -1
                            : (lhs.getCreateTime() == rhs.getCreateTime() ? 0 : 1);
                }
            };

            Collections.sort(dldItems, comparator);
            return dldItems;
        }
    }

    @Override
    public DldItem getDownloadItem(String id) throws DldItemNotFoundException {
        // Unlike getDownloadItems, any unbound state both requests a bind and fails at once, even
        // when the cache still holds the id.
        if (STATE_BOUND != getBindState()) {
            bind(null);
            throw new DldItemNotFoundException();
        }

        // Holding the lock keeps this containsKey/get pair atomic with respect to procDeletedItem,
        // which removes under the same lock, so a found id cannot yield null here.
        synchronized (mDldItems) {
            if (!mDldItems.containsKey(id)) {
                throw new DldItemNotFoundException();
            }

            return mDldItems.get(id);
        }
    }

    @Override
    public void create(final DldItem dldItem) {
        // Commands only forward to the daemon; the cache changes later, through the daemon's
        // callbacks. A RemoteException is logged and swallowed, so the caller gets no failure
        // signal.
        executeDynamically(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaemon.create(dldItem);
                } catch (RemoteException e) {
                    RLog.e(e);
                }
            }
        });
    }

    @Override
    public void pause(final String id) {
        executeDynamically(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaemon.pause(id);
                } catch (RemoteException e) {
                    RLog.e(e);
                }
            }
        });
    }

    @Override
    public void resume(final String id) {
        executeDynamically(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaemon.resume(id);
                } catch (RemoteException e) {
                    RLog.e(e);
                }
            }
        });
    }

    @Override
    public void delete(final String id) {
        executeDynamically(new Runnable() {
            @Override
            public void run() {
                try {
                    mDaemon.delete(id);
                } catch (RemoteException e) {
                    RLog.e(e);
                }
            }
        });
    }

    @Override
    public void addDldListener(DldListener listener) {
        // The queue accepts duplicates: a listener added twice is notified twice, and
        // removeDldListener takes out only one occurrence.
        mDldListeners.add(listener);

        // A bind is started only from STATE_UNBOUND. Other states leave the connection as it is.
        if (STATE_UNBOUND == getBindState()) {
            bind(null);
        }
    }

    @Override
    public void removeDldListener(DldListener listener) {
        mDldListeners.remove(listener);
    }

    @Override
    protected Intent serviceIntent() {
        return new Intent("talvora.intent.action.APP_STORE.DLD_OPERATOR");
    }

    @Override
    protected void onServiceConnected(ComponentName cn, IBinder service) {
        mDaemon = AidlDldOperator.Stub.asInterface(service);

        try {
            // The listener is registered before the item list is fetched, so an item created
            // between the two calls reaches the cache through one path or both, and
            // reportDldItemAdd drops the second copy.
            mDaemon.addDldListener(mInnerAidlDldListenerStub);
            syncDldItems(mDaemon.getDownloadItems());
        } catch (RemoteException e) {
            RLog.e(e);
        }
    }

    private void syncDldItems(List<DldItem> remoteProcessDldItems) {
        // Only ids not already cached are added and announced; the previous connection's items
        // were cleared on disconnect.
        for (DldItem dldItem : remoteProcessDldItems) {
            reportDldItemAdd(dldItem);
        }
    }

    @Override
    protected void onServiceDisconnected(ComponentName cn) {
        mDaemon = null;
        // Each item is reported removed, which resets it to DELETE and drops it from the cache, so
        // listeners see a full teardown before the rebind refills the list. ConcurrentHashMap
        // iteration tolerates the removals made inside this loop.
        synchronized (mDldItems) {
            for (DldItem dldItem : mDldItems.values()) {
                reportDldItemRemove(dldItem);
            }
        }

        /* auto 'reconnect' */
        bind(null);
    }

    /**
     * Keeps the first object stored for an id; a later add with the same id changes nothing and
     * notifies nobody.
     */
    private void reportDldItemAdd(final DldItem remoteProcessDldItem) {
        synchronized (mDldItems) {
            if (mDldItems.containsKey(remoteProcessDldItem.getId())) {
                return;
            }

            mDldItems.put(remoteProcessDldItem.getId(), remoteProcessDldItem);
        }
        // The post happens after the lock is released, but the posted Runnable takes the map lock
        // again, so listener code runs while holding it.
        handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (mDldItems) {
                    for (DldListener listener : mDldListeners) {
                        listener.onDldItemAdd(remoteProcessDldItem);
                    }
                }
            }
        });
    }

    /**
     * Only the incoming item's id is used; listeners receive the cached object, not the remote
     * copy.
     */
    private void reportDldItemRemove(DldItem remoteProcessDldItem) {
        final DldItem deletedDldItem;
        synchronized (mDldItems) {
            if (!mDldItems.containsKey(remoteProcessDldItem.getId())) {
                return;
            }

            deletedDldItem = mDldItems.get(remoteProcessDldItem.getId());
        }
        // The cached item is reset (size 0, speed 0, state DELETE) and removed before the post, so
        // listeners always see it in the DELETE state.
        procDeletedItem(deletedDldItem);
        handler().post(new Runnable() {
            @Override
            public void run() {
                for (DldListener listener : mDldListeners) {
                    listener.onDldItemRemove(deletedDldItem);
                }
            }
        });
    }

    private void procDeletedItem(DldItem dldItem) {
        dldItem.setDldedSize(0L);
        dldItem.setDldSpeed(0);
        dldItem.setDldState(DldItem.DldState.DELETE);
        synchronized (mDldItems) {
            mDldItems.remove(dldItem.getId());
        }
    }

    private void reportDldStateChange(final DldItem remoteProcessDldItem, final Bundle error) {
        // Posted even when syncDldItem found no difference: a progress report that arrived first
        // may already carry the new state.
        syncDldItem(remoteProcessDldItem);
        handler().post(new Runnable() {
            @Override
            public void run() {
                // The item is looked up when the Runnable runs, not when it is posted, so a
                // removal processed in between gives null and leads to the warning.
                DldItem dldItem;
                synchronized (mDldItems) {
                    dldItem = mDldItems.get(remoteProcessDldItem.getId());
                }

                DldException e = null;
                if (error != null) {
                    // A null bundle means no error, and listeners then receive a null exception.
                    e = (DldException) BundleDataHelper.unbundleException(error);
                }

                if (dldItem != null) {
                    for (DldListener listener : mDldListeners) {
                        listener.onDldStateChange(dldItem, e);
                    }
                } else {
                    Log.w("DldOperatorService", "dldItem == null true");
                }
            }
        });
    }


    /**
     * Copies package type, state, sizes and speed into the cached object only when the state or
     * the downloaded size differs. For example, if the cached and remote items are both 500 bytes
     * in the same state, the result is false and a new speed is not copied. An id that is not
     * cached also returns false, so updates for unknown items are dropped.
     */
    private boolean syncDldItem(DldItem remoteProcessDldItem) {
        boolean changed = false;
        if (mDldItems.containsKey(remoteProcessDldItem.getId())) {
            DldItem dldItem = mDldItems.get(remoteProcessDldItem.getId());

            if ((dldItem.getDldState() != remoteProcessDldItem.getDldState()) ||
                (dldItem.getDldedSize() != remoteProcessDldItem.getDldedSize()))  {
                dldItem.setPkgType(remoteProcessDldItem.getPkgType());
                dldItem.setDldState(remoteProcessDldItem.getDldState());
                dldItem.setDldedSize(remoteProcessDldItem.getDldedSize());
                dldItem.setTotalSize(remoteProcessDldItem.getTotalSize());
                dldItem.setDldSpeed(remoteProcessDldItem.getDldSpeed());

                changed = true;
            }
        }
        return changed;
    }

    /**
     * Progress listeners fire only when syncDldItem reports a change, so repeated reports with the
     * same state and size produce no callback.
     */
    private void reportDldProgressChange(final DldItem remoteProcessDldItem) {
        if (syncDldItem(remoteProcessDldItem)) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // As for a state change, the item may have been removed after the post.
                    DldItem dldItem;
                    synchronized (mDldItems) {
                        dldItem = mDldItems.get(remoteProcessDldItem.getId());
                    }

                    if (dldItem != null) {
                        for (DldListener listener : mDldListeners) {
                            listener.onDldProgressChange(dldItem);
                        }
                    }
                }
            });
        }
    }

    /**
     * AIDL calls from the daemon arrive on binder threads. Each callback only routes into a report
     * method, and those methods move listener calls onto handler().
     */
    private class InnerAidlDldListenerStub extends AidlDldListener.Stub {
        @Override
        public void onDldItemAdd(DldItem dldItem) throws RemoteException {
            reportDldItemAdd(dldItem);
        }

        @Override
        public void onDldItemRemove(DldItem dldItem) throws RemoteException {
            reportDldItemRemove(dldItem);
        }

        @Override
        public void onDldStateChange(DldItem dldItem, Bundle error) throws RemoteException {
            reportDldStateChange(dldItem, error);
        }

        @Override
        public void onDldProgressChange(DldItem dldItem) throws RemoteException {
            reportDldProgressChange(dldItem);
        }
    }
}
