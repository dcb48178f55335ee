/*
 * Loads app-store data for a tabbed TV launcher screen and pushes it into the views.
 * loadCategoryAndTitle fetches categories on a background task and rebuilds the FragmentTabHost
 * with fixed Recent and Hot tabs plus one tab per category. loadData then fills each tab's
 * ViewPager page by page. It reads the cache first and falls back to an InfoWorkerTask, and both
 * paths end in handleData. setIndicator writes an index/total label the same way, with
 * ChildrenCountTask used on a cache miss. The page number and last-page flag are fields shared by
 * every tab this instance serves, and the constructor fixes which of the two info sources every
 * lookup uses.
 */
package com.talvora.tvplay.provider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talvora.sdk.appstore.AppStore;
import com.talvora.sdk.appstore.IInfoSource;
import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;
import com.talvora.tvplay.AppManager;
import com.talvora.tvplay.R;
import com.talvora.tvplay.common.SettingsUtilities;
import com.talvora.tvplay.common.Utilities;
import com.talvora.tvplay.model.ItemInfo;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.model.TvAppInfo;
import com.talvora.tvplay.ui.adapter.BasePagerAdapter;
import com.talvora.tvplay.ui.fragment.BaseApps;
import com.talvora.tvplay.ui.fragment.ErrorFragment;
import com.talvora.tvplay.util.AsyncTask;
import com.talvora.tvplay.widget.FragmentTabHost;
import com.talvora.tvplay.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetDataModel {
    /**
     * Page size for every category request; a page shorter than this marks the end of the list in
     * handleData.
     */
    private static final int PAGE_COUNT = 15;
    private Context mContext;

    /**
     * Index of the next page to request, sent with every cached and remote category request; only
     * handleData advances it, and only after a non-empty page.
     */
    private int mCurrentPageNum;

    /**
     * Set by the constructor when the network was usable or this was not the first launch; checked
     * first by every lookup.
     */
    private IInfoSource mInfoSource;

    /**
     * Set instead of mInfoSource on a first launch without network; while it is the source in use,
     * handleData keeps only apps already installed on the device.
     */
    private IInfoSource mPreInstallInfoSource;
    /**
     * Becomes true once a short page arrives, after which loadData ignores every call; nothing in
     * this class sets it back to false.
     */
    private boolean isLastPage = false;
    /**
     * Number of recent apps from the last handleRecentData call, shown as the total in the Recent
     * indicator.
     */
    private int mRecentAppSize = 0;
    public final static String CATEGORY_ID_NEWEST = "Toplist_1";
    /**
     * App entries with this package name are skipped in handleData.
     */
    private static final String TV_PLAY_PKG_NAME = "com.talvora.tvplay";

    public NetDataModel(Context context) {
        mContext = context;
        // Exactly one source is chosen here and kept for the life of the instance: the
        // pre-installed source on a first launch with no usable network, otherwise the remote info
        // source, and then the first-launch flag is cleared so later instances take the else
        // branch.
        if(isNetworkUnavailable() && SettingsUtilities.getIsFirstLaunch(mContext)) {
            SettingsUtilities.setFirstLaunch(mContext,true);
            mPreInstallInfoSource = AppStore.instance(context).preInstallInfoSource();
        } else {
            mInfoSource = AppStore.instance(context).infoSource();
            SettingsUtilities.setFirstLaunch(mContext,false);
        }
    }

    public boolean isLastPage() {
        return isLastPage;
    }

    /**
     * Loads the next page for a tab into viewPager. The Recent tab reads local recent apps and
     * never touches paging state. Other categories read the cache synchronously and, on a cache
     * miss, start an InfoWorkerTask so the page arrives later on the UI thread. Nothing happens
     * once isLastPage is set.
     */
    public void loadData(String category, ViewPager viewPager, TextView tvShow, int currentPage, boolean isOncreate) {
        // Weak reference so a pager that is gone by the time data is handled is skipped.
        WeakReference<ViewPager> viewPagerReference = new WeakReference<ViewPager>(viewPager);
        if (!isLastPage) {
            if ("Recent".equals(category)) {
                handleRecentData(viewPagerReference, currentPage, isOncreate);
            } else {
                try {
                    // Stays empty when neither source is set, which handleData shows as a network
                    // or server error.
                    List<Node> result = new ArrayList<Node>();
                    if(mInfoSource != null) {
                        result = mInfoSource.retrieveCachedCategoryChildren(category, mCurrentPageNum, PAGE_COUNT);
                    } else if (mPreInstallInfoSource != null) {
                        result = mPreInstallInfoSource.retrieveCachedCategoryChildren(category, mCurrentPageNum, PAGE_COUNT);
                    }
                    // A cache hit is handled at once on the calling thread.
                    handleData(viewPagerReference, result, currentPage, isOncreate);
                } catch (IInfoSource.CacheNotFoundException e) {
                    // A worker stored as tvShow's tag is cancelled before a new request for this
                    // page starts.
                    InfoWorkerTask worker = (InfoWorkerTask) tvShow.getTag();
                    if (worker != null) {
                        worker.cancel(true);
                    }
                    // Passed as Objects; the task parses the page number and size back from
                    // toString, so they must stay numeric.
                    Object[] params = new Object[] { category, mCurrentPageNum, PAGE_COUNT };
                    worker = new InfoWorkerTask(viewPager, tvShow, currentPage, isOncreate);
                    worker.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, params);
                }
            }
        }
    }

    /**
     * Writes the label as index/total. For example, index 3 with 40 cached children gives 3/40,
     * and a negative count gives 3/0. The Recent total comes from mRecentAppSize, so it matches
     * only after handleRecentData has run.
     */
    public void setIndicator(String categoryId, int index, TextView tvShow) {
        if ("Recent".equals(categoryId)) {
            tvShow.setText(index + "/" + mRecentAppSize);
        } else {
            // The Hot tab has no category of its own; its total is taken from the newest toplist.
            if ("Hot".equals(categoryId)) {
                categoryId = CATEGORY_ID_NEWEST;
            }
            // Stays -1 when no source applies, which shows index/0.
            int result = -1;
            try {
                if(mInfoSource != null && categoryId != null) {
                    result = mInfoSource.retrieveCachedChildrenCount(categoryId);
                } else if(mPreInstallInfoSource != null) {
                    result = mPreInstallInfoSource.retrieveCachedChildrenCount(categoryId);
                }
                if(result >=0) {
                    tvShow.setText(index + "/" + result);
                }else {
                    tvShow.setText(index + "/" + 0);
                }
            } catch (IInfoSource.CacheNotFoundException e) {
                // A null id leaves the label as it was; otherwise the remote count is fetched and
                // written when the task finishes.
                if(categoryId != null) {
                    Object[] params = new Object[] { categoryId };
                    ChildrenCountTask worker = new ChildrenCountTask(index, tvShow);
                    worker.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, params);
                }
            }

        }
    }

    /**
     * Shows recent apps from AppManager on the pager. The progress area is hidden before loading,
     * so an empty list leaves the pager unchanged with no progress bar or message.
     */
    private void handleRecentData(WeakReference<ViewPager> viewPagerReference, int currentPage, boolean isOncreate) {
        ViewPager viewPager = viewPagerReference.get();
        if(viewPager != null) {
            ((View) viewPager.getParent()).findViewById(R.id.tabcontent_progress).setVisibility(View.GONE);
            List<RecentInfo> recentInfo = AppManager.getAppManager().loadRecentApps(mContext);
            Map<Integer, List<ItemInfo>> mapData;
            if (!recentInfo.isEmpty()) {
                // The pager's tag holds the last item added, as handleData also does for app
                // pages.
                viewPager.setTag(recentInfo.get(recentInfo.size() - 1));
                mapData = Utilities.generateItemInfoFromTvRecentInfo(currentPage,recentInfo);
                mRecentAppSize = recentInfo.size();
                // isOncreate chooses fillWithItems for the first load and appendWithItems for
                // later pages.
                if (isOncreate) {
                    BasePagerAdapter pagerAdapter = (BasePagerAdapter) viewPager.getAdapter();
                    pagerAdapter.fillWithItems(mapData);
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    BasePagerAdapter pagerAdapter = (BasePagerAdapter) viewPager.getAdapter();
                    pagerAdapter.appendWithItems(mapData);
                    pagerAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Fetches a category's child count from the remote source off the UI thread and writes
     * index/count into the indicator afterward. A failed request, or one with no source set,
     * returns null and leaves the label unchanged.
     */
    public class ChildrenCountTask extends AsyncTask<Object, Void, Integer> {
        TextView mIndicator;

        int mCurrent;

        public ChildrenCountTask(int index, TextView tvShow) {
            mIndicator = tvShow;
            mCurrent = index;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String categoryId = String.valueOf(params[0]);
            try {
                if(mInfoSource != null) {
                    return mInfoSource.retrieveRemoteChildrenCount(categoryId);
                } else if (mPreInstallInfoSource != null) {
                    return mPreInstallInfoSource.retrieveRemoteChildrenCount(categoryId);
                }
            } catch (IInfoSource.InfoSourceException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != null) {
                if (result >= 0) {
                    mIndicator.setText(mCurrent + "/" + result);
                } else {
                    mIndicator.setText(mCurrent + "/" + 0);
                }
            }
        }
    }

    /**
     * Turns one page of nodes into pager items, or into a message inside the tabcontent_progress
     * layout. With PAGE_COUNT 15: null shows the network-or-server error; 0 nodes sets isLastPage
     * and shows the same error without advancing the page; 12 nodes sets isLastPage, advances the
     * page and shows them; 15 nodes advances the page and leaves further loading open.
     */
    protected void handleData(WeakReference<ViewPager> viewPagerReference, List<Node> result, int currentPage, boolean isOncreate) {
        ViewPager viewPager = viewPagerReference.get();
        if(viewPager != null) {
            // Layout holding the progress bar and the show text used for messages.
            LinearLayout viewGroup = (LinearLayout) ((View) viewPager.getParent())
            .findViewById(R.id.tabcontent_progress);

            if (result != null) {
                if (result.size() < PAGE_COUNT){
                    isLastPage = true;
                    if(result.size() == 0) {
                        viewGroup.findViewById(R.id.apps_customize_progress_bar).setVisibility(View.GONE);
                        ((TextView)viewGroup.findViewById(R.id.show)).setText(R.string.network_or_server_error);
                        return;
                    }
                }
                // Advanced before filtering, so a page whose apps are all skipped still moves
                // paging on to the next page.
                mCurrentPageNum++;
                List<TvAppInfo> apps = new ArrayList<TvAppInfo>();
                for (Node node : result) {
                    // Nodes other than App are dropped.
                    if (node instanceof App) {
                        App app = (App) node;
                        boolean isInstalled = AppManager.getAppManager().isInstalled(mContext, app.getPkgName());
                        // With the pre-installed source in use, apps not installed on the device
                        // are left out.
                        if(mInfoSource == null && !isInstalled) {
                            continue;
                        }
                        if(TV_PLAY_PKG_NAME.equals(app.getPkgName())) {
                            continue;
                        }
                        TvAppInfo appInfo = new TvAppInfo();
                        appInfo.appId = app.getId();
                        // Rating is rounded to the nearest whole number, e.g. 3.5 becomes 4.
                        appInfo.setRating(Math.round(app.getRating()));
                        appInfo.title = app.getName();
                        appInfo.pkg = app.getPkgName();
                        appInfo.appDescription = app.getDesc();
                        appInfo.iconUrl = app.getIconUrl();
                        appInfo.localVersion = app.getLocalVersionCode();
                        appInfo.remoteVersion = app.getRemoteVersionCode();
                        appInfo.isInstalled = isInstalled;
                        appInfo.screenshotsCount = app.getScreenshotsCount();
                        appInfo.setAppSize(app.getSize());
                        apps.add(appInfo);
                    }
                }

                // Every node was filtered out: show the no-data text and leave the pager
                // unchanged.
                if (apps.size() == 0){
                    viewGroup.findViewById(R.id.apps_customize_progress_bar).setVisibility(View.GONE);
                    ((TextView)viewGroup.findViewById(R.id.show)).setText(R.string.no_data);
                    return;
                }
                ((View) viewPager.getParent()).findViewById(R.id.tabcontent_progress).setVisibility(View.GONE);
                // The pager's tag is set to the last app added.
                viewPager.setTag(apps.get(apps.size() - 1));
                Map<Integer, List<ItemInfo>> mapData = Utilities.generateItemInfoFromTvAppInfo(currentPage,apps);
                if (isOncreate) {
                    BasePagerAdapter pagerAdapter = (BasePagerAdapter) viewPager.getAdapter();
                    pagerAdapter.fillWithItems(mapData);
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    BasePagerAdapter pagerAdapter = (BasePagerAdapter) viewPager.getAdapter();
                    pagerAdapter.appendWithItems(mapData);
                    pagerAdapter.notifyDataSetChanged();
                }
            } else {
                // A null page, as from a failed remote request, shows the network-or-server error.
                viewGroup.findViewById(R.id.apps_customize_progress_bar).setVisibility(View.GONE);
                ((TextView)viewGroup.findViewById(R.id.show)).setText(R.string.network_or_server_error);
            }
        }
    }

    /**
     * 第一次通过网络获取分类数据线程
     *
     */
    public class CategoryWorkerTask extends AsyncTask<Object, Void, List<Node>> {
        private WeakReference<ViewGroup> viewGroupReference;

        public CategoryWorkerTask(ViewGroup mTabHost) {
            viewGroupReference = new WeakReference<ViewGroup>(mTabHost);
        }

        /**
         * Params are category id, page and page size. Returns null when the task is cancelled
         * before the request, when no source is set, or when the request throws.
         */
        @Override
        protected List<Node> doInBackground(Object... params) {
            List<Node> result = null;
            String categoryId = String.valueOf(params[0]);
            int currentPage = Integer.parseInt(params[1].toString());
            int pageCount = Integer.parseInt(params[2].toString());
            if (!isCancelled()) {
                try {
                    if(mInfoSource != null) {
                        result = mInfoSource.retrieveRemoteCategoryChildren(categoryId, currentPage, pageCount);
                    } else if (mPreInstallInfoSource != null) {
                        result = mPreInstallInfoSource.retrieveRemoteCategoryChildren(categoryId, currentPage, pageCount);
                    }
                } catch (IInfoSource.InfoSourceException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            // Builds the tabs when categories came back. If the tab host is gone, fillCategoryData
            // does nothing. Otherwise all tabs are replaced by one error tab and the tab strip is
            // hidden.
            if((result != null && result.size() > 0) || viewGroupReference.get() == null) {
                fillCategoryData(viewGroupReference, result);
            }else {
                //界面显示错误页
                FragmentTabHost mTabHost = (FragmentTabHost) viewGroupReference.get();
                mTabHost.clearAllTabs();
                mTabHost.addTab(mTabHost.newTabSpec("Error").setIndicator(new Button(mTabHost.getContext())),
                                                ErrorFragment.class, null);
                // The tab strip is found in the activity by the platform tabs id and hidden, and
                // its background is cleared.
                TabWidget widget = ((TabWidget) ((FragmentActivity) mTabHost.getContext()).findViewById(android.R.id.tabs));
                widget.setVisibility(View.GONE);
                widget.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * 更新分类数据
     */
    public void loadCategoryAndTitle(String categoryId, int currentPage, int pageCount, ViewGroup mTabHost) {
        // Starts the category fetch and returns at once; the tabs are built when
        // CategoryWorkerTask finishes on the UI thread.
        Object[] params = new Object[] { categoryId, currentPage, pageCount };
        CategoryWorkerTask categoryWorker = new CategoryWorkerTask(mTabHost);
        categoryWorker.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, params);
    }

    /**
     * 网络是否不可用
     */
    private boolean isNetworkUnavailable() {
        // Unavailable means there is no active network, or the active one reports itself as not
        // available.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds every tab: Recent and Hot first, then one tab per Category node in result order,
     * each tagged with the category id and carrying the Category as its button's tag. Does nothing
     * unless the host is still alive and is a FragmentTabHost.
     */
    private void fillCategoryData(WeakReference<ViewGroup> viewGroupReference, List<Node> result) {
        if(viewGroupReference.get() != null) {
            ViewGroup mTabHost = viewGroupReference.get();
            if (mTabHost instanceof FragmentTabHost) {
                FragmentTabHost tabHost = (FragmentTabHost) mTabHost;
                tabHost.clearAllTabs();
                Button recentCategory = (Button) LayoutInflater.from(mContext).inflate(
                        R.layout.tabwidget_item, null);
                recentCategory.setText(mContext.getString(R.string.recent_tab_text));
                // The Recent and Hot tab tags are the ids that loadData and setIndicator check
                // for.
                tabHost.addTab(
                        tabHost.newTabSpec("Recent").setIndicator(recentCategory),
                        BaseApps.class, null);
                Button hotCategory = (Button) LayoutInflater.from(mContext).inflate(
                        R.layout.tabwidget_item, null);
                hotCategory.setText(mContext.getString(R.string.recommend_tab_text));
                tabHost.addTab(
                        tabHost.newTabSpec("Hot").setIndicator(hotCategory),
                        BaseApps.class, null);

                // result is non-null here: onPostExecute passes null only once the reference is
                // cleared, and a cleared WeakReference stays cleared.
                for (Node node : result) {
                    if (node instanceof Category) {
                        Category category = (Category) node;
                        Button button = (Button) LayoutInflater.from(mContext).inflate(
                                R.layout.tabwidget_item, null);
                        button.setText(category.getName());
                        button.setTag(category);
                        tabHost.addTab(tabHost.newTabSpec(category.getId()).setIndicator(button),
                                BaseApps.class, null);
                    }
                }
                // Opens Recent when there are recent apps, otherwise Hot.
                List<RecentInfo> recentInfo = AppManager.getAppManager().loadRecentApps(mContext);
                if (recentInfo.isEmpty()) {
                    tabHost.setCurrentTabByTag("Hot");
                } else {
                    tabHost.setCurrentTabByTag("Recent");
                }
            }
        }
    }

    /**
     * Remote fetch of one page after a cache miss. Every result, including null after a failed
     * request, goes to handleData, which shows the error state for null.
     */
    public class InfoWorkerTask extends AsyncTask<Object, Void, List<Node>> {
        WeakReference<ViewPager> viewPagerReference;

        /**
         * Page and load mode captured when the request is made and handed to handleData, while the
         * page number sent to the source comes from params.
         */
        int mCurrentPage;
        boolean mIsOnCreate;

        public InfoWorkerTask(ViewPager viewPager, TextView tvShow, int mCurrent, boolean isOnCreate) {
            viewPagerReference = new WeakReference<ViewPager>(viewPager);
            mCurrentPage = mCurrent;
            mIsOnCreate = isOnCreate;
        }

        @Override
        protected List<Node> doInBackground(Object... params) {
            List<Node> result = null;
            String categoryId = String.valueOf(params[0]);
            int currentPage = Integer.parseInt(params[1].toString());
            int pageCount = Integer.parseInt(params[2].toString());
            try {
                if(mInfoSource != null) {
                    result = mInfoSource.retrieveRemoteCategoryChildren(categoryId, currentPage, pageCount);
                } else if (mPreInstallInfoSource != null) {
                    result = mPreInstallInfoSource.retrieveRemoteCategoryChildren(categoryId, currentPage, pageCount);
                }
            } catch (IInfoSource.InfoSourceException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Node> result) {
            // 更新
            if (result != null) {
                handleData(viewPagerReference, result, mCurrentPage, mIsOnCreate);
            }else {
                handleData(viewPagerReference, result, mCurrentPage, mIsOnCreate);
            }
        }
    }
}
