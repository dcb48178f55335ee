/*
 * Adapts CMProtocol network requests to IDataSource. Each fetch issues one CMProtocol request,
 * copies the returned AppInfo or CategoryInfo into an App or Category through the two converters,
 * and rethrows CMException as DataSourceException carrying the original as cause. Nothing is
 * cached: every isXCached method returns false, so each call reaches the protocol. The upgrade
 * query combines the device's installed package list with a server query.
 */
package com.talvora.sdk.appstore.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;
import com.talvora.sdk.communication.Tokens;
import com.talvora.sdk.communication.protocol.CMProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteDataSource implements IDataSource {

    private final Context mContext;
    /**
     * Created once per instance from the same context and used for every request.
     */
    private final CMProtocol mCMProtocol;

    public RemoteDataSource(Context context) {
        this.mContext = context;
        this.mCMProtocol = new CMProtocol(mContext);
    }
    
    /**
     * Keeps the protocol message and attaches the original exception as cause.
     */
    private DataSourceException convertException(CMProtocol.CMException e) {
        return new DataSourceException(e.getMessage(), e);
    }
    
    @Override
    public boolean isAppAllTextCached(String appId) {
        return false;
    }
    
    /**
     * Builds a new App for each conversion; the App id comes from appInfo.getId().
     */
    private App appInfoToApp(CMProtocol.AppInfo appInfo) {
        final App app = new App(appInfo.getId());
        app.setPkgName(appInfo.getPkgName());
        app.setName(appInfo.getName());
        app.setIconUrl(appInfo.getIconUrl());
        app.setProvider(appInfo.getProvider());
        app.setRating(appInfo.getRating());
        app.setRatingCount(appInfo.getRatingCount());
        app.setPrice(appInfo.getPrice());
        app.setSize(appInfo.getSize());
        app.setRemoteVersionCode(appInfo.getVersionCode());
        app.setRemoteVersionName(appInfo.getVersionName());
        app.setUpdateTime(appInfo.getUpdateTime());
        app.setDesc(appInfo.getDesc());
        app.setScreenshotsUrls(appInfo.getScreenshotsUrl());
        app.setUpdateFlag(appInfo.getUpdateFlag());
        app.setRankChange(appInfo.getRankChange());
        app.setRaidersURL(appInfo.getRaidersURL());
        app.setDownloadCount(appInfo.getDownloadCount());
        return app;
    }

    @Override
    public App getAppAllText(String appId) throws DataSourceException {
        try {
            final CMProtocol.AppInfo appInfo = mCMProtocol.requestAppAllText(appId);
            return appInfoToApp(appInfo);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }

    @Override
    public boolean isAppItemTextCached(String appId) {
        return false;
    }
    
    @Override
    public App getAppItemText(String appId) throws DataSourceException {
        try {
            final CMProtocol.AppInfo appInfo = mCMProtocol.requestAppItemText(appId);
            return appInfoToApp(appInfo);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        } 
    }
    
    @Override
    public boolean isAppOtherTextCached(String appId) {
        return false;
    }

    @Override
    public App getAppOtherText(String appId) throws DataSourceException {
        try {
            CMProtocol.AppInfo appInfo = mCMProtocol.requestAppOtherText(appId);
            return appInfoToApp(appInfo);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }

    @Override
    public App getAppItemTextByPkgName(String pkgName) throws DataSourceException {
        // Throws the unchecked UnsupportedOperationException, so callers that catch only
        // DataSourceException will not handle it.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public List<App> updateApps(String field, String... appId) throws DataSourceException {
        // For "APP_FIELD_RATING" each result is a bare App holding only its id and rating count;
        // any other field fetches the full text. One failure aborts the loop with no partial list,
        // and an empty id array gives an empty list.
        final ArrayList<App> apps = new ArrayList<App>();
        try {
            for (String id : appId) {
                if ("APP_FIELD_RATING".equals(field)) {
                    App app = new App(id);
                    app.setRatingCount(mCMProtocol.requestAppRatingCount(id));
                    apps.add(app);
                } else {
                    // getAppAllText already converts its own CMException, so the catch below
                    // handles only failures from requestAppRatingCount.
                    apps.add(getAppAllText(id));
                }
            }
            return apps;
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }
    
    @Override
    public boolean isCategoryTextCached(String categoryId) {
        return false;
    }
    
    private Category categoryInfoToCategory(CMProtocol.CategoryInfo categoryInfo) {
        final Category category = new Category(categoryInfo.getId());
        category.setName(categoryInfo.getName());
        category.setIconUrl(categoryInfo.getIconUrl());
        category.setDesc(categoryInfo.getDesc());
        return category;
    }

    @Override
    public Category getCategoryText(String categoryId) throws DataSourceException {
        try {
            final CMProtocol.CategoryInfo categoryInfo = mCMProtocol.requestCategoryText(categoryId);
            return categoryInfoToCategory(categoryInfo);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }
    
    @Override
    public boolean isIconCached(String url) {
        return false;
    }

    @Override
    public Bitmap getIcon(String url) throws DataSourceException {
        try {
            return mCMProtocol.requestPicture(url);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        } catch (OutOfMemoryError e) {
            // Requests garbage collection, then reports the failure as a checked
            // DataSourceException instead of letting the Error propagate.
            System.gc();
            throw new DataSourceException(e);
        }
    }
    
    @Override
    public boolean isScreenshotsCached(String url) {
        return false;
    }

    @Override
    public Bitmap getScreenshots(String url) throws DataSourceException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, so a 480x800 screenshot
            // becomes 240x400 with a quarter of the pixels.
            options.inSampleSize = 2;
            return mCMProtocol.requestPicture(url, options);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        } catch (OutOfMemoryError e) {
            System.gc();
            throw new DataSourceException(e);
        }
    }
    
    @Override
    public boolean isChildrenCached(String categoryId, int pageNum, int pageCount) {
        return false;
    }
    
    @Override
    public List<Node> getChildren(String categoryId, int pageNum, int pageCount) throws DataSourceException {
        try {
            final List<Object> objectChildren = mCMProtocol.requestChildren(categoryId, pageNum, pageCount);
            final ArrayList<Node> children = new ArrayList<Node>();
            // Children that are neither AppInfo nor CategoryInfo are skipped silently; the server
            // order is preserved.
            for (Object objectChild : objectChildren) {
                if (objectChild instanceof CMProtocol.AppInfo) {
                    children.add(appInfoToApp((CMProtocol.AppInfo) objectChild));
                }
                if (objectChild instanceof CMProtocol.CategoryInfo) {
                    children.add(categoryInfoToCategory((CMProtocol.CategoryInfo) objectChild));
                }
            }
            return children;
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }

    @Override
    public List<App> searchApp(String word, int pageNum, int pageCount) throws DataSourceException {
        try {
            final List<CMProtocol.AppInfo> appInfos = mCMProtocol.searchApp(word, pageNum, pageCount);
            final ArrayList<App> apps = new ArrayList<App>();
            for (CMProtocol.AppInfo appInfo : appInfos) {
                apps.add(appInfoToApp(appInfo));
            }
            return apps;
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }

    @Override
    public boolean isUpgradableAppsCached() {
        return false;
    }
    
    @Override
    public List<App> queryUpgradableApps() throws DataSourceException {
        // Maps each installed package name to its versionCode; a name seen twice keeps the last
        // value.
        final PackageManager pm = mContext.getPackageManager();
        
        final List<PackageInfo> installeds = pm.getInstalledPackages(0);
        final HashMap<String, Integer> installed = new HashMap<String, Integer>();
        for (PackageInfo packageInfo : installeds) {
            installed.put(packageInfo.packageName, packageInfo.versionCode);
        }
        
        try {
            // Sends the installed-version map along with the token from Tokens.allowOverdueToken,
            // then converts each returned AppInfo.
            final List<CMProtocol.AppInfo> upgradableAppInfos = mCMProtocol.queryUpgradableData(Tokens.allowOverdueToken(mContext), installed);
            final ArrayList<App> upgradableApps = new ArrayList<App>();
            for (CMProtocol.AppInfo appInfo : upgradableAppInfos) {
                upgradableApps.add(appInfoToApp(appInfo));
            }
            return upgradableApps;
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }

    @Override
    public int getChildrenCount(String categoryId) throws DataSourceException {
        try {
            // Asks the server every time; categories are not treated specially, unlike the
            // preinstalled source.
            return mCMProtocol.requestChildrenCount(categoryId);
        } catch (CMProtocol.CMException e) {
            throw convertException(e);
        }
    }

    @Override
    public boolean isChildrenCountCached(String categoryId) {
        return false;
    }

}
