/*
 * Searches apps through the data source and fetches hot-key lists through CMProtocol, each
 * available as a blocking call and as a callback version. The blocking calls wrap data-source and
 * protocol exceptions in AppSearchException. Each callback version queues its blocking twin on one
 * background thread, then posts the result or error through a Handler tied to the context's main
 * looper, so DEResponse methods run on the main thread. Because the executor has a single thread,
 * asynchronous requests from one instance run one at a time in submission order.
 */
package com.talvora.sdk.appstore.impl;

import android.content.Context;
import android.os.Handler;

import com.talvora.sdk.appstore.IAppSearch;
import com.talvora.sdk.appstore.data.IDataSource;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.HotKeyItem;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.communication.protocol.CMProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppSearch implements IAppSearch {
    /**
     * Single worker thread, so queued searches and hot-key requests never overlap and finish in
     * the order they were submitted.
     */
    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    private final Handler mHandler;
    
    private final Context mContext;
    private final CMProtocol mCMProtocol;
    private final IDataSource mDataSource;
    
    public AppSearch(Context context, IDataSource dataSource) {
        mContext = context;
        mDataSource = dataSource;
        mCMProtocol = new CMProtocol(mContext);
        // Bound to the main looper, so posted callbacks run on the main thread whichever thread
        // created this object.
        mHandler = new Handler(mContext.getMainLooper());
    }
    
    @Override
    public List<App> searchRemoteAppItemText(String key, int pageNo, int pageSize) throws AppSearchException {
        try {
            // Paging values pass straight through; no range check is done here.
            return mDataSource.searchApp(key, pageNo, pageSize);
        } catch (IDataSource.DataSourceException e) {
            // Keeps the original exception as the cause so callers get both its message and its
            // stack.
            throw new AppSearchException(e.getMessage(), e);
        }
    }

    @Override
    public void searchRemoteAppItemText(final String key, final int pageNo, final int pageSize,
            final DEResponse<List<App>, AppSearchException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking overload runs on the worker thread, and its outcome is then
                    // handed to the main thread, so the callback never runs on the worker.
                    responseSuccessful(response, searchRemoteAppItemText(key, pageNo, pageSize));
                } catch (AppSearchException e) {
                    responseFailed(response, e);
                }
            }
        });
    }
    
    @Override
    public List<HotKeyItem> retrieveAppHotKeyList() throws AppSearchException {
        try {
            // Passes zero for both offset and limit, then copies each protocol record into a
            // HotKeyItem the same way the paged overload does.
            List<CMProtocol.HotKeyInfo> hotKeyList = mCMProtocol.requestAppHotKeyList(0, 0);
            ArrayList<HotKeyItem> result = new ArrayList<HotKeyItem>();
            // An empty protocol list yields an empty, non-null result list.
            for (CMProtocol.HotKeyInfo hotKeyInfo : hotKeyList) {
                HotKeyItem hotKey = new HotKeyItem();
                hotKey.setHeat(hotKeyInfo.getHeat());
                hotKey.setHotKey(hotKeyInfo.getHotKey());
                result.add(hotKey);
            }
            return result;
        } catch (CMProtocol.CMException e) {
            throw new AppSearchException(e.getMessage(), e);
        }
    }

    @Override
    public void retrieveAppHotKeyList(final DEResponse<List<HotKeyItem>, AppSearchException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveAppHotKeyList());
                } catch (AppSearchException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    @Override
    public List<HotKeyItem> retrieveAppHotKeyList(int offset, int limit) throws AppSearchException {
        try {
            List<CMProtocol.HotKeyInfo> hotKeyList = mCMProtocol.requestAppHotKeyList(offset, limit);
            ArrayList<HotKeyItem> result = new ArrayList<HotKeyItem>();
            for (CMProtocol.HotKeyInfo hotKeyInfo : hotKeyList) {
                HotKeyItem hotKey = new HotKeyItem();
                hotKey.setHeat(hotKeyInfo.getHeat());
                hotKey.setHotKey(hotKeyInfo.getHotKey());
                result.add(hotKey);
            }
            return result;
        } catch (CMProtocol.CMException e) {
            throw new AppSearchException(e.getMessage(), e);
        }
    }
    
    /**
     * Posts instead of calling directly, so onSuccessful runs on the main looper after the worker
     * has finished this request.
     */
    private <ND, NE extends Exception> void responseSuccessful(final DEResponse<ND, NE> response, final ND data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSuccessful(data);
            }
        });
    }
    
    /**
     * Same hand-off as responseSuccessful, delivering the wrapped exception to onFailed on the
     * main thread.
     */
    private <ND, NE extends Exception> void responseFailed(final DEResponse<ND, NE> response, final NE error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onFailed(error);
            }
        });
    }
}
