/*
 * Serves app-store content (categories, their child nodes and counts, app text, icons, screenshots
 * and upgradable apps) from an IDataSource in three forms per item. Cached variants first ask the
 * data source whether the item is cached and otherwise throw CacheNotFoundException; remote
 * variants call the same getter without that check and wrap DataSourceException in
 * InfoSourceException. Asynchronous variants run the remote variant on a worker pool and post the
 * result to the main thread. Text requests go to mTextPool and images to mPicturePool, each of
 * which drops a request whose key is already pending.
 */
package com.talvora.sdk.appstore.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.talvora.sdk.appstore.IInfoSource;
import com.talvora.sdk.appstore.data.IDataSource;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;
import com.talvora.sdk.async.DEResponse;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import junit.framework.Assert;

public class InfoSource implements IInfoSource {

    /**
     * 推荐
     */
    public static final String CATEGORY_ID_RECOMMEND = "Special_1";

    /**
     * 游戏
     */
    public static final String CATEGORY_ID_GAMES = "Category_2";

    /**
     * 软件
     */
    public static final String CATEGORY_ID_APPS = "Category_3";

    /**
     * 排行
     */
    public static final String CATEGORY_ID_RANKING = "Toplist_4";

    /**
     * 最新
     */
    public static final String CATEGORY_ID_NEWEST = "Toplist_1";

    /**
     * 专题
     */
    public static final String CATEGORY_ID_SPECIAL = "Special_-1";

    /**
     * 专题-休闲
     */
    public static final String CATEGORY_ID_SPECIAL_LEISURE = "Special_68";

    /**
     * 专题-运动
     */
    public static final String CATEGORY_ID_SPECIAL_SPORTS = "Special_67";

    /**
     * Two separate pools with two threads each, so slow image loads cannot hold up text requests
     * and the reverse.
     */
    private NoRepeatedTaskThreadPool mTextPool = new NoRepeatedTaskThreadPool();
    private NoRepeatedTaskThreadPool mPicturePool = new NoRepeatedTaskThreadPool();

    private final Handler mHandler;
    private final IDataSource mDataSource;

    /**
     * The Handler uses the main looper, so every DEResponse callback posted below runs on the main
     * thread.
     */
    public InfoSource(Context context, IDataSource dataSource) {
        mHandler = new Handler(context.getMainLooper());
        mDataSource = dataSource;
    }

