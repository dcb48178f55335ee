/*
 * Keeps the app store's list of download items and drives their downloads through a
 * DownloadManager, saving each item as JSON in private SharedPreferences so the list outlives the
 * process. The constructor loads the saved items and drops those whose package is already
 * installed at the target version or newer. It then hands the rest to the manager before opening
 * it. Download URLs are fetched from the server only when the manager asks for them. Manager
 * callbacks update the shared in-memory items and are passed on to DldListeners on the main
 * thread.
 */
package com.talvora.sdk.appstore.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.data.db.DBControl;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.communication.Tokens;
import com.talvora.sdk.communication.protocol.CMProtocol;
import com.talvora.sdk.download.DownloadConfig;
import com.talvora.sdk.download.DownloadException;
import com.talvora.sdk.download.DownloadManager;
import com.talvora.sdk.download.DownloadProperty;
import com.talvora.sdk.download.DownloadTask;
import com.talvora.sdk.download.IVolatileUrl;
import com.talvora.sdk.utils.RLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DldOperator implements IDldOperator {
	private static final String APP_STORE_PKG_NAME = "com.talvora.app.appstore";
	private static final String APP_STORE_DLD_PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator
    +".talvora"+File.separator+"AppStore"+File.separator+"download";
	/**
	 * Used as the download path only when external storage is not mounted.
	 */
	private static final String APP_INTERNAL_STORE_DLD_PATH = "/data/data/com.talvora.tvplay";
	
	private final Context mContext;
	private final DownloadManager mDownloadManager;
	private final InnerDownloadListener mInnerDownloadListener = new InnerDownloadListener();
	/**
	 * In-memory index of items keyed by id, mirrored in DLD_PREFERENCES by DldData; an id present
	 * here has a download task in the manager.
	 */
	private final HashMap<String, DldItem> mDldItems = new HashMap<String, DldItem>();
	/**
	 * A ConcurrentLinkedQueue lets listeners be added or removed while a posted runnable iterates
	 * it, without a ConcurrentModificationException.
	 */
	private final ConcurrentLinkedQueue<DldListener> mDldListeners = new ConcurrentLinkedQueue<IDldOperator.DldListener>();
	private final DldData mDldData;

	public DldOperator(Context context) {
		mContext = context;
		mDownloadManager = new DownloadManager(mContext, downloadConfig());
		mDldData = new DldData(mContext);
		// Items must be loaded before initDownload, which turns each loaded item into a download
		// task.
		loadDldItems();
		initDownload();
	}

	public void shutdown() {
		// Saves every item again so the latest downloaded and total sizes are stored, then clears
		// listeners so runnables still queued on the main thread notify nobody.
		mDldData.saveDldItems(mDldItems.values());
		mDldListeners.clear();
		mDownloadManager.close();
	}

	private DownloadConfig downloadConfig() {
		DownloadConfig downloadConfig = DownloadConfig.defaultConfig();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			downloadConfig.setDownloadPath(APP_STORE_DLD_PATH);
		} else {
			downloadConfig.setDownloadPath(APP_INTERNAL_STORE_DLD_PATH);
		}
		return downloadConfig;
	}

	/**
	 * A saved item whose package is not installed throws NameNotFoundException, which is only
	 * logged, so the item is still kept and resumed.
	 */
	private void loadDldItems() {
		List<DldItem> savedDldItems = new DldData(mContext).getDldItems();
		ExecutorService deleteThreadPool = Executors.newFixedThreadPool(2);
		final PackageManager pm = mContext.getPackageManager();
		for (final DldItem dldItem : savedDldItems) {
			try {
				PackageInfo pi = pm.getPackageInfo(dldItem.getPkgName(), 0);
				// Already installed at the target version or newer: drop the file and the record
				if (dldItem.getTargetVersionCode() <= pi.versionCode) {
					// The file delete and the preference removal run on the pool, so the
					// constructor does not wait for disk work.
					deleteThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							new File(dldItem.getDldPath() + File.separator + dldItem.getFilename()).delete();
							mDldData.removeDldItem(dldItem.getId());
						}
					});
					continue ;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			mDldItems.put(dldItem.getId(), dldItem);
		}
		// The queued removals still run; the pool's threads end once they are done.
		deleteThreadPool.shutdown();
	}

	private void initDownload() {
		// The listener is registered before any task is added, so state events raised while tasks
		// are added and opened reach the items.
		mDownloadManager.addDownloadTaskListener(mInnerDownloadListener);
		for(DldItem dldItem : mDldItems.values()) {
			mDownloadManager.addDownloadTask(dldItemToDownloadProperty(dldItem));
			// The manager's status is mapped by constant name; DldItem.DldState must declare every
			// name DownloadTask's status can take, or valueOf throws IllegalArgumentException.
			dldItem.setDldState(DldItem.DldState.valueOf(mDownloadManager.getDownloadTask(dldItem.getId()).getDownloadStatus().toString()));
		}
		// Opened only after all restored tasks are in place.
		mDownloadManager.open();
	}

	/**
	 * Carries over the id, file name, path, total size and create time, so a task rebuilt after
	 * restart points at the same partial file.
	 */
	private DownloadProperty dldItemToDownloadProperty(final DldItem dldItem) {
		DownloadProperty.Builder builder = new DownloadProperty.Builder(dldItem.getId(), volatileUrl(dldItem));
		builder.setFilename(dldItem.getFilename());
		builder.setDownloadPath(dldItem.getDldPath());
		builder.setTotalSize(dldItem.getTotalSize());
		builder.setCreateTime(dldItem.getCreateTime());
		return builder.build();
	}

	/**
	 * The URL is not fixed at task creation; the manager calls getVolatileUrl whenever it needs
	 * one, and each call asks the server again.
	 */
	private IVolatileUrl volatileUrl(final DldItem dldItem) {
		return new IVolatileUrl() {
			@Override
			public String getVolatileUrl() throws IVolatileUrl.VolatileUrlException {
				return requestUrlAndSavePkgType(dldItem);
			}
		};
	}

	private String requestUrlAndSavePkgType(final DldItem dldItem) throws IVolatileUrl.VolatileUrlException {
		try {
			CMProtocol.AppDownloadInfo downloadInfo = requestDownloadInfo(dldItem);
			savePkgTypeAndMd5IfNeed(dldItem, downloadInfo);
			return downloadInfo.getUrl();
		} catch (CMProtocol.CMException e) {
			// Protocol failures are rewrapped so the download layer sees only its own exception
			// type.
			throw new IVolatileUrl.VolatileUrlException(e.getMessage(), e);
		}
	}

	private void savePkgTypeAndMd5IfNeed(DldItem dldItem, CMProtocol.AppDownloadInfo downloadInfo) {
		boolean needSave = false;
		// The package type is taken from the server only once, while it is still UNKNOW; a known
		// type is never overwritten.
		if (DldItem.PkgType.UNKNOW == dldItem.getPkgType()) {
			dldItem.setPkgType(DldItem.PkgType.valueOf(downloadInfo.getPkgType().toString()));
			needSave = true;
		}
		// An empty MD5 from the server is ignored and the stored one kept; the item is saved only
		// if something actually changed.
		if (!TextUtils.isEmpty(downloadInfo.getMD5()) && !downloadInfo.getMD5().equals(dldItem.getMd5())) {
			dldItem.setMd5(downloadInfo.getMD5());
			needSave = true;
		}
		if (needSave) {
			mDldData.saveDldItem(dldItem);
		}
	}

	private CMProtocol.AppDownloadInfo requestDownloadInfo(DldItem dldItem) throws CMProtocol.CMException {
		CMProtocol cmProtocol = new CMProtocol(mContext);
		// With no known local version, the request carries only the target version; otherwise the
		// installed version is sent as well, e.g. local 12 and target 15.
		if (dldItem.getLocalVersionCode() == DldItem.UNKNOW_VERSION_CODE) {
			return cmProtocol.requestDownloadInfo(Tokens.allowOverdueToken(mContext), dldItem.getId(), 
					dldItem.getTargetVersionCode());
		}
		return cmProtocol.requestDownloadInfo(Tokens.allowOverdueToken(mContext), dldItem.getId(), 
				dldItem.getTargetVersionCode(), dldItem.getLocalVersionCode());
	}

	@Override
	public void create(final DldItem dldItem) {
		// A duplicate id is ignored silently: no state reset, no second task and no add event.
		if (!mDldItems.containsKey(dldItem.getId())) {
			dldItem.setDldState(DldItem.DldState.QUEUING);
			mDldItems.put(dldItem.getId(), dldItem);
			// Saved before the task is added, so a restart after this point restores the item even
			// if no progress was made.
			mDldData.saveDldItem(dldItem);
			mDownloadManager.addDownloadTask(dldItemToDownloadProperty(dldItem));
			reportDldItemAdd(dldItem);
		}
	}
	
	private void reportDldItemAdd(final DldItem dldItem) {
		// Listeners are always called on the main looper, whatever thread create or delete ran on.
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				RLog.d("DLD_ITEM CREATE: " + dldItem.getName());
				for(DldListener listener : mDldListeners) {
					listener.onDldItemAdd(dldItem);
				}
			}
		});
	}
	
	private void reportDldItemRemove(final DldItem dldItem) {
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				RLog.d("DLD_ITEM REMOVE: " + dldItem.getName());
				for(DldListener listener : mDldListeners) {
					listener.onDldItemRemove(dldItem);
				}
			}
		});
	}

	@Override
	public List<DldItem> getDownloadItems() {
		// Returns a new, modifiable list, so callers may change it without touching mDldItems; the
		// items inside are the same live objects.
		return new ArrayList<DldItem>(Collections.unmodifiableList(sortedDldItems()));
	}

	private List<DldItem> sortedDldItems() {
		ArrayList<DldItem> dldItems = new ArrayList<DldItem>(mDldItems.values());
		Comparator<DldItem> comparator = new Comparator<DldItem>() {
			@Override
			public int compare(DldItem lhs, DldItem rhs) {
				long lhsTime = lhs.getCreateTime();
				long rhsTime = rhs.getCreateTime();
				// Comparing instead of subtracting keeps the sign right for any two long times.
				// Items with times 300, 100, 200 come out as 100, 200, 300, oldest first, and
				// equal times keep their map order because Collections.sort is stable.
				return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
			}
		};
		Collections.sort(dldItems, comparator);
		return dldItems;
	}

	@Override
	public DldItem getDownloadItem(String id) throws DldItemNotFoundException {
		if (!mDldItems.containsKey(id)) {
			throw new DldItemNotFoundException();
		}
		return mDldItems.get(id);
	}

	@Override
	public void pause(String id) {
		// Only the task is told; the item's state changes later, when the manager reports the
		// change through InnerDownloadListener.
		mDownloadManager.pause(id);
	}

	@Override
	public void resume(String id) {
		mDownloadManager.resume(id);
	}

	@Override
	public void delete(String id) {
		if (mDldItems.containsKey(id)) {
			DldItem deletedItem = mDldItems.get(id);
			// Reset before removal, so listeners receive the item with zero size, zero speed and
			// DELETE state.
			procDeletedItem(deletedItem);
			mDldItems.remove(id);
			mDldData.removeDldItem(id);
			// The task is removed after the id leaves mDldItems, so any callback it raises while
			// going away finds no item and reports nothing.
			mDownloadManager.removeDownloadTask(id, true);
			reportDldItemRemove(deletedItem);
		}
	}
	
	private void procDeletedItem(DldItem dldItem) {
		dldItem.setDldedSize(0);
		dldItem.setDldSpeed(0);
		dldItem.setDldState(DldItem.DldState.DELETE);
	}

	@Override
	public void addDldListener(DldListener listener) {
		mDldListeners.add(listener);
	}

	@Override
	public void removeDldListener(DldListener listener) {
		mDldListeners.remove(listener);
	}

	private void reportDldItemProgressChange(final DownloadTask task) {
		DownloadProperty property = task.getDownloadProperty();
		// Callbacks for ids no longer in mDldItems, such as a just-deleted item, are dropped.
		if (mDldItems.containsKey(property.getId())) {
			final DldItem dldItem = mDldItems.get(property.getId());
			// The item is updated on the callback's thread; only the listener loop is posted to
			// the main thread.
			syncDldItem(dldItem, property);
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					for (DldListener listener : mDldListeners) {
						listener.onDldProgressChange(dldItem);
					}
				}
			});
		}
	}
	
	private void reportDldItemStateChange(final DownloadTask task, DownloadTask.DownloadState state, final DownloadException e) {
		DownloadProperty property = task.getDownloadProperty();
		if (mDldItems.containsKey(property.getId())) {
			final DldItem dldItem = mDldItems.get(property.getId());
			syncDldItem(dldItem, property);
			syncState(dldItem, state);
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					DldException de = null;
					// The cause is wrapped inside the runnable; when the manager passes no
					// exception, listeners get null.
					if (e != null) {
						de = new DldException(e.getMessage(), e);
					}
					RLog.d("DLD_ITEM STATE CHANGE TO " + dldItem.getDldState() + ": " + dldItem.getName());
					for (DldListener listener : mDldListeners) {
						listener.onDldStateChange(dldItem, de);
					}
				}
			});
		}
	}

	private void syncState(DldItem dldItem, DownloadTask.DownloadState state) {
		dldItem.setDldState(DldItem.DldState.valueOf(state.toString()));
	}

	private void syncDldItem(DldItem dldItem, DownloadProperty property) {
		dldItem.setDldedSize(property.getDownloadedSize());
		dldItem.setDldSpeed(property.getDownloadSpeed());
		syncDldItemToLocalIfNeed(dldItem, property);
	}

	private void syncDldItemToLocalIfNeed(DldItem dldItem, DownloadProperty property) {
		boolean needSync = false;
		// A new, non-empty file name from the manager replaces both the path and the name, keeping
		// the two consistent in the saved record.
		if (!TextUtils.isEmpty(property.getFilename()) && !property.getFilename().equals(dldItem.getFilename())) {
			dldItem.setDldPath(property.getDownloadPath());
			dldItem.setFilename(property.getFilename());
			needSync = true;
		}
		// A total size of zero or less is treated as not yet known and never overwrites a stored
		// size.
		if (property.getTotalSize() > 0 && property.getTotalSize() != dldItem.getTotalSize()) {
			dldItem.setTotalSize(property.getTotalSize());
			needSync = true;
		}
		// Persisting and sharing happen only on these changes, not on every progress tick.
		if (needSync) {
			mDldData.saveDldItem(dldItem);
			shareDldUrl(dldItem, property);
		}
	}

	private void shareDldUrl(DldItem dldItem, DownloadProperty property) {
		// The URL is shared only when the store package is present; any failure of the provider
		// insert is caught and ignored, so the download goes on.
		if (isAppInstalled(mContext, APP_STORE_PKG_NAME)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("app_pkg_name", dldItem.getPkgName());
			contentValues.put("app_download_address", property.getFixedUrl());
			try {
				mContext.getContentResolver().insert(DBControl.IProvider.CONTENT_URI_APP_SHARE, contentValues);
			} catch (Exception e) {
			}
		}
	}
	
	private boolean isAppInstalled(Context context, String pkgName) {
		try {
			// GET_UNINSTALLED_PACKAGES also matches a package that was uninstalled but kept its
			// data, so such a package counts as installed here.
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (pi == null) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Add and remove events are left empty because create and delete already report these
	 * themselves.
	 */
	private class InnerDownloadListener implements DownloadManager.DownloadListener {
		@Override
		public void onDownloadTaskRemove(DownloadTask task) {
		}
		
		@Override
		public void onDownloadTaskAdd(DownloadTask task) {
		}
		
		@Override
		public void onDownloadStateChange(DownloadTask task, DownloadTask.DownloadState state, DownloadException e) {
			reportDldItemStateChange(task, state, e);
		}
		
		@Override
		public void onDownloadPropertyChange(DownloadTask task, DownloadProperty property) {
			reportDldItemProgressChange(task);
		}
	}
	
	/**
	 * Each item is one preference entry whose key is the item id and whose value is the item's
	 * JSON string; commit writes synchronously.
	 */
	private static class DldData {
		private static final String DLD_PREFERENCES = "DLD_PREFERENCES";
		
		private Context mContext;
		
		public DldData(Context context) {
			mContext = context;
		}
		
		private SharedPreferences preferences() {
			return mContext.getSharedPreferences(DLD_PREFERENCES, Context.MODE_PRIVATE);
		}
		
		public List<DldItem> getDldItems() {
			Map<String, ?> map = preferences().getAll();
			ArrayList<DldItem> dldItems = new ArrayList<DldItem>();
			// Every key in the file is read as an item; a value that does not parse as JSON throws
			// a RuntimeException and stops the whole load.
			for (String id : map.keySet()) {
				try {
					dldItems.add(jsonToDldItem(new JSONObject(preferences().getString(id, null))));
				} catch (JSONException e) {
					throw new RuntimeException();
				}
			}
			return dldItems;
		}
		
		public void saveDldItem(DldItem dldItem) {
			JSONObject json = dldItemToJSON(dldItem);
			preferences().edit().putString(dldItem.getId(), json.toString()).commit();
		}
		
		public void saveDldItems(Collection<DldItem> dldItems) {
			for (DldItem dldItem : dldItems) {
				saveDldItem(dldItem);
			}
		}
		
		public void removeDldItem(String id) {
			preferences().edit().remove(id).commit();
		}
		
		private JSONObject dldItemToJSON(DldItem dldItem) {
			try {
				JSONObject json = new JSONObject();
				json.put(JSON_KEY.ID, dldItem.getId());
				json.put(JSON_KEY.NAME, dldItem.getName());
				json.put(JSON_KEY.PKG_NAME, dldItem.getPkgName());
				json.put(JSON_KEY.CREATE_TIME, dldItem.getCreateTime());
				json.put(JSON_KEY.DLD_PATH, dldItem.getDldPath());
				json.put(JSON_KEY.FILENAME, dldItem.getFilename());
				json.put(JSON_KEY.PKG_TYPE, dldItem.getPkgType().toString());
				json.put(JSON_KEY.MD5, dldItem.getMd5());
				json.put(JSON_KEY.DLDED_SIZE, dldItem.getDldedSize());
				json.put(JSON_KEY.TOTAL_SIZE, dldItem.getTotalSize());
				json.put(JSON_KEY.LOCAL_VER_CODE, dldItem.getLocalVersionCode());
				json.put(JSON_KEY.TARGET_VER_CODE, dldItem.getTargetVersionCode());
				return json;
			} catch (JSONException e) {
				throw new RuntimeException();
			}
		}
		
		private DldItem jsonToDldItem(JSONObject json) {
			// Missing fields fall back to defaults: empty strings, zero sizes and times, UNKNOW
			// package type and UNKNOW_VERSION_CODE for both versions.
			DldItem dldItem = new DldItem(json.optString(JSON_KEY.ID));
			dldItem.setName(json.optString(JSON_KEY.NAME));
			dldItem.setPkgName(json.optString(JSON_KEY.PKG_NAME));
			dldItem.setCreateTime(json.optLong(JSON_KEY.CREATE_TIME));
			dldItem.setDldPath(json.optString(JSON_KEY.DLD_PATH));
			dldItem.setFilename(json.optString(JSON_KEY.FILENAME));
			dldItem.setPkgType(DldItem.PkgType.valueOf(json.optString(JSON_KEY.PKG_TYPE, DldItem.PkgType.UNKNOW.toString())));
			dldItem.setMd5(json.optString(JSON_KEY.MD5));
			dldItem.setDldedSize(json.optLong(JSON_KEY.DLDED_SIZE));
			dldItem.setTotalSize(json.optLong(JSON_KEY.TOTAL_SIZE));
			dldItem.setLocalVersionCode(json.optInt(JSON_KEY.LOCAL_VER_CODE, DldItem.UNKNOW_VERSION_CODE));
			dldItem.setTargetVersionCode(json.optInt(JSON_KEY.TARGET_VER_CODE, DldItem.UNKNOW_VERSION_CODE));
			return dldItem;
		}
		
		/**
		 * These strings are the keys of data already stored on devices; renaming one makes older
		 * records lose that field.
		 */
		private interface JSON_KEY {
			String ID = "ID";
			String NAME = "NAME";
			String PKG_NAME = "PKG_NAME";
			String CREATE_TIME = "CREATE_TIME";
			String DLD_PATH = "DLD_PATH";
			String FILENAME = "FILENAME";
			String PKG_TYPE = "PKG_TYPE";
			String MD5 = "MD5";
			String DLDED_SIZE = "DLDED_SIZE";
			String TOTAL_SIZE = "TOTAL_SIZE";
			String LOCAL_VER_CODE = "LOCAL_VER_CODE";
			String TARGET_VER_CODE = "TARGET_VER_CODE";
		}
	}
}
