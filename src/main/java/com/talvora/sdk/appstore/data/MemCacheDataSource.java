/*
 * Puts an in-memory cache in front of another IDataSource and serves repeated requests from
 * memory. Apps and categories are kept once per id in mCachedNodes, and each entry also records
 * its position under every parent it was listed under, so pages of children can be rebuilt without
 * a fetch. App text is split into an item part and an other part; when one is missing, only that
 * part is fetched, and it is copied into the existing cached object, so instances already returned
 * to callers see the new fields. Icons and screenshots go into two byte-sized LRU caches. The
 * upgradable list is fetched once and later pruned against what is installed on the device.
 */
package com.talvora.sdk.appstore.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

public class MemCacheDataSource implements IDataSource {
	
	/**
	 * One cache entry: fathers maps a parent id to the node's absolute position in that parent's
	 * list. For example, item 3 of page 2 with pageSize 10 is stored as 23. A node listed under
	 * several parents keeps one position for each.
	 */
	private static final class CachedNode {
		public Node node;
		public Map<String, Integer> fathers = new HashMap<String, Integer>();
	}
	private final ConcurrentHashMap<String, CachedNode> mCachedNodes = new ConcurrentHashMap<String, CachedNode>();
	/**
	 * Parent id to total child count, recorded only after a fetched page came back shorter than
	 * pageSize, which marks the end of that list.
	 */
	private final ConcurrentHashMap<String, Integer> mMaxSizeMap = new ConcurrentHashMap<String, Integer>();
	private final ConcurrentLinkedQueue<App> mCachedUpgradables = new ConcurrentLinkedQueue<App>();
	private final ConcurrentHashMap<String, Integer> mChildrenCountMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Once set by queryUpgradableApps, later queries are answered from mCachedUpgradables and
	 * never reach the decorated source again.
	 */
	private boolean mUpgradablesCached;
	
	private final LruBitmapCache<String> mCachedIcons;
	private final LruBitmapCache<String> mCachedScreenshots;
	private final IDataSource mDecoratedDataSource;
	private final Context mContext;
	
	public MemCacheDataSource(Context context, IDataSource decoratedDataSource) {
	    mContext = context;
		mDecoratedDataSource = decoratedDataSource;
		mCachedIcons = new LruBitmapCache<String>(iconsCacheSize());
		mCachedScreenshots = new LruBitmapCache<String>(screenCacheSize());
	}
	
