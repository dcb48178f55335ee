/*
 * Wraps another data source as a read-through cache for app text, categories, child node pages,
 * counts, icons and screenshots. Each cached getter first asks the local store chosen in the
 * constructor. It falls back to the wrapped source when the entry is missing, older than an hour,
 * or lacks the needed fields, and writes what it fetched back to the store. Search and the
 * upgradable-apps check pass straight through to the wrapped source, while update results are
 * pushed into the store. Recent page lengths for child lists are kept in the "Config" shared
 * preferences.
 */
package com.talvora.sdk.appstore.data;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.talvora.sdk.appstore.data.db.DBFacadeToInfo;
import com.talvora.sdk.appstore.data.db.IDataFacade;
import com.talvora.sdk.appstore.data.db.ProviderFacadeToInfo;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.util.List;

public class SDCacheDataSource implements IDataSource{
    
    private static final String TAG = "SDCacheDataSource";
    
	/**
	 * The wrapped source. Misses, stale entries and uncached queries are forwarded here, and its
	 * exceptions reach the caller unless a method catches them.
	 */
	private IDataSource mDecoratedDataSource;
	/**
	 * Local store read and written by the cached getters. It holds either the content-provider
	 * facade or the in-process database facade, fixed in the constructor.
	 */
	private IDataFacade mDataProvider;
	private Context mContext;
	
	/**
	 * 60*60*1000 = 3,600,000 ms. Text entries whose insert time is further back than this are
	 * refetched.
	 */
	private static final long TIME_UPDATE_TEXT = 60*60*1000;//一个小时 
	/**
	 * No elapsed time can exceed Long.MAX_VALUE, so the image age checks never fire and a cached
	 * image stays until it is removed from the store.
	 */
	private final static long TIME_UPDATE_IMAGE = Long.MAX_VALUE;//图片源不过期
	
	/**
	 * Picks the store. The AppStore's own UI process opens the database directly and its other
	 * processes go through the provider. Any other app uses the AppStore provider if it is
	 * installed, otherwise a local database.
	 */
	public SDCacheDataSource(Context context,IDataSource dataSource){
		mDecoratedDataSource = dataSource;
		mContext = context;
		// The provider facade is the default; the branches below replace it with the database
		// facade where that applies.
		mDataProvider = new ProviderFacadeToInfo(mContext);
		
		
		if ("com.talvora.app.appstore".equals(context.getPackageName())){
			//如果是AppStore
		    if("com.talvora.app.appstore".equals(getCurProcessName(context))){
		        //UI
		        
		        Log.d(TAG, "APPSTORE UI Create db");
		        setDB();
		    }else{
		        //Daemon
		        
		        Log.d(TAG, "APPSTORE deamon use provider");
		        mDataProvider = new ProviderFacadeToInfo(mContext);
		    }
			
			
			
		}else{
    		Log.i(TAG, "now App not AppStore!");
    		if (isInstallAppStoreProvider()){
    			//如果应用商店已安装,使用其provider
    			Log.i(TAG, "AppStore provider is installed!");
    			mDataProvider = new ProviderFacadeToInfo(mContext);
    		}else{
    			Log.i(TAG, "AppStore provider not installed!");
    			setDB();
    		}
		}
	}
	
