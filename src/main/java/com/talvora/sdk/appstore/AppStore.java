/*
 * Process-wide entry point to the app store: one lazily created instance wires the data sources
 * and exposes each feature through an accessor. Remote data flows through a memory cache, then an
 * SD-card cache, then the remote source; that chain is shared by info, evaluation, search and app
 * operations. Preinstalled app data has its own memory cache and info source. Callers bind before
 * using the download and install operators, which connect one after the other. A synchronized map
 * lets callers exchange objects by key.
 */
package com.talvora.sdk.appstore;

import android.content.Context;
import android.os.Handler;

import com.talvora.sdk.appstore.data.MemCacheDataSource;
import com.talvora.sdk.appstore.data.PreInstallDataSource;
import com.talvora.sdk.appstore.data.RemoteDataSource;
import com.talvora.sdk.appstore.data.SDCacheDataSource;
import com.talvora.sdk.appstore.impl.AppOperator;
import com.talvora.sdk.appstore.impl.AppSearch;
import com.talvora.sdk.appstore.impl.Armory;
import com.talvora.sdk.appstore.impl.Evaluation;
import com.talvora.sdk.appstore.impl.InfoSource;
import com.talvora.sdk.appstore.service.DldOperatorService;
import com.talvora.sdk.appstore.service.InstallOperatorService;
import com.talvora.sdk.utils.IBindable;
import com.talvora.sdk.utils.RLog;

import java.util.HashMap;

/**
 * 应用商店主类
 */
public class AppStore implements IBindable {

	/**
	 * set rejects nulls, so a present key never maps to null.
	 */
	private final HashMap<String, Object> mSharedObjects = new HashMap<String, Object>();

	private static volatile AppStore sAppStore;

	private final Context mContext;

	private InfoSource mInfoSource;
	private InfoSource mPreInstallInfoSource;
	private Evaluation mEvaluation;
	private AppOperator mAppOperator;
	private DldOperatorService mDldOperator;
	private InstallOperatorService mInstallOperator;
	private Armory mArmory;
	private AppSearch mAppSearch;
    private SDCacheDataSource mSDCacheDataSource;
    private PreInstallDataSource mPreInstallDataSource;
	/**
	 * One MemCacheDataSource over the SD cache goes to InfoSource, Evaluation, AppSearch and
	 * AppOperator, so they share a single cache; Armory gets only the context.
	 */
	private AppStore(Context context) {
		mContext = context;
        mSDCacheDataSource = new SDCacheDataSource(mContext, new RemoteDataSource(mContext));
        mPreInstallDataSource = new PreInstallDataSource(mContext);
        mPreInstallInfoSource = new InfoSource(mContext, new MemCacheDataSource(mContext, mPreInstallDataSource));
        MemCacheDataSource memCacheDataSource = new MemCacheDataSource(mContext, mSDCacheDataSource);
		mInfoSource = new InfoSource(mContext, memCacheDataSource);
		mEvaluation = new Evaluation(mContext, memCacheDataSource);
		mAppSearch = new AppSearch(mContext, memCacheDataSource);
		mArmory = new Armory(mContext);
		mDldOperator = new DldOperatorService(mContext);
		mInstallOperator = new InstallOperatorService(mContext);
		mAppOperator = new AppOperator(mContext, memCacheDataSource, mDldOperator, mInstallOperator);
	}

	/**
	 * 商店实例
	 * 
	 * @param context
	 *            上下文
	 * @return
	 */
	public static AppStore instance(Context context) {
		// Double-checked locking: the volatile field publishes the fully built store to other
		// threads, and the inner check stops two threads that both saw null from building two. The
		// store keeps the application context, not the one passed in.
		if (sAppStore == null) {
			synchronized (AppStore.class) {
				if (sAppStore == null) {
					sAppStore = new AppStore(context.getApplicationContext());
				}
			}
		}
		return sAppStore;
	}