	/**
	 * The result is in bytes, to match LruBitmapCache.sizeOf. For a memory class of 64 (MB) it is
	 * 64*1024*1024/8 = 8388608 bytes.
	 */
	private int bitmapCacheSize() {
        final int memClass = ((ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        return cacheSize;
	}
	
	private int iconsCacheSize() {
	    return bitmapCacheSize();
	}
	
	/**
	 * Screenshots get a sixth of the icon budget, for example 8388608/6 = 1398101 bytes.
	 */
	private int screenCacheSize() {
        return bitmapCacheSize() / 6;
    }
	
	/**
	 * The item part counts as present only when every listed field is set. Null marks an unset
	 * object field, and a negative number marks an unset numeric field; for size and remote
	 * version code, zero also counts as unset. rankChange is copied by fillAppItemData but is not
	 * checked here.
	 */
	private boolean hasAppItemData(App app) {
		return 	   app.getName() != null 
				&& app.getPkgName() != null
				&& app.getIconUrl() != null
				&& app.getProvider() != null 
				&& app.getRating() >= 0 
				&& app.getRatingCount() >= 0
				&& app.getPrice() >= 0
				&& app.getSize() > 0
				&& app.getRemoteVersionCode() > 0
				&& app.getRemoteVersionName() != null
				&& app.getUpdateFlag() >= 0
                && app.getDownloadCount() >= 0;
	}

	/**
	 * Only id, update time and screenshot URLs decide this; desc and raiders URL are copied with
	 * the other part but are not checked.
	 */
	private boolean hasAppOtherData(App app) {
		return 	   app.getId() != null
				&& app.getUpdateTime() != null
				&& app.getScreenshotsUrls() != null;
	}
	
	/**
	 * The fields are copied into dest rather than replacing the cached object, so references that
	 * callers already hold see the refreshed values.
	 */
	private void fillAppItemData(App src, App dest) {
		dest.setName(src.getName());
		dest.setPkgName(src.getPkgName());
		dest.setIconUrl(src.getIconUrl());
		dest.setProvider(src.getProvider());
		dest.setRating(src.getRating());
		dest.setRatingCount(src.getRatingCount());
		dest.setPrice(src.getPrice());
		dest.setSize(src.getSize());
		dest.setRemoteVersionCode(src.getRemoteVersionCode());
		dest.setRemoteVersionName(src.getRemoteVersionName());
		dest.setUpdateFlag(src.getUpdateFlag());
		dest.setRankChange(src.getRankChange());
        dest.setDownloadCount(src.getDownloadCount());
	}
	
	private void fillAppOtherData(App src, App dest) {
		dest.setDesc(src.getDesc());
		dest.setUpdateTime(src.getUpdateTime());
		dest.setScreenshotsUrls(src.getScreenshotsUrls());
		dest.setRaidersURL(src.getRaidersURL());
	}
	
	private void fillAppAllData(App src, App dest) {
		fillAppItemData(src, dest);
		fillAppOtherData(src, dest);
	}
	
	@Override
	public boolean isAppAllTextCached(String id) {
		// The node cached under id is cast to App, so id must belong to an app and not to a
		// category.
		CachedNode cachedNode = mCachedNodes.get(id);
		return cachedNode != null
				&& hasAppItemData((App)cachedNode.node)
				&& hasAppOtherData((App)cachedNode.node);
	}

	@Override
	public App getAppAllText(String id) throws DataSourceException {
		CachedNode cachedNode = mCachedNodes.get(id);
		App cachedApp = null;
		if (cachedNode == null) {
			cachedApp = mDecoratedDataSource.getAppAllText(id);
			cachedNode = new CachedNode();
			cachedNode.node = cachedApp;
			// The entry is keyed by the id carried by the returned app, not by the requested id.
			mCachedNodes.put(cachedApp.getId(), cachedNode);
		} else {
			cachedApp = (App)cachedNode.node;
			if (hasAppItemData(cachedApp)) {
				if (!hasAppOtherData(cachedApp)) {
					App decoratedApp = mDecoratedDataSource.getAppOtherText(id);
					fillAppOtherData(decoratedApp, cachedApp);
				}
			} else if (hasAppOtherData(cachedApp)) {
				App decoratedApp = mDecoratedDataSource.getAppItemText(id);
				fillAppItemData(decoratedApp, cachedApp);
			} else {
				App decoratedApp = mDecoratedDataSource.getAppAllText(id);
				fillAppAllData(decoratedApp, cachedApp);
			}
		}
		return cachedApp;
	}

	@Override
	public boolean isAppItemTextCached(String id) {
		CachedNode cachedNode = mCachedNodes.get(id);
		return cachedNode != null
				&& hasAppItemData((App)cachedNode.node);
	}

	@Override
	public App getAppItemText(String id) throws DataSourceException {
		// On a miss, only item text is fetched, so the new entry may lack the other part until
		// getAppAllText or getAppOtherText fills it.
		CachedNode cachedNode = mCachedNodes.get(id);
		App cachedApp = null;
		if (cachedNode == null) {
			cachedApp = mDecoratedDataSource.getAppItemText(id);
			cachedNode = new CachedNode();
			cachedNode.node = cachedApp;
			mCachedNodes.put(cachedApp.getId(), cachedNode);
		} else {
			cachedApp = (App)cachedNode.node;
			if (!hasAppItemData(cachedApp)) {
				App decoratedApp = mDecoratedDataSource.getAppItemText(id);
				fillAppItemData(decoratedApp, cachedApp);
			}
		}
		return cachedApp;
	}

	@Override
	public boolean isAppOtherTextCached(String id) {
		CachedNode cachedNode = mCachedNodes.get(id);
		return cachedNode != null
				&& hasAppOtherData((App)cachedNode.node);
	}

	@Override
	public App getAppOtherText(String id) throws DataSourceException {
		CachedNode cachedNode = mCachedNodes.get(id);
		App cachedApp = null;
		if (cachedNode == null) {
			cachedApp = mDecoratedDataSource.getAppOtherText(id);
			cachedNode = new CachedNode();
			cachedNode.node = cachedApp;
			mCachedNodes.put(cachedApp.getId(), cachedNode);
		} else {
			cachedApp = (App)cachedNode.node;
			if (!hasAppOtherData(cachedApp)) {
				App decoratedApp = mDecoratedDataSource.getAppOtherText(id);
				fillAppOtherData(decoratedApp, cachedApp);
			}
		}
		return cachedApp;
	}

	@Override
	public App getAppItemTextByPkgName(String pkgName) throws DataSourceException {
		for (CachedNode cachedNode : mCachedNodes.values()) {
			if (cachedNode.node instanceof App) {
				App app = (App) cachedNode.node;
				if (pkgName.equals(app.getPkgName())) {
					return app;
				}
			}
		}
		throw new DataSourceException(pkgName + "not cached.");
	}
	
	@Override
    public List<App> updateApps(String field, String... appIds) throws DataSourceException {
        List<App> decoratedApps = mDecoratedDataSource.updateApps(field, appIds);
        ArrayList<App> cachedApps = new ArrayList<App>();
        for (App decoratedApp : decoratedApps) {
            CachedNode cachedNode = mCachedNodes.get(decoratedApp.getId());
            if (cachedNode != null && cachedNode.node instanceof App) {
                App cachedApp = (App) cachedNode.node;
                cachedApps.add(cachedApp);
                // A rating update copies just the rating count; any other field value copies both
                // the item and other parts.
                if (APP_FIELD_RATING.equals(field)) {
                    cachedApp.setRatingCount(decoratedApp.getRatingCount());
                } else {
                    fillAppAllData(decoratedApp, cachedApp);
                }
            }
        }
        return cachedApps;
    }
	
	private boolean hasCategoryData(Category category) {
		return 	   category.getName() != null
				&& category.getIconUrl() != null;
	}
	
	private void fillCategoryData(Category src, Category dest) {
		dest.setName(src.getName());
		dest.setIconUrl(src.getIconUrl());
		dest.setDesc(src.getDesc());
	}

	@Override
	public boolean isCategoryTextCached(String id) {
		CachedNode cachedNode = mCachedNodes.get(id);
		return cachedNode != null
				&& hasCategoryData((Category)cachedNode.node);
	}

	@Override
	public Category getCategoryText(String id) throws DataSourceException {
		// Follows the same pattern as getAppItemText: fetch and insert on a miss, and fill the
		// existing category in place when its name or icon URL is missing.
		CachedNode cachedNode = mCachedNodes.get(id);
		Category cachedCategory = null;
		if (cachedNode == null) {
			cachedCategory = mDecoratedDataSource.getCategoryText(id);
			cachedNode = new CachedNode();
			cachedNode.node = cachedCategory;
			mCachedNodes.put(cachedCategory.getId(), cachedNode);
		} else {
			cachedCategory = (Category)cachedNode.node;
			if (!hasCategoryData(cachedCategory)) {
				Category decoratedCategory = mDecoratedDataSource.getCategoryText(id);
				fillCategoryData(decoratedCategory, cachedCategory);
			}
		}
		return cachedCategory;
	}

	@Override
	public boolean isIconCached(String iconUrl) {
		return mCachedIcons.get(iconUrl) != null;
	}

	@Override
	public Bitmap getIcon(String iconUrl) throws DataSourceException {
		// The put is wrapped so that a failing put, such as the NullPointerException that LruCache
		// throws for a null value, still returns what the decorated source gave.
		Bitmap cached = mCachedIcons.get(iconUrl);
		if (cached == null) {
			cached = mDecoratedDataSource.getIcon(iconUrl);
			try {
			    mCachedIcons.put(iconUrl, cached);
			} catch (Exception e) {
			    
			}
		}
		return cached;
	}
	
	@Override
	public boolean isScreenshotsCached(String screenshotsUrl) {
        return mCachedScreenshots.get(screenshotsUrl) != null;
    }

	@Override
    public Bitmap getScreenshots(String screenshotsUrl) throws DataSourceException {
	    Bitmap cached = mCachedScreenshots.get(screenshotsUrl);
        if (cached == null) {
            cached = mDecoratedDataSource.getScreenshots(screenshotsUrl);
            try {
                mCachedScreenshots.put(screenshotsUrl, cached);
            } catch (Exception e) {
                
            }
        }
        return cached;
    }
	
	/**
	 * Collects the cached nodes whose position under parentId falls in this page. For pageIndex 2
	 * and pageSize 10, that is positions 20 to 29. It scans all cached nodes on every call.
	 */
	private Map<Integer, Node> getCachedChildren(String parentId, int pageIndex, int pageSize) {
		Map<Integer, Node> cachedChildren = new HashMap<Integer, Node>();
		for (CachedNode cachedNode : mCachedNodes.values()) {
			Integer index = cachedNode.fathers.get(parentId);
			if (index != null
					&& index >= pageIndex * pageSize
					&& index <= (pageIndex + 1) * pageSize - 1) {
				cachedChildren.put(index, cachedNode.node);
			}
		}
		return cachedChildren;
	}
	
	@Override
	public boolean isChildrenCached(String parentId, int pageIndex, int pageSize) {
		Map<Integer, Node> cachedChildren = getCachedChildren(parentId, pageIndex, pageSize);
		return cachedChildren.size() == pageSize;
	}

	private List<Node> sortCachedChildren(Map<Integer, Node> cachedChildren) {
	    List<Map.Entry<Integer, Node>> entryList = new ArrayList<Map.Entry<Integer, Node>>(cachedChildren.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<Integer, Node>>() {
            @Override
            public int compare(Map.Entry<Integer, Node> lhs, Map.Entry<Integer, Node> rhs) {
                // Sorting by position key returns the page in list order; positions are
                // non-negative, so subtraction cannot overflow.
                return lhs.getKey() - rhs.getKey();
            }
        });
        List<Node> list = new ArrayList<Node>();
        for (Map.Entry<Integer, Node> entry : entryList) {
            list.add(entry.getValue());
        }
        return list;
	}
	
	/**
	 * Records each child's position under parentId. A child already cached keeps its object and
	 * only has item or category data refreshed. A cached node that is neither App nor Category
	 * gets no position recorded.
	 */
	private List<Node> getAndCacheChildrenFromDecorated(String parentId, int pageIndex, int pageSize) throws DataSourceException {
	    List<Node> children = mDecoratedDataSource.getChildren(parentId, pageIndex, pageSize);
        for (int i = 0; i < children.size(); ++i) {
            Node n = children.get(i);
            CachedNode cachedNode = mCachedNodes.get(n.getId());
            if (cachedNode == null) {
                cachedNode = new CachedNode();
                cachedNode.node = n;
                cachedNode.fathers.put(parentId, pageIndex * pageSize + i);
                mCachedNodes.put(n.getId(), cachedNode);
            } else if (n instanceof App) {
                fillAppItemData((App) n, (App) cachedNode.node);
                cachedNode.fathers.put(parentId, pageIndex * pageSize + i);
            } else if (n instanceof Category) {
                fillCategoryData((Category) n, (Category) cachedNode.node);
                cachedNode.fathers.put(parentId, pageIndex * pageSize + i);
            }
        }
        return children;
	}
	
	@Override
	public List<Node> getChildren(String parentId, int pageIndex, int pageSize) throws DataSourceException {
		Map<Integer, Node> cachedChildren = getCachedChildren(parentId, pageIndex, pageSize);
		Assert.assertNotNull(cachedChildren);
		
		List<Node> children = null;
		// Serves from cache when the page is full, or when the known total ends before this page
		// does. With a total of 25, page 2 of size 10 returns the 5 cached children, and page 3
		// returns an empty list without a fetch.
		if (cachedChildren.size() == pageSize || (cachedChildren.size() < pageSize && mMaxSizeMap.get(parentId) != null && mMaxSizeMap.get(parentId) < (pageIndex + 1) * pageSize)) {
		    children = sortCachedChildren(cachedChildren);
		} else {
		    children = getAndCacheChildrenFromDecorated(parentId, pageIndex, pageSize);
		    // A short page marks the end of the list: page 2 of size 10 returning 5 items records
		    // a total of 25.
		    if (children.size() < pageSize) {
		        mMaxSizeMap.put(parentId, pageIndex * pageSize + children.size());
		    }
		}
        return children;
	}
	
	@Override
    public List<App> searchApp(String key, int pageIndex, int pageSize) throws DataSourceException {
        return mDecoratedDataSource.searchApp(key, pageIndex, pageSize);
    }
	
	@Override
	public boolean isUpgradableAppsCached() {
		return mUpgradablesCached;
	}

	@Override
	public List<App> queryUpgradableApps() throws DataSourceException {
	    List<App> upgradables = new ArrayList<App>();
		if (mUpgradablesCached) {
		    filterMayBeInstalled();
		    upgradables.addAll(mCachedUpgradables);
		    return upgradables;
		}
		List<App> decoratedUpgradables = mDecoratedDataSource.queryUpgradableApps();
		mCachedUpgradables.clear();
		mCachedUpgradables.addAll(decoratedUpgradables);
        mUpgradablesCached = true;
        return decoratedUpgradables;
	}

	/**
	 * 过滤掉可能已经安装的软件
	 */
    private void filterMayBeInstalled() {
        PackageManager pm = mContext.getPackageManager();
        for (App app : mCachedUpgradables) {
            try {
                PackageInfo pi = pm.getPackageInfo(app.getPkgName(), 0);
                if (app.getRemoteVersionCode() <= pi.versionCode) {
                    mCachedUpgradables.remove(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
                mCachedUpgradables.remove(app);
            }
        }
    }
    
    /**
     * LRU cache measured in bitmap bytes. It adds up the bytes of evicted bitmaps and requests a
     * garbage collection each time the total reaches 512 KB, then starts counting again from zero.
     */
    private static class LruBitmapCache<K> extends LruCache<K, Bitmap> {

        private static final int SIZE_TRY_GC = 512 * 1024;
        private int mEvictedSize;
        
        public LruBitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(K key, Bitmap value) {
            return bitmapSize(value);
        }
        
        private int bitmapSize(Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, Bitmap oldValue,
                Bitmap newValue) {
            // Only evictions count; explicit removals and replacements by put are ignored.
            if (evicted) {
                mEvictedSize += bitmapSize(oldValue);
                if (mEvictedSize >= SIZE_TRY_GC) {
                    mEvictedSize = 0;
                    System.gc();
                }
            }
        }
        
    }

    @Override
    public int getChildrenCount(String id) throws DataSourceException {
        Integer childrenCount;
        if (mChildrenCountMap.get(id) == null) {
            childrenCount = mDecoratedDataSource.getChildrenCount(id);
            mChildrenCountMap.put(id, childrenCount);
        } else {
            childrenCount = mChildrenCountMap.get(id);
        }
        return childrenCount;
    }

    @Override
    public boolean isChildrenCountCached(String parentId) {
        return mChildrenCountMap.get(parentId) != null;
    }
	
}