	/**
	 * Finds this process's name by matching its pid among the running app processes. It returns
	 * null when none matches, which the constructor treats as a non-UI process.
	 */
	private String getCurProcessName(Context context) {
        
        int pid = android.os.Process.myPid();
      
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
      
           if (appProcess.pid == pid) {
      
               return appProcess.processName;
            }
        }
        return null;
      
      }
	
	private void setDB(){
		mDataProvider = DBFacadeToInfo.getInstance(mContext);
	}
	
	/**
	 * Reports whether the AppStore's AppDataProvider component is present. A NameNotFoundException
	 * is printed and counts as not installed.
	 */
	private boolean isInstallAppStoreProvider(){
		ProviderInfo pinfo = null;  
		try {
			pinfo = mContext.getPackageManager().getProviderInfo(new ComponentName("com.talvora.app.appstore", "com.talvora.app.appstore.AppDataProvider"), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pinfo!=null;
	}
	
	/**
	 * Only clears data when the store is the local database facade; with the provider facade it
	 * does nothing.
	 */
	public void reset(){
		if (mDataProvider instanceof DBFacadeToInfo){
			mDataProvider.resetDB();
		}
	}
	
	/**
	 * Closes only the local database facade; any exception from closing is swallowed.
	 */
	public void shutdown(){
		try{
			if (mDataProvider instanceof DBFacadeToInfo){
				mDataProvider.close();
			}
		}catch(Exception e){
			//nothing to do ...
		}
	}
	
	@Override
	public boolean isAppAllTextCached(String id) {
		return mDataProvider.isAppAllTextCached(id);
	}

	@Override
	public App getAppAllText(String id) throws DataSourceException {
		// Cases: no cached app fetches all text; cached but older than an hour fetches all text;
		// fresh but missing item fields fetches all text; item fields present but other fields
		// missing fetches only the other part and merges it.
		App result = mDataProvider.getAppAllText(id);
		if (result == null){
			result = mDecoratedDataSource.getAppAllText(id);
			mDataProvider.saveAppAllInfo(result);
		}else{
			//判断是否为一个小时前的数据,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTime(id)>TIME_UPDATE_TEXT){
				result = mDecoratedDataSource.getAppAllText(id);
				mDataProvider.saveAppAllInfo(result);
			}else{
				if (mDataProvider.hasAppItemText(result)){
					//如果有ItemText数据,那么查找Other数据
					if (!mDataProvider.hasAppOtherText(result)){
						App otherresult = mDecoratedDataSource.getAppOtherText(id);
						mDataProvider.saveAppOtherInfo(otherresult);
						// The merged result is rebuilt from the stored item text. It then takes
						// the update time, description and screenshot URLs from the freshly
						// fetched other part; no other fields of that part are copied here.
						result = mDataProvider.getAppItemText(id);
						result.setUpdateTime(otherresult.getUpdateTime());
						result.setDesc(otherresult.getDesc());
						result.setScreenshotsUrls(otherresult.getScreenshotsUrls());
					}
				}else{
					//没有item数据,那么全部请求
					result = mDecoratedDataSource.getAppAllText(id);
					mDataProvider.saveAppAllInfo(result);
				}
			}
		}
		return result;
	}

	@Override
	public boolean isAppItemTextCached(String id) {
		return mDataProvider.isAppItemTextCached(id);
	}

	@Override
	public App getAppItemText(String id) throws DataSourceException {
		// Same staleness rule as getAppAllText, limited to item text: refetch on a miss, on an age
		// above an hour, or when item fields are missing.
		App result = mDataProvider.getAppItemText(id);
		if (result == null){
			result = mDecoratedDataSource.getAppItemText(id);
			mDataProvider.saveAppItemInfo(result);
		}else{
			//判断是否为一个小时前的数据,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTime(id)>TIME_UPDATE_TEXT){
				result = mDecoratedDataSource.getAppItemText(id);
				mDataProvider.saveAppItemInfo(result);
			}else{
				if (!mDataProvider.hasAppItemText(result)){
					//没有item数据,那么全部请求
					result = mDecoratedDataSource.getAppItemText(id);
					mDataProvider.saveAppItemInfo(result);
				}
			}
		}
		return result;
	}

	@Override
	public boolean isAppOtherTextCached(String id) {
		return mDataProvider.isAppOtherTextCached(id);
	}

	@Override
	public App getAppOtherText(String id) throws DataSourceException {
		App result = mDataProvider.getAppOtherText(id);
		if (result == null){
			// On a complete miss the full text is fetched and saved. Stale or incomplete entries
			// refetch only the other part.
			result = mDecoratedDataSource.getAppAllText(id);
			mDataProvider.saveAppAllInfo(result);
		}else{
			//判断是否为一个小时前的数据,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTime(id)>TIME_UPDATE_TEXT){
				result = mDecoratedDataSource.getAppOtherText(id);
				mDataProvider.saveAppOtherInfo(result);
			}else{
				if (!mDataProvider.hasAppOtherText(result)){
					//没有Other数据,那么全部请求
					result = mDecoratedDataSource.getAppOtherText(id);
					mDataProvider.saveAppOtherInfo(result);
				}
			}
		}
		return result;
	}

	/**
	 * Lookup by package name has no cached form and always throws UnsupportedOperationException.
	 */
	@Override
	public App getAppItemTextByPkgName(String pkgName)
			throws DataSourceException {
		//不支持
		throw new UnsupportedOperationException();
	}

	@Override
	public List<App> updateApps(String field, String... ids)
			throws DataSourceException {
		// Passes the request straight to the wrapped source, then writes each returned app into
		// the store so later cached reads see the update.
		List<App> result = mDecoratedDataSource.updateApps(field,ids);
		for (App a:result){
			mDataProvider.updateAppSource(a);
		}
		return result;
	}

	@Override
	public boolean isCategoryTextCached(String id) {
		return mDataProvider.isCategoryTextCached(id);
	}

	@Override
	public Category getCategoryText(String parentId) throws DataSourceException {
		// The insert time is looked up by the parent id, the same key getChildren and
		// getChildrenCount use.
		Category result = mDataProvider.getCategoryText(parentId);
		if (result == null){
			result = mDecoratedDataSource.getCategoryText(parentId);
			mDataProvider.saveCategory(result);
		}else{
			//判断是否为一个小时前的数据,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTime(parentId)>TIME_UPDATE_TEXT){
				result = mDecoratedDataSource.getCategoryText(parentId);
				mDataProvider.saveCategory(result);
			}else{
				if (!mDataProvider.hasCategoryData(result)){
					//没有基础数据,那么全部请求
					result = mDecoratedDataSource.getCategoryText(parentId);
					mDataProvider.saveCategory(result);
				}
			}
		}
		return result;
	}

	@Override
	public boolean isIconCached(String iconUrl) {
		return mDataProvider.isIconCached(iconUrl);
	}

	@Override
	public Bitmap getIcon(String iconUrl) throws DataSourceException {
		// Without mounted external storage the store is skipped: the icon comes from the wrapped
		// source and nothing is saved.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			//如果手机无存储设备
			return mDecoratedDataSource.getIcon(iconUrl);
		}
		Bitmap result = mDataProvider.getIcon(iconUrl);
		if (result == null){
			result = mDecoratedDataSource.getIcon(iconUrl);
			mDataProvider.saveIcon(result, iconUrl);
		}else{
			//判断图片是否过期,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTimeToImage(iconUrl)>TIME_UPDATE_IMAGE){
				result = mDecoratedDataSource.getIcon(iconUrl);
				mDataProvider.saveIcon(result, iconUrl);
			}
		}
		return result;
	}

	@Override
	public boolean isScreenshotsCached(String screenshotUrl) {
		return mDataProvider.isScreenshotsCached(screenshotUrl);
	}

	@Override
	public Bitmap getScreenshots(String screenshotUrl)
			throws DataSourceException {
		// Same storage check as getIcon: without mounted external storage, nothing is read from or
		// saved to the store.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			//如果手机无存储设备
			return mDecoratedDataSource.getScreenshots(screenshotUrl);
		}
		
		Bitmap result = mDataProvider.getScreenshots(screenshotUrl);
		if (result == null){
			result = mDecoratedDataSource.getScreenshots(screenshotUrl);
			mDataProvider.saveScreenshot(result, screenshotUrl);
		}else{
			//判断图片是否过期,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTimeToImage(screenshotUrl)>TIME_UPDATE_IMAGE){
				result = mDecoratedDataSource.getScreenshots(screenshotUrl);
				mDataProvider.saveScreenshot(result, screenshotUrl);
			}
		}
		return result;
	}

	@Override
	public boolean isChildrenCached(String parentId, int pageNum, int pageSize) {
		return mDataProvider.isChildrenCached(parentId,pageNum,pageSize);
	}

	/**
	 * 获取子应用或者节点,优先使用本地缓存.
	 * SharedPreferences "Config" 中以parentId为键记录上次从网络获取的该页节点数.
	 */
	@Override
	public List<Node> getChildren(String parentId, int pageNum, int pageSize)
			throws DataSourceException {
		// The store's page is consulted first; an empty list counts as a miss.
		List<Node> result = mDataProvider.getChildren(parentId,pageNum,pageSize);
		SharedPreferences setting = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Last recorded page length for this parent, or 0 when it was never written.
		int size = setting.getInt(parentId, 0);
		// A miss fetches from the wrapped source without a catch, so a DataSourceException here
		// reaches the caller.
		if (result.size() == 0){
			//说明没有该页内容
			result = mDecoratedDataSource.getChildren(parentId, pageNum, pageSize);
			mDataProvider.saveChildrenCached(result, parentId, pageNum, pageSize);
		}else{
			// Staleness is judged by the parent id alone, so all pages of one parent share one
			// insert time.
			if (System.currentTimeMillis()-mDataProvider.getInsertTime(parentId)>TIME_UPDATE_TEXT){
				//重新获取数据,并保存
				try{
					result = mDecoratedDataSource.getChildren(parentId, pageNum, pageSize);
					mDataProvider.saveChildrenCached(result, parentId, pageNum, pageSize);
					// After a stale refresh the recorded count is reset to 0. That disables the
					// short-page check below until a later refetch writes a count.
					editor.putInt(parentId, 0);
					editor.commit();
				}catch(DataSourceException e){
					// If the refresh fails, the cached page is read again and returned instead of
					// the error.
					result = mDataProvider.getChildren(parentId, pageNum, pageSize);
				}
			}else{
				//如果此时result没有满页,且少于上次记录的数量,重新获取
				if (result.size()<pageSize&&result.size()<size){
					// A short page is refetched only when it is shorter than the recorded count.
					// With pageSize 20 and 12 cached, a recorded 15 refetches, while a recorded 0
					// or 12 keeps the cached 12.
					try{
						result = mDecoratedDataSource.getChildren(parentId, pageNum, pageSize);
						mDataProvider.saveChildrenCached(result, parentId, pageNum, pageSize);
						// Records the new page's length as the count to compare against next time.
						editor.putInt(parentId, result.size());
						editor.commit();
					}catch(DataSourceException e){
						result = mDataProvider.getChildren(parentId, pageNum, pageSize);
					}
				}
			}
		}
		return result;
	}
	
	//目前缺省,无缓存
	@Override
	public List<App> searchApp(String keyword, int pageNum, int pageSize)
			throws DataSourceException {
		//本地不缓冲search结果
		return mDecoratedDataSource.searchApp(keyword, pageNum, pageSize);
	}

	@Override
	public boolean isUpgradableAppsCached() {
		return mDecoratedDataSource.isUpgradableAppsCached();
	}
	
	/**
	 * On success, each returned app is added to the store if its item text is missing, then
	 * flagged as upgradable. On a DataSourceException the apps previously flagged are read from
	 * the store instead.
	 */
	@Override
	public List<App> queryUpgradableApps() throws DataSourceException {
		List<App> apps;
		try{
			apps = mDecoratedDataSource.queryUpgradableApps();
			for (App a:apps){
				if (!mDataProvider.isAppItemTextCached(a.getId())){
					mDataProvider.saveAppAllInfo(a);
				}
				mDataProvider.markAppUpgradeFlag(a.getId(), true);
			}
		}catch(DataSourceException e){
			apps = mDataProvider.getUpgradableApps();
		}
		return apps;
	}

	@Override
	public int getChildrenCount(String parentId) throws DataSourceException {
		int result = mDataProvider.getChildrenCount(parentId);
		// A negative count from the store means nothing is cached for this parent.
		if (result<0){
			result = mDecoratedDataSource.getChildrenCount(parentId);
			mDataProvider.saveChildrenCount(parentId, result);
		}else{
			//判断是否为一个小时前的数据,是,那么更新
			if (System.currentTimeMillis()-mDataProvider.getInsertTime(parentId)>TIME_UPDATE_TEXT){
				result = mDecoratedDataSource.getChildrenCount(parentId);
				mDataProvider.saveChildrenCount(parentId, result);
			}
		}
		return result;
	}

	@Override
	public boolean isChildrenCountCached(String parentId) {
		return mDataProvider.isChildrenCountCached(parentId);
	}
}
