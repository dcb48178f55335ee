/*
 * Keeps a map from package name to operating state (downloadable, purchasable, downloading,
 * installable, installing, upgradable, launchable) for store apps, and tells registered listeners
 * on the main thread when a state changes. The constructor registers with the download operator,
 * the install operator and a package broadcast receiver, then seeds the map from installed
 * packages, cached upgradable apps and download items. Events from those three sources go through
 * the reportState helpers, which work out a new state and write it through reportStateChange.
 * Public download, install, upgrade and launch actions first check the current state and do
 * nothing when it does not fit. shutdown undoes the three registrations.
 */
package com.talvora.sdk.appstore.impl;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.data.IDataSource;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.utils.RLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import junit.framework.Assert;

public class AppOperator implements IAppOperator {
	private static final String TAG = "AppOperator";

	private final Context mContext;
	private final IDataSource mDataSource;
	private final IInstallOperator mInstallOperator;
	private final IDldOperator mDldOperator;
	private final InnerDldListener mInnerDldListener;
	/**
	 * Both listener and receiver are kept in fields so shutdown can remove the very instances that
	 * were registered.
	 */
	private final IInstallOperator.InstallListener mInstallListener = new InnerInstallListener();
	private final SystemInstallReceiver mSystemInstallReceiver = new SystemInstallReceiver();
	/**
	 * A concurrent queue lets listeners be added or removed while a posted notification iterates
	 * it, without a ConcurrentModificationException.
	 */
	private final ConcurrentLinkedQueue<OperatingStateListener> mOperatingStateListeners = new ConcurrentLinkedQueue<OperatingStateListener>();
	private final AppStatePool mAppStatePool = new AppStatePool();
	
	/**
	 * Listeners are registered before the map is seeded, so callbacks arriving during
	 * loadAppStatePool can already write states. Seeding runs on the calling thread and queries
	 * PackageManager for every installed package.
	 */
	public AppOperator(Context context, IDataSource dataSource, IDldOperator dldOperator, IInstallOperator installOperator) {
		mInnerDldListener = new InnerDldListener();
		mContext = context;
		mDataSource = dataSource;
		mDldOperator = dldOperator;
		mDldOperator.addDldListener(mInnerDldListener);
		mInstallOperator = installOperator;
		mInstallOperator.addInstallListener(mInstallListener);
		listenSystemInstall();
		mAppStatePool.loadAppStatePool();
	}

	/**
	 * Returns at once; the reload runs on a background thread and reports through the listeners.
	 */
	public void reloadAppsStatus() {
		mAppStatePool.reloadAppStatePool();
	}

	public IDldOperator dldOperator() {
		return mDldOperator;
	}

	public IInstallOperator installOperator() {
		return mInstallOperator;
	}

	/**
	 * Calling this twice makes unregisterReceiver throw IllegalArgumentException, because the
	 * receiver is no longer registered.
	 */
	public void shutdown() {
		mDldOperator.removeDldListener(mInnerDldListener);
		mInstallOperator.removeInstallListener(mInstallListener);
		mContext.unregisterReceiver(mSystemInstallReceiver);
	}

