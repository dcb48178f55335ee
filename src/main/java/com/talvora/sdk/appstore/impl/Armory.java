/*
 * Fetches a per-app armory list through CMProtocol and copies each protocol record into an
 * ArmoryItem tagged with the requested app id. Protocol failures are wrapped in ArmoryException.
 * Each blocking method has a callback version that runs it on one background thread and posts the
 * outcome through a Handler on the context's main looper, so DEResponse methods run on the main
 * thread. Queued requests run one at a time in order.
 */
package com.talvora.sdk.appstore.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.talvora.sdk.appstore.IArmory;
import com.talvora.sdk.appstore.node.ArmoryItem;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.communication.protocol.CMProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Armory implements IArmory {
    /**
     * One worker thread, so armory and head requests from this instance run one after another.
     */
    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    private final Handler mHandler;
    
    private final Context mContext;
    private final CMProtocol mCMProtocol;
    
    public Armory(Context context) {
        mContext = context;
        mCMProtocol = new CMProtocol(mContext);
        // Main-looper Handler, so the responseSuccessful and responseFailed callbacks run on the
        // main thread.
        mHandler = new Handler(mContext.getMainLooper());
    }
    
    @Override
    public List<ArmoryItem> retrieveAppArmoryList(final String appId) throws ArmoryException {
        try {
            List<CMProtocol.ArmoryInfo> list = mCMProtocol.requestAppArmoryList(appId);
            ArrayList<ArmoryItem> result = new ArrayList<ArmoryItem>();
            for (CMProtocol.ArmoryInfo armoryInfo : list) {
                // Every item gets the caller's appId rather than a value from the record, so all
                // items in one result share it.
                ArmoryItem item = new ArmoryItem(appId);
                item.setAccountNo(armoryInfo.getAccountNo());
                item.setHeroHead(armoryInfo.getHeroHead());
                item.setNickName(armoryInfo.getNickName());
                item.setPlayTime(armoryInfo.getPlayTime());
                result.add(item);
            }
            // An empty protocol list gives an empty, non-null result.
            return result;
        } catch (CMProtocol.CMException e) {
            // Keeps the protocol exception as the cause.
            throw new ArmoryException(e.getMessage(), e);
        }
    }
    
    @Override
    public void retrieveAppArmoryList(final String appId, final DEResponse<List<ArmoryItem>, ArmoryException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs the blocking lookup on the worker, then posts either the list or the
                    // ArmoryException to the main thread.
                    responseSuccessful(response, retrieveAppArmoryList(appId));
                } catch (ArmoryException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    @Override
    public Bitmap retrieveHead(String url) throws ArmoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void retrieveHead(final String url, final DEResponse<Bitmap, ArmoryException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result goes to onSuccessful and an ArmoryException to onFailed, both
                    // posted to the main looper.
                    responseSuccessful(response, retrieveHead(url));
                } catch (ArmoryException e) {
                    responseFailed(response, e);
                }
            }
        });
    }
    
    /**
     * Posting rather than calling directly keeps callback code off the worker thread.
     */
    private <ND, NE extends Exception> void responseSuccessful(final DEResponse<ND, NE> response, final ND data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSuccessful(data);
            }
        });
    }
    
    private <ND, NE extends Exception> void responseFailed(final DEResponse<ND, NE> response, final NE error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onFailed(error);
            }
        });
    }
}
