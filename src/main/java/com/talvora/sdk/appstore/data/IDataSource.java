/*
 * Defines the data access contract for the app store: app text fetched in three granularities
 * (all, item-level, other), category text, icon and screenshot bitmaps, paged children of a parent
 * node with a child count, search, and apps that can be upgraded. Most fetch methods have a
 * matching is...Cached query, so a caller can check for cached data before risking a slower call.
 * Every fetch reports failure as DataSourceException. MemCacheDataSource implements it by wrapping
 * another IDataSource.
 */
package com.talvora.sdk.appstore.data;

import android.graphics.Bitmap;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.util.List;

public interface IDataSource {

    /**
     * Field selector for updateApps; MemCacheDataSource reacts to this value by copying only the
     * rating count instead of every app field.
     */
    public static final String APP_FIELD_RATING = "APP_FIELD_RATING";

    /**
     * Checked exception that every fetch method declares; it can wrap an underlying cause or carry
     * only a message.
     */
    public static class DataSourceException extends Exception {

        private static final long serialVersionUID = -4842583881057237155L;

        public DataSourceException() {
            super();
        }

        public DataSourceException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public DataSourceException(String detailMessage) {
            super(detailMessage);
        }

        public DataSourceException(Throwable throwable) {
            super(throwable);
        }

    }

    public boolean isAppAllTextCached(String id);

    public App getAppAllText(String id) throws DataSourceException;

    public boolean isAppItemTextCached(String id);

    public App getAppItemText(String id) throws DataSourceException;

    public boolean isAppOtherTextCached(String id);

    public App getAppOtherText(String id) throws DataSourceException;

    public App getAppItemTextByPkgName(String pkgName) throws DataSourceException;

    /**
     * Refreshes the given apps; field names which data to refresh, for example APP_FIELD_RATING.
     */
    public List<App> updateApps(String field, String... appIds) throws DataSourceException;

    public boolean isCategoryTextCached(String id);

    public Category getCategoryText(String id) throws DataSourceException;

    public boolean isIconCached(String iconUrl);

    public Bitmap getIcon(String iconUrl) throws DataSourceException;

    public boolean isScreenshotsCached(String screenshotsUrl);

    public Bitmap getScreenshots(String screenshotsUrl) throws DataSourceException;

    /**
     * Page pageIndex covers positions pageIndex*pageSize up to (pageIndex+1)*pageSize-1 among the
     * parent's children.
     */
    public boolean isChildrenCached(String parentId, int pageIndex, int pageSize);

    /**
     * 获取下一页数据
     * @param parentId
     * @param pageIndex
     * @param pageSize
     * @return 如果list的长度小于pageSize, 表示没有更多
     * @throws DataSourceException
     */
    public List<Node> getChildren(String parentId, int pageIndex, int pageSize) throws DataSourceException;

    public boolean isChildrenCountCached(String parentId);

    public int getChildrenCount(String parentId) throws DataSourceException;
    
    public List<App> searchApp(String key, int pageIndex, int pageSize) throws DataSourceException;

    public boolean isUpgradableAppsCached();

    public List<App> queryUpgradableApps() throws DataSourceException;

}