    /**
     * A DataSourceException after a positive cache check reaches Assert.fail, which throws
     * AssertionFailedError instead of falling through to CacheNotFoundException; every cached
     * method below follows the same pattern.
     */
    @Override
    public Category retrieveCachedCategoryText(String idCategory)
            throws CacheNotFoundException {
        if (mDataSource.isCategoryTextCached(idCategory)) {
            try {
                return mDataSource.getCategoryText(idCategory);
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    /**
     * No cache check is made here; the data source's error becomes an InfoSourceException with the
     * same message and cause.
     */
    @Override
    public Category retrieveRemoteCategoryText(String idCategory) throws InfoSourceException {
        try {
            return mDataSource.getCategoryText(idCategory);
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    /**
     * Both helpers defer the callback through mHandler, so it runs on the main thread after the
     * worker has finished its data-source call.
     */
    private <ND, NE extends Exception> void responseSuccessful(final DEResponse<ND, NE> response, final ND data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSuccessful(data);
            }
        });
    }

    private <ND, NE extends Exception> void responseFailed(final DEResponse<ND, NE> response, final NE exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onFailed(exception);
            }
        });
    }

    /**
     * When a request with the same key is pending, execute returns false, which is ignored here,
     * so that caller's response is never called.
     */
    @Override
    public void retrieveRemoteCategoryText(final String idCategory, final DEResponse<Category, InfoSourceException> response) {
        // The key is the category id alone; the children and children-count requests add their
        // own suffix, so only a repeat of this same request is dropped while one is pending.
        mTextPool.execute(idCategory, new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteCategoryText(idCategory));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * Needs both the category text and its icon in the cache: the icon URL is read from the cached
     * Category, and an uncached icon falls through to CacheNotFoundException.
     */
    @Override
    public Bitmap retrieveCachedCategoryIcon(String idCategory)
            throws CacheNotFoundException {
        if (mDataSource.isCategoryTextCached(idCategory)) {
            try {
                Category category = mDataSource.getCategoryText(idCategory);
                if (mDataSource.isIconCached(category.getIconUrl())) {
                    return mDataSource.getIcon(category.getIconUrl());
                }
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    /**
     * Two data-source calls in sequence, category text for the icon URL and then the icon itself;
     * an error from either becomes InfoSourceException.
     */
    @Override
    public Bitmap retrieveRemoteCategoryIcon(String idCategory)
            throws InfoSourceException {
        try {
            Category category = mDataSource.getCategoryText(idCategory);
            return mDataSource.getIcon(category.getIconUrl());
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    /**
     * Keyed by the bare category id in the picture pool, so a second icon request for one category
     * is dropped while the first is pending.
     */
    @Override
    public void retrieveRemoteCategoryIcon(final String idCategory, final DEResponse<Bitmap, InfoSourceException> response) {
        mPicturePool.execute(idCategory, new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteCategoryIcon(idCategory));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * begin and count go to the cache check as well as the getter, so the answer is for that
     * specific page of children.
     */
    @Override
    public List<Node> retrieveCachedCategoryChildren(String idCategory, int begin, int count) throws CacheNotFoundException {
        if (mDataSource.isChildrenCached(idCategory, begin, count)) {
            try {
                return mDataSource.getChildren(idCategory, begin, count);
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    @Override
    public List<Node> retrieveRemoteCategoryChildren(String idCategory, int begin, int count) throws InfoSourceException {
        try {
            return mDataSource.getChildren(idCategory, begin, count);
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    @Override
    public void retrieveRemoteCategoryChildren(final String idCategory, final int begin, final int count, final DEResponse<List<Node>, InfoSourceException> response) {
        // begin and count are part of the key, so only a request for the same page of the same
        // category is dropped while the first is pending.
        mTextPool.execute(idCategory + "_children_" + begin + "_" + count, new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteCategoryChildren(idCategory, begin, count));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * Uses the item-text check and getter, not the full-text ones that retrieveCachedAppText uses.
     */
    @Override
    public App retrieveCachedAppItemText(String idApp)
            throws CacheNotFoundException {
        if (mDataSource.isAppItemTextCached(idApp)) {
            try {
                return mDataSource.getAppItemText(idApp);
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    @Override
    public App retrieveRemoteAppItemText(String idApp) throws InfoSourceException {
        try {
            return mDataSource.getAppItemText(idApp);
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    @Override
    public void retrieveRemoteAppItemText(final String idApp, final DEResponse<App, InfoSourceException> response) {
        // Full text (retrieveRemoteAppText) adds its own suffix to idApp in the text pool, so
        // item text and full text of one app are both answered.
        mTextPool.execute(idApp, new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteAppItemText(idApp));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    @Override
    public App retrieveCachedAppText(String idApp)
            throws CacheNotFoundException {
        if (mDataSource.isAppAllTextCached(idApp)) {
            try {
                return mDataSource.getAppAllText(idApp);
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    @Override
    public App retrieveRemoteAppText(String idApp) throws InfoSourceException {
        try {
            return mDataSource.getAppAllText(idApp);
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    /**
     * The "_all" suffix keeps this key apart from the bare idApp used for item text, so for app
     * "42" the keys are "42_all" and "42".
     */
    @Override
    public void retrieveRemoteAppText(final String idApp, final DEResponse<App, InfoSourceException> response) {
        mTextPool.execute(idApp + "_all", new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteAppText(idApp));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * The icon URL comes from the app's item text, not its full text, so the item text must be
     * cached as well as the icon.
     */
    @Override
    public Bitmap retrieveCachedAppIcon(String idApp)
            throws CacheNotFoundException {
        if (mDataSource.isAppItemTextCached(idApp)) {
            try {
                App app = mDataSource.getAppItemText(idApp);
                if (mDataSource.isIconCached(app.getIconUrl())) {
                    return mDataSource.getIcon(app.getIconUrl());
                }
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    @Override
    public Bitmap retrieveRemoteAppIcon(String idApp)
            throws InfoSourceException {
        try {
            App app = mDataSource.getAppItemText(idApp);
            return mDataSource.getIcon(app.getIconUrl());
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    @Override
    public void retrieveRemoteAppIcon(final String idApp, final DEResponse<Bitmap, InfoSourceException> response) {
        mPicturePool.execute(idApp, new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteAppIcon(idApp));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * Screenshot URLs come from the full text. With three URLs, index 2 is looked up, while index
     * 3 or -1 throws CacheNotFoundException, as does a valid index whose image is not cached;
     * these throws are not DataSourceException, so they leave the method directly.
     */
    @Override
    public Bitmap retrieveCachedAppScreenshot(String idApp, int indexScreenshot)
            throws CacheNotFoundException {
        if (mDataSource.isAppAllTextCached(idApp)) {
            try {
                App app = mDataSource.getAppAllText(idApp);
                List<String> urls = app.getScreenshotsUrls();

                if (indexScreenshot < 0 || indexScreenshot >= urls.size() ||
                        !mDataSource.isScreenshotsCached(urls.get(indexScreenshot))) {
                    throw new CacheNotFoundException();
                }

                return mDataSource.getScreenshots(urls.get(indexScreenshot));
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    /**
     * An index outside the URL list throws InfoSourceException "Error index."; the catch below
     * only handles DataSourceException, so that exception passes out unchanged.
     */
    @Override
    public Bitmap retrieveRemoteAppScreenshot(String idApp,
            int indexScreenshot) throws InfoSourceException {
        try {
            App app = mDataSource.getAppAllText(idApp);
            List<String> urls = app.getScreenshotsUrls();

            if (indexScreenshot < 0 || indexScreenshot >= urls.size()) {
                throw new InfoSourceException("Error index.");
            }

            return mDataSource.getScreenshots(urls.get(indexScreenshot));
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    /**
     * The key is the app id followed by the index with no separator, so app "a1" with screenshot 2
     * gives "a12".
     */
    @Override
    public void retrieveRemoteAppScreenshot(final String idApp, final int indexScreenshot, final DEResponse<Bitmap, InfoSourceException> response) {
        mPicturePool.execute(idApp + indexScreenshot, new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteAppScreenshot(idApp, indexScreenshot));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    @Override
    public List<App> queryCachedUpgradableApps()
            throws CacheNotFoundException {
        if (mDataSource.isUpgradableAppsCached()) {
            try {
                return mDataSource.queryUpgradableApps();
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    @Override
    public List<App> queryRemoteUpgradableApps()
            throws InfoSourceException {
        try {
            return mDataSource.queryUpgradableApps();
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    /**
     * With one fixed key, only one upgradable-apps query can be pending at a time; calls made
     * meanwhile are dropped without a callback.
     */
    @Override
    public void queryRemoteUpgradableApps(final DEResponse<List<App>, InfoSourceException> response) {
        mTextPool.execute("query_upgradable", new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, queryRemoteUpgradableApps());
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    @Override
    public int retrieveCachedChildrenCount(String idCategory) throws CacheNotFoundException {
        if (mDataSource.isChildrenCountCached(idCategory)) {
            try {
                return mDataSource.getChildrenCount(idCategory);
            } catch (IDataSource.DataSourceException e) {
                Assert.fail();
            }
        }

        throw new CacheNotFoundException();
    }

    @Override
    public int retrieveRemoteChildrenCount(String idCategory) throws InfoSourceException {
        try {
            return mDataSource.getChildrenCount(idCategory);
        } catch (IDataSource.DataSourceException e) {
            throw new InfoSourceException(e.getMessage(), e);
        }
    }

    /**
     * The "_count" suffix separates this from the category text request, so "Category_2" and
     * "Category_2_count" can both be pending.
     */
    @Override
    public void retrieveRemoteChildrenCount(final String idCategory, final DEResponse<Integer, InfoSourceException> response) {
        mTextPool.execute(idCategory + "_count", new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveRemoteChildrenCount(idCategory));
                } catch (InfoSourceException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    // Drops a task while another task with the same id is still running
    static class NoRepeatedTaskThreadPool {
        /**
         * At most two tasks of one pool run at once; further tasks wait in the executor's queue.
         */
        private final byte MAX_THREAD_COUNT = 2;
        private ExecutorService mThreadPool = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
        /**
         * Holds the id of every task submitted and not yet finished, including queued ones, since
         * the id is put before the task is handed to the executor.
         */
        ConcurrentHashMap<String, Runnable> mExecutingRunnables = new ConcurrentHashMap<String, Runnable>();

        private NoRepeatedTaskThreadPool() {
        }

        /**
         * Returns false and runs nothing when the id is present; otherwise records the id, submits
         * a wrapper and returns true. The finally block removes the id even when the task throws,
         * so a failed task never blocks later requests with the same key.
         */
        public boolean execute(final String id, final Runnable runnable) {
            if (mExecutingRunnables.containsKey(id)) {
                return false;
            } else {
                mExecutingRunnables.put(id, runnable);
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } finally {
                            mExecutingRunnables.remove(id);
                        }
                    }
                });
            }

            return true;
        }
    }
}