	/**
	 * 清除商店实例
	 */
	public static void clearInstance() {
		// Only drops the reference, without unbinding or shutting down; the next instance call
		// builds a new store with fresh sources.
		sAppStore = null;
	}

	/**
	 * 连接下载接口
	 */
	@Override
	public void bind(final BindResponse bindResponse) {
		// The install bind starts only after the download service binds. A failure at either step
		// calls onBindFailed once, and a download failure means install is never attempted.
		mDldOperator.bind(new BindResponse() {
			@Override
			public void onBindSuccessful() {
				//连接安装接口
				mInstallOperator.bind(new BindResponse() {
					@Override
					public void onBindSuccessful() {
						bindResponse.onBindSuccessful();
					}
					@Override
					public void onBindFailed() {
						RLog.w("AppStore not installed.");
						bindResponse.onBindFailed();
					}
				});
			}
			@Override
			public void onBindFailed() {
				RLog.w("AppStore not installed.");
				bindResponse.onBindFailed();
			}
		});
	}

	/**
	 * 解除接口连接
	 */
	@Override
	public void unbind() {
		// Unbinds both services that bind connects.
		mDldOperator.unbind();
		mInstallOperator.unbind();
	}

	/**
	 * Unbinds first, then on the main thread shuts down the SD cache and kills this process, so
	 * the posted task is the last work done.
	 */
	public void shutdown() {
		unbind();
		final Handler mainHandler = new Handler(mContext.getMainLooper()); 
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
                mSDCacheDataSource.shutdown();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * 应用信息接口(从服务器获取信息)
	 * 
	 * @return
	 */
	public IInfoSource infoSource() {
		return mInfoSource;
	}
	/**
	 * 预装应用信息接口
	 * 
	 * @return
	 */
	public IInfoSource preInstallInfoSource() {
		return mPreInstallInfoSource;
	}

	/**
	 * 应用评价接口
	 * 
	 * @return
	 */
	public IEvaluation evaluation() {
		return mEvaluation;
	}

	/**
	 * 应用操作接口
	 * 
	 * @return
	 */
	public IAppOperator appOperator() {
		return mAppOperator;
	}
	/**
	 * 下载操作接口
	 * 
	 * @return
	 */
	public IDldOperator dldOperator() {
		return mDldOperator;
	}
	/**
	 * 安装操作接口
	 * 
	 * @return
	 */
	public IInstallOperator installOperator() {
		return mInstallOperator;
	}
	/**
	 * 应用宝库排行榜接口
	 * 
	 * @return
	 */
	public IArmory armory() {
		return mArmory;
	}
	/**
	 * 搜索接口
	 * 
	 * @return
	 */
	public IAppSearch appSearch() {
		return mAppSearch;
	}

	/**
	 * Returns the live map itself, not a copy.
	 */
	public HashMap<String, Object> getSharedObjects() {
		return mSharedObjects;
	}

	/**
	 * An unknown key throws IllegalStateException instead of returning null.
	 */
	public Object getSharedObject(String key) {
		synchronized (mSharedObjects) {
			if (mSharedObjects.containsKey(key)) {
				return mSharedObjects.get(key);
			}
		}
		throw new IllegalStateException("Can't find shared object for \"" + key + "\"");
	}

	public void setSharedObject(String key, Object sharedObject) {
		if (key == null || sharedObject == null) {
			throw new IllegalArgumentException();
		}
		synchronized (mSharedObjects) {
			mSharedObjects.put(key, sharedObject);
		}
	}

	/**
	 * An absent key also throws, so removing the same key twice fails on the second call.
	 */
	public void removeSharedObject(String key) {
		synchronized (mSharedObjects) {
			if (mSharedObjects.containsKey(key)) {
				mSharedObjects.remove(key);
				return;
			}
		}
		throw new IllegalStateException("Can't find shared object for \"" + key + "\"");
	}
}