	/**
	 * The "package" data scheme is required because these broadcasts carry a package: URI, and a
	 * filter with no scheme would not match intents that have data.
	 */
	private void listenSystemInstall() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		mContext.registerReceiver(mSystemInstallReceiver, filter);
	}

	/**
	 * A package found in the map wins. Otherwise the price decides: price 0 gives DOWNLOADABLE,
	 * price 3 gives PURCHASABLE. A null package name fails the JUnit assertion with
	 * AssertionFailedError.
	 */
	@Override
	public OperatingState getOperatingState(final App app) {
		Assert.assertNotNull(app.getPkgName());
		OperatingState state = mAppStatePool.mStatePool.get(app.getPkgName());
		if (state == null) {
			if (app.getPrice() <= 0) {
				state = OperatingState.DOWNLOADABLE;
			} else {
				state = OperatingState.PURCHASABLE;
			}
		}
		return state;
	}

	/**
	 * A cached App goes through the price-based overload. Otherwise the id is resolved to a
	 * package and only the map is consulted, so an uncached app with no entry yields UNKNOW rather
	 * than DOWNLOADABLE. A data source error falls through to that lookup.
	 */
	@Override
	public OperatingState getOperatingState(String appId) {
		OperatingState ret = OperatingState.UNKNOW;
		if (mDataSource.isAppItemTextCached(appId)) {
			try {
				return getOperatingState(mDataSource.getAppItemText(appId));
			} catch (IDataSource.DataSourceException e) {
				// Ignore.
			}
		}

		String pkgName = getPkgNameById(appId);
		if (TextUtils.isEmpty(pkgName)) {
			ret = OperatingState.UNKNOW;
		} else {
			ret = mAppStatePool.mStatePool.get(pkgName);
			if (ret == null) {
				ret = OperatingState.UNKNOW;
			}
		}
		return ret;
	}

	@Override
	public void addOperatingStateListener(OperatingStateListener l) {
		mOperatingStateListeners.add(l);
	}

	@Override
	public void removeOperatingStateListener(OperatingStateListener l) {
		mOperatingStateListeners.remove(l);
	}

	/**
	 * No state is written here. The state moves to DOWNLOADING only when the download operator
	 * reports the new item through InnerDldListener.
	 */
	@Override
	public void download(App app) {
		if (OperatingState.DOWNLOADABLE == getOperatingState(app)) {
			mDldOperator.create(dldItemForDownload(app));
		}
	}

	/**
	 * The item is keyed by the app id, which later serves as the install id, and targets the
	 * remote version code.
	 */
	private DldItem dldItemForDownload(App app) {
		DldItem dldItem = new DldItem(app.getId());
		dldItem.setCreateTime(System.currentTimeMillis());
		dldItem.setName(app.getName());
		dldItem.setPkgName(app.getPkgName());
		dldItem.setTargetVersionCode(app.getRemoteVersionCode());
		dldItem.setTotalSize(app.getSize());
		return dldItem;
	}

	/**
	 * Adds the installed version code, or DldItem.UNKNOW_VERSION_CODE when the package is not
	 * installed.
	 */
	private DldItem dldItemForUpgrade(App app) {
		DldItem dldItem = dldItemForDownload(app);
		dldItem.setLocalVersionCode(getLocalVersionCode(app.getPkgName()));
		return dldItem;
	}

	private int getLocalVersionCode(String pkgName) {
		final PackageManager packageManager = mContext.getPackageManager();
        int versionCode = DldItem.UNKNOW_VERSION_CODE;
		try {
			versionCode = packageManager.getPackageInfo(pkgName, 0)
			        .versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore.
		}
		return versionCode;
	}

	/**
	 * Only works for apps whose item text is cached; an uncached id, or a lookup error, does
	 * nothing.
	 */
	@Override
	public void download(String appId) {
		if (mDataSource.isAppItemTextCached(appId)) {
			try {
				download(mDataSource.getAppItemText(appId));
			} catch (IDataSource.DataSourceException e) {
				//Ignore.
			}
		}
	}

	/**
	 * Only INSTALLABLE is accepted here, while the id overload also accepts UPGRADABLE.
	 */
	@Override
	public void install(App app) {
		if (OperatingState.INSTALLABLE == getOperatingState(app)) {
			mInstallOperator.install(app.getId());
		}
	}

	@Override
	public void install(String appId) {
		Log.i(TAG, getOperatingState(appId).toString());
		if (OperatingState.INSTALLABLE == getOperatingState(appId) || OperatingState.UPGRADABLE == getOperatingState(appId)) {
			mInstallOperator.install(appId);
		}
	}

	/**
	 * A completed download is installed under its item id. An unfinished download is left alone.
	 * With no download item at all, an upgrade download carrying the local version code is
	 * created.
	 */
	@Override
	public void upgrade(App app) {
		if (OperatingState.UPGRADABLE == getOperatingState(app) || OperatingState.LAUNCHABLE == getOperatingState(app)) {
			try {
				DldItem dldItem = mDldOperator.getDownloadItem(app.getId());
				if (DldItem.DldState.COMPLETE == dldItem.getDldState()) {
					mInstallOperator.install(dldItem.getId());
				}
			} catch (IDldOperator.DldItemNotFoundException ignore) {
				mDldOperator.create(dldItemForUpgrade(app));
			}
		}
	}

	/**
	 * Same rules as the App overload, but creating a new download needs the app's item text
	 * cached.
	 */
	@Override
	public void upgrade(String appId) {
		if (OperatingState.UPGRADABLE == getOperatingState(appId) || OperatingState.LAUNCHABLE == getOperatingState(appId)) {
			try {
				DldItem dldItem = mDldOperator.getDownloadItem(appId);
				if (DldItem.DldState.COMPLETE == dldItem.getDldState()) {
					mInstallOperator.install(appId);
				}
			} catch (IDldOperator.DldItemNotFoundException ignore) {
				if (mDataSource.isAppItemTextCached(appId)) {
					try {
						mDldOperator.create(dldItemForUpgrade(mDataSource.getAppItemText(appId)));
					} catch (IDataSource.DataSourceException e) {
						//Ignore.
					}
				}
			}
		}
	}

	@Override
	public void launch(App app) {
		if (OperatingState.LAUNCHABLE == getOperatingState(app)) {
			launchApp(app.getPkgName());
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the Context may not be an Activity.
	 * getLaunchIntentForPackage returns null for packages without a launcher entry, which is only
	 * logged.
	 */
	private void launchApp(String pkgName) {
		try {
			PackageManager pm = mContext.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(pkgName);
			if (intent == null) {
				RLog.e("Cant't find intent to launcher app: " + pkgName);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			RLog.e("Activity not found: " + pkgName, e);
		}
	}

	/**
	 * The cached App path re-checks LAUNCHABLE through the App overload, and the return keeps the
	 * app from launching twice. A data source error falls back to resolving the package from
	 * downloads and upgradables.
	 */
	@Override
	public void launch(String appId) {
		if (OperatingState.LAUNCHABLE == getOperatingState(appId)) {		
			final String pkgName;
			if (mDataSource.isAppItemTextCached(appId)) {
				try {
					launch(mDataSource.getAppItemText(appId));
					return;
				} catch (IDataSource.DataSourceException ignore) {
					//Ignore.
				}
			}

			pkgName = getPkgNameById(appId);
			if (!TextUtils.isEmpty(pkgName)) {
				launchApp(pkgName);
			}
		}
	}

	/**
	 * The map is written on the calling thread, and listeners are notified only when the state
	 * differs. A repeated report of the same state is therefore dropped. Callbacks are posted to
	 * the main looper, so listeners always run on the UI thread.
	 */
	private void reportStateChange(
			final String id,
			final String pkgName,
			final OperatingState state,
			final OperatingException e) {
		final OperatingState storedState = mAppStatePool.mStatePool.get(pkgName);
		if (state != storedState) {
			RLog.d("STATUS CHANGE " + state + " :" + pkgName);
			mAppStatePool.mStatePool.put(pkgName, state);
			new Handler(mContext.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					for (OperatingStateListener l : mOperatingStateListeners) {
						l.onOperatingStateChange(id, state, e);
					}
				}

			});
		}
	}

	/**
	 * Throws when the operator has no item for the id; callers use that exception as the "no
	 * download" branch.
	 */
	private boolean isDldItemComplete(final String id)
	        throws IDldOperator.DldItemNotFoundException {
		DldItem dldItem = mDldOperator.getDownloadItem(id);
		return DldItem.DldState.COMPLETE == dldItem.getDldState();
	}

	/**
	 * Fetches the full installed package list from PackageManager on every call and scans it
	 * linearly.
	 */
	private boolean isAppInstalled(final String pkgName) {
		boolean installed = false;
		List<String> installeds = mAppStatePool.installeds();
		for (String s : installeds) {
			if (s.equals(pkgName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	/**
	 * Only sees the cached upgradable list; when nothing is cached the list is empty and the
	 * result is false.
	 */
	private boolean isAppUpgradable(final String pkgName) {
		boolean upgradable = false;
		List<App> upgrades = mAppStatePool.upgradables();
		for (App app : upgrades) {
			if (app.getPkgName().equals(pkgName)) {
				upgradable = true;
				break;
			}
		}
		return upgradable;
	}

	/**
	 * Needs cached item text. Otherwise AppNotFoundException is thrown, and every caller then
	 * reports nothing, leaving the old state in the map.
	 */
	private boolean isAppPurchasable(final String appId)
	        throws AppNotFoundException {
		final boolean ret;
		if (mDataSource.isAppItemTextCached(appId)) {
			try {
				App app = mDataSource.getAppItemText(appId);
				ret = app.getPrice() > 0;
			} catch (IDataSource.DataSourceException ignore) {
				throw new AppNotFoundException();
			}
		} else {
			throw new AppNotFoundException();
		}
		return ret;
	}

	/**
	 * Precedence is upgradable, then installed, then price. For example, a removed download of an
	 * uninstalled free app becomes DOWNLOADABLE.
	 */
	private void reportStateForDldItemRemove(String id, String pkgName) {
		if (isAppUpgradable(pkgName)) {
			reportStateChange(id, pkgName, OperatingState.UPGRADABLE, null);
		} else if (isAppInstalled(pkgName)) {
			reportStateChange(id, pkgName, OperatingState.LAUNCHABLE, null);
		} else {
			try {
				if (isAppPurchasable(id)) {
					reportStateChange(id, pkgName, OperatingState.PURCHASABLE,
					        null);
				} else {
					reportStateChange(id, pkgName, OperatingState.DOWNLOADABLE,
					        null);
				}
			} catch (AppNotFoundException ignore) {
				/*
				 * Ignore.
				 */
			}
		}
	}

	/**
	 * A package being installed keeps INSTALLING. Otherwise a completed download gives
	 * INSTALLABLE, an unfinished one DOWNLOADING, and no download falls back to price.
	 */
	private void reportStateForPkgRemove(String id, String pkgName) {
		if (!mAppStatePool.mStatePool.containsKey(pkgName) ||
				OperatingState.INSTALLING != mAppStatePool.mStatePool.get(pkgName)) {
			try {
				if (isDldItemComplete(id)) {
					reportStateChange(id, pkgName, OperatingState.INSTALLABLE,
							null);
				} else {
					reportStateChange(id, pkgName, OperatingState.DOWNLOADING,
							null);
				}
			} catch (IDldOperator.DldItemNotFoundException e) {
				try {
					if (isAppPurchasable(id)) {
						reportStateChange(id, pkgName,
								OperatingState.PURCHASABLE, null);
					} else {
						reportStateChange(id, pkgName,
								OperatingState.DOWNLOADABLE, null);
					}
				} catch (AppNotFoundException ignore) {
					/*
					 * Ignore.
					 */
				}
			}
		}
	}

	/**
	 * An unfinished download suppresses any report, but a missing download item does not. Either
	 * way the app is then UPGRADABLE if still in the cached upgradable list, else LAUNCHABLE.
	 */
	private void reportStateForPkgAdd(String id, String pkgName) {
		try {
			if (!isDldItemComplete(id)) {
				return;
			}
		} catch (IDldOperator.DldItemNotFoundException ignore) {
			/* Ignore */
		}
		if (isAppUpgradable(pkgName)) {
			reportStateChange(id, pkgName, OperatingState.UPGRADABLE, null);
		} else {
			reportStateChange(id, pkgName, OperatingState.LAUNCHABLE, null);
		}
	}

	/**
	 * The exact message "install repeat" keeps the app INSTALLING. Any other failure runs the
	 * upgradable check first, then the same download and price chain as package removal.
	 */
	private void reportForInstallFailed(String id, String pkgName, OperatingException e) {
		if ("install repeat".equals(e.getMessage())) {
			reportStateChange(id, pkgName, OperatingState.INSTALLING, null);
		} else if (isAppUpgradable(pkgName)) {
			reportStateChange(id, pkgName, OperatingState.UPGRADABLE, null);
		} else {
			try {
				if (isDldItemComplete(id)) {
					reportStateChange(id, pkgName, OperatingState.INSTALLABLE,
					        null);
				} else {
					reportStateChange(id, pkgName, OperatingState.DOWNLOADING,
					        null);
				}
			} catch (IDldOperator.DldItemNotFoundException e1) {
				try {
					if (isAppPurchasable(id)) {
						reportStateChange(id, pkgName,
						        OperatingState.PURCHASABLE, null);
					} else {
						reportStateChange(id, pkgName,
						        OperatingState.DOWNLOADABLE, null);
					}
				} catch (AppNotFoundException e2) {
					/*
					 * Ignore.
					 */
				}
			}
		}
	}

	/**
	 * Sources in order: cached item text, download items, cached upgradable apps. Returns null
	 * when all miss.
	 */
	private String getPkgNameById(String id) {
		if (mDataSource.isAppItemTextCached(id)) {
			try {
				return mDataSource.getAppItemText(id).getPkgName();
			} catch (IDataSource.DataSourceException ignore) {
				// Ignore.
			}
		}

		List<DldItem> dldItems = mDldOperator.getDownloadItems();
		for (DldItem dldItem : dldItems) {
			if (dldItem.getId().equals(id)) {
				return dldItem.getPkgName();
			}
		}

		List<App> upgradables = mAppStatePool.upgradables();
		for (App upgradable : upgradables) {
			if (upgradable.getId().equals(id)) {
				return upgradable.getPkgName();
			}
		}
		return null;
	}

	/**
	 * Searches download items, then cached upgradables, then the data source by package name.
	 * Returns null when all miss or the last lookup fails.
	 */
	private String getIdByPkgName(String pkgName) {
		List<DldItem> dldItems = mDldOperator.getDownloadItems();
		for (DldItem dldItem : dldItems) {
			if (dldItem.getPkgName().equals(pkgName)) {
				return dldItem.getId();
			}
		}

		List<App> upgradables = mAppStatePool.upgradables();
		for (App upgradable : upgradables) {
			if (upgradable.getPkgName().equals(pkgName)) {
				return upgradable.getId();
			}
		}

		try {
			return mDataSource.getAppItemTextByPkgName(pkgName).getId();
		} catch (IDataSource.DataSourceException e) {
			// Ignore.
		}
		return null;
	}

	/**
	 * Turns download operator callbacks into state reports keyed by the item's app id and package
	 * name.
	 */
	private class InnerDldListener implements IDldOperator.DldListener {

		@Override
		public void onDldItemAdd(DldItem dldItem) {
			// For a completed item the same precedence as in seeding applies: upgradable, then
			// installed, then installable.
			if (DldItem.DldState.COMPLETE != dldItem.getDldState()) {
				reportStateChange(dldItem.getId(), dldItem.getPkgName(),
				        OperatingState.DOWNLOADING, null);
			} else {
				if (isAppUpgradable(dldItem.getPkgName())) {
					reportStateChange(dldItem.getId(), dldItem.getPkgName(),
					        OperatingState.UPGRADABLE, null);
				} else if (isAppInstalled(dldItem.getPkgName())) {
					reportStateChange(dldItem.getId(), dldItem.getPkgName(),
					        OperatingState.LAUNCHABLE, null);
				} else {
					reportStateChange(dldItem.getId(), dldItem.getPkgName(),
					        OperatingState.INSTALLABLE, null);
				}
			}
		}

		@Override
		public void onDldItemRemove(DldItem dldItem) {
			reportStateForDldItemRemove(dldItem.getId(), dldItem.getPkgName());
		}

		/**
		 * Only a transition to COMPLETE is handled, and it always yields INSTALLABLE, even for an
		 * installed package. Other state changes, including those carrying an error, report
		 * nothing.
		 */
		@Override
		public void onDldStateChange(DldItem dldItem, IDldOperator.DldException e) {
			if (DldItem.DldState.COMPLETE == dldItem.getDldState()) {
				reportStateChange(dldItem.getId(), dldItem.getPkgName(),
				        OperatingState.INSTALLABLE, null);
			}
		}

		@Override
		public void onDldProgressChange(DldItem dldItem) {

		}

	};

	/**
	 * onComplete does nothing, so leaving INSTALLING depends on the package-added broadcast
	 * handled by SystemInstallReceiver.
	 */
	private class InnerInstallListener implements IInstallOperator.InstallListener {

		@Override
		public void onStepStart(String id, String pkgName, String step) {
			reportStateChange(id, pkgName, OperatingState.INSTALLING, null);
		}

		/**
		 * getOperatingState(id) goes through the data source and the map. The explicit check makes
		 * a missed onStepStart still end in INSTALLING.
		 */
		@Override
		public void onProgressChange(String id, String pkgName, String step,
		        int progress) {
			// Make sure the state is INSTALLING.
			OperatingState state = getOperatingState(id);
			if (state != OperatingState.INSTALLING) {
				reportStateChange(id, pkgName, OperatingState.INSTALLING, null);
			}
			Log.i(TAG, pkgName + "===========>> " + progress);
		}

		@Override
		public void onComplete(String id, String pkgName) {
			// Do nothing.
		}

		@Override
		public void onFailed(String id, String pkgName, InstallException e) {
			reportForInstallFailed(id, pkgName, new OperatingException(e.getMessage(), e));
		}

	};

	/**
	 * Owns the state map and the queries used to rebuild it from PackageManager, the download
	 * operator and the data source.
	 */
	private final class AppStatePool {

		private final ConcurrentHashMap<String, OperatingState> mStatePool;

		private AppStatePool() {
			mStatePool = new ConcurrentHashMap<String, OperatingState>();
		}

		private List<String> installeds() {
			List<PackageInfo> pkgs = mContext.getPackageManager()
			        .getInstalledPackages(0);
			List<String> installed = new ArrayList<String>();
			for (PackageInfo pkg : pkgs) {
				installed.add(pkg.packageName);
			}
			return installed;
		}

		private List<DldItem> dldsNotCompleted() {
			List<DldItem> notCompleted = new ArrayList<DldItem>();
			List<DldItem> dldItems = mDldOperator.getDownloadItems();
			for (DldItem dldItem : dldItems) {
				if (DldItem.DldState.COMPLETE != dldItem.getDldState()) {
					notCompleted.add(dldItem);
				}
			}
			return notCompleted;
		}

		private List<DldItem> dldsCompleted() {
			List<DldItem> completed = new ArrayList<DldItem>();
			List<DldItem> dldItems = mDldOperator.getDownloadItems();
			for (DldItem dldItem : dldItems) {
				if (DldItem.DldState.COMPLETE == dldItem.getDldState()) {
					completed.add(dldItem);
				}
			}
			return completed;
		}

		/**
		 * Returns an empty list when upgradable apps are not cached or the query fails.
		 */
		private List<App> upgradables() {
			Log.i(TAG, "Have Upgrades : " + mDataSource.isUpgradableAppsCached());
			if (mDataSource.isUpgradableAppsCached()) {
				try {
					return mDataSource.queryUpgradableApps();
				} catch (IDataSource.DataSourceException e) {
					//Ignore.
				}
	        }
			return new ArrayList<App>();
		}

		/**
		 * Later loops overwrite earlier ones. For example, an installed package with an unfinished
		 * download ends as DOWNLOADING, and an installed upgradable package ends as UPGRADABLE.
		 */
		public void loadAppStatePool() {
			List<String> installeds = installeds();
			for (String pkgName : installeds) {
				mStatePool.put(pkgName, OperatingState.LAUNCHABLE);
			}

			List<App> upgradables = upgradables();
			for (App app : upgradables) {
				mStatePool.put(app.getPkgName(), OperatingState.UPGRADABLE);
			}

			List<DldItem> dldsNotCompleted = dldsNotCompleted();
			for (DldItem dldItem : dldsNotCompleted) {
				mStatePool.put(dldItem.getPkgName(), OperatingState.DOWNLOADING);
			}

			// Completed downloads are applied last. As in onDldItemAdd, their final state is
			// UPGRADABLE if the app is upgradable, else LAUNCHABLE if the package is installed,
			// otherwise INSTALLABLE.
			List<DldItem> dldsCompleted = dldsCompleted();
			for (DldItem dldItem : dldsCompleted) {
				if (isAppUpgradable(dldItem.getPkgName())) {
					mStatePool.put(dldItem.getPkgName(), OperatingState.UPGRADABLE);
				} else if (isAppInstalled(dldItem.getPkgName())) {
					mStatePool.put(dldItem.getPkgName(), OperatingState.LAUNCHABLE);
				} else {
					mStatePool.put(dldItem.getPkgName(), OperatingState.INSTALLABLE);
				}
			}
		}

		/**
		 * Each call starts a new single-thread executor, so the caller never blocks on the data
		 * source query.
		 */
		public void reloadAppStatePool() {
		    Executors.newSingleThreadExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    doReloadAppStatePool();
                }
		        
		    });
		}

		/**
		 * Queries upgradable apps without checking the cache flag; a query failure abandons the
		 * whole reload. This pass only marks apps UPGRADABLE and never clears a state.
		 */
		private void doReloadAppStatePool() {
			try {
				List<App> upgradables = mDataSource.queryUpgradableApps();
				for (App app : upgradables) {
					// An app absent from the map gets the price-based state, so it is reported
					// UPGRADABLE here.
					OperatingState origState = getOperatingState(app);
					// Skip apps that are already upgradable or downloading.
					if (OperatingState.UPGRADABLE == origState ||
							OperatingState.DOWNLOADING == origState) {
						continue;
					}
					reportStateChange(app.getId(), app.getPkgName(), OperatingState.UPGRADABLE, null);
				}
			} catch (IDataSource.DataSourceException e) {
				//Ignore.
			}
		}

	}

	/**
	 * Signals internally that an app's item text is unavailable, so callers can skip reporting.
	 */
	private static final class AppNotFoundException extends Exception {

		private static final long serialVersionUID = -8110819853973858180L;

	}

	/**
	 * Runs on the main thread for each package broadcast. A replace broadcast for a known id
	 * reports nothing, because only add and remove are dispatched.
	 */
	private class SystemInstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string has the form "package:<name>", so index 1 after splitting on ':' is
			// the package name.
			String pkgName = intent.getDataString().split(":")[1];
			String id = getIdByPkgName(pkgName);
			// For packages the store cannot map to an id, a removal drops the map entry, so later
			// queries fall back to the price rule. Other broadcasts for such packages change
			// nothing.
			if (TextUtils.isEmpty(id)) {
				if (mAppStatePool.mStatePool.containsKey(pkgName)
						&& Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
					mAppStatePool.mStatePool.remove(pkgName);
				}
				return;
			}

			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				reportStateForPkgAdd(id, pkgName);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				reportStateForPkgRemove(id, pkgName);
			}

		}

	}

}
