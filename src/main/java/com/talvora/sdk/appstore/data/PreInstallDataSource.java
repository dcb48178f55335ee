/*
 * Serves app data from a JSON asset bundled with the application instead of any network source.
 * The constructor reads the asset "preinstall.txt" into one string and parses its NODES array into
 * App objects. It keeps them in an ordered list, an id-keyed map and a map grouped by category id,
 * and counts how many of the listed packages are installed on the device. Id lookups read the map,
 * paging for two fixed category ids reads the ordered list, and the remaining members return
 * false, an empty list, or throw DataSourceException. Parsing happens once, so results reflect the
 * asset and the install state at construction time.
 */
package com.talvora.sdk.appstore.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreInstallDataSource implements IDataSource{
    
    private Context mContext;
    /**
     * getChildren pages through the whole app list for this id or CATEGORY_ID_SPECIAL, and
     * getChildrenCount reports a nonzero count only for this id.
     */
    private static final String CATEGORY_ID_NEWEST = "Toplist_1";
    private static final String CATEGORY_ID_SPECIAL = "Special_-1";
    /**
     * Holds apps in the order they appear in NODES; getChildren pages over this order.
     */
    private ArrayList<App> mAppList = new ArrayList<App>();
    /**
     * Keyed by APPID; a duplicate APPID replaces the earlier entry here, while both stay in
     * mAppList.
     */
    private HashMap<String, App> mAppHashMap = new HashMap<String, App>();
    /**
     * Groups apps by each node's CATEGORYID value, keeping file order within each group.
     */
    private HashMap<String, ArrayList<App>> mCategoryHashMap = new HashMap<String, ArrayList<App>>();
    /**
     * Counts listed apps whose package the PackageManager finds on the device, e.g. 3 of 10 nodes
     * installed gives 3.
     */
    private int mPreInstallCount = 0;
    
    /**
     * Loads everything eagerly; a missing asset or a missing or malformed JSON key surfaces as
     * RuntimeException, and a non-numeric numeric field throws NumberFormatException, so no
     * instance exists without parsed data.
     */
    public PreInstallDataSource(Context c) {
        mContext = c;
        // The application context is used only for asset access; the passed context is kept in
        // mContext for the later package lookups.
        Context context = mContext.getApplicationContext();
        AssetManager am = context.getAssets();
        InputStream is;
        String preInstallFile = null;
        try {
            is = am.open("preinstall.txt");
            preInstallFile = readPreInstallFile(is);
            readJsonObject(preInstallFile);
        } catch (IOException e) {
            throw new RuntimeException("cann't get preinstall contents!");
        } catch (JSONException e) {
            throw new RuntimeException("cann't get preinstall contents!");
        }
    }

    @Override
    public boolean isAppAllTextCached(String appId) {
        return false;
    }

    @Override
    public App getAppAllText(String appId) throws DataSourceException {
        // All three text variants return the same shared App instance, since the asset holds a
        // single record per app.
        return getAppById(appId);
    }

    @Override
    public boolean isAppItemTextCached(String appId) {
        return false;
    }

    @Override
    public App getAppItemText(String appId) throws DataSourceException {
        return getAppById(appId);
    }

    /**
     * Any id absent from the map, including null, throws instead of returning null.
     */
    private App getAppById(String appId) throws DataSourceException {
        App app = mAppHashMap.get(appId);
        if (app != null) {
            return app;
        } else {
            throw new DataSourceException("cann't get app by id, app is null!");
        }
    }

    @Override
    public boolean isAppOtherTextCached(String appId) {
        return false;
    }

    @Override
    public App getAppOtherText(String appId) throws DataSourceException {
        return getAppById(appId);
    }

    @Override
    public App getAppItemTextByPkgName(String pkgName) throws DataSourceException {
        // Throws for every package name; no index by package name is kept.
        throw new DataSourceException();
    }

    @Override
    public List<App> updateApps(String field, String... appId) throws DataSourceException {
        return new ArrayList<App>();
    }

    @Override
    public boolean isCategoryTextCached(String categoryId) {
        return false;
    }

    @Override
    public Category getCategoryText(String categoryId) throws DataSourceException {
        throw new DataSourceException();
    }

    @Override
    public boolean isIconCached(String url) {
        return false;
    }

    @Override
    public Bitmap getIcon(String url) throws DataSourceException {
        throw new DataSourceException();
    }

    @Override
    public boolean isScreenshotsCached(String url) {
        return false;
    }

    @Override
    public Bitmap getScreenshots(String url) throws DataSourceException {
        throw new DataSourceException();
    }

    @Override
    public boolean isChildrenCached(String categoryId, int pageNum, int pageCount) {
        return false;
    }

    @Override
    public List<Node> getChildren(String categoryId, int pageNum, int pageCount) throws DataSourceException {
        // For pageNum 2 and pageCount 10, indices 20 to 29 are copied, cut short at the list size;
        // a page past the end or any other category id yields an empty list.
        ArrayList<Node> list_Node = new ArrayList<Node>();
        if (CATEGORY_ID_NEWEST.equals(categoryId) || CATEGORY_ID_SPECIAL.equals(categoryId)) {
            int startPos = pageNum * pageCount;
            int endPos = startPos + pageCount;
            for (int i = startPos; i < endPos && i < mAppList.size(); i++) {
                list_Node.add(mAppList.get(i));
            }
        }
        return list_Node;
    }

    @Override
    public List<App> searchApp(String word, int pageNum, int pageCount) throws DataSourceException {
        return new ArrayList<App>();
    }

    @Override
    public boolean isUpgradableAppsCached() {
        return false;
    }

    @Override
    public List<App> queryUpgradableApps() throws DataSourceException {
        return new ArrayList<App>();
    }
    
    /**
     * Clearing first keeps a repeated parse from duplicating entries. Most numeric fields are read
     * as strings and converted with Integer.valueOf, so "12" becomes 12 but "1.5" throws;
     * RATINGCOUNT and RANKCHANGE use getInt, which also accepts JSON numbers.
     */
    private void readJsonObject(String preInstallFile) throws JSONException{
        mAppList.clear();
        mAppHashMap.clear();
        mCategoryHashMap.clear();
        JSONObject jo = new JSONObject(preInstallFile);
        JSONArray jal = jo.getJSONArray(Const.NODES);
        for (int i = 0; i < jal.length(); i++){
            JSONObject node = jal.getJSONObject(i);
            App app = new App(node.getString(Const.APPID));
            app.setName(node.getString(Const.APPNAME));
            app.setIconUrl(node.getString(Const.ICONDOWNLOADURL));
            app.setProvider(node.getString(Const.APPPROVIDERNAME));
            app.setSize(Integer.valueOf(node.getString(Const.APPFILESIZE)));
            app.setRemoteVersionCode(Integer.valueOf(node.getString(Const.VERSIONCODE)));
            app.setRemoteVersionName(node.getString(Const.VERSINGNAME));
            app.setDownloadCount(Integer.valueOf(node.getString(Const.DOWNLOADCOUNT)));
            app.setPkgName(node.getString(Const.APPPACKAGENAME));
            app.setRatingCount(node.getInt(Const.RATINGCOUNT));
            app.setRankChange(node.getInt(Const.RANKCHANGE));
            app.setUpdateFlag(Integer.valueOf(node.getString(Const.UPDATEFLAG)));
            app.setPrice(Integer.valueOf(node.getString(Const.FEE)));
            mAppList.add(app);
            mAppHashMap.put(app.getId(), app);
            String categoryId = node.getString(Const.CATEGORYID);
            ArrayList<App> appArrayList = mCategoryHashMap.get(categoryId);
            // The first app seen for a category creates its list; putting an existing list back is
            // harmless.
            if (null == appArrayList) {
                appArrayList = new ArrayList<App>();
            }
            appArrayList.add(app);
            mCategoryHashMap.put(categoryId, appArrayList);
            // These values are discarded, but getString throws JSONException when a key is absent,
            // so ICONFLAG and TYPE must still be present in every node.
            node.getString(Const.ICONFLAG);
            node.getString(Const.TYPE);
            // Performs one PackageManager lookup per node during parsing.
            boolean isPreInstalled = isInstalled(mContext, app.getPkgName());
            if (isPreInstalled) {
                mPreInstallCount++;
            }
        }
    }
    
    /**
     * Joins the lines with no separator, so line breaks are dropped; this is harmless for JSON
     * unless a string value spans lines. A read error mid-stream is swallowed and whatever was
     * read so far is returned. The reader uses the platform default charset.
     */
    private String readPreInstallFile(InputStream in) throws IOException {
        String contents = "";
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));
        String tempString;
        try {
            while ((tempString = bufferReader.readLine()) != null) {
                contents += tempString;
            }
        } catch (IOException e) {
        } finally {
            if (bufferReader != null) {
                bufferReader.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return contents;
    }

    @Override
    public boolean isChildrenCountCached(String categoryId) {
        return false;
    }

    @Override
    public int getChildrenCount(String categoryId) throws DataSourceException {
        // Returns the installed count, not the size of mAppList, so it can be smaller than what
        // getChildren pages through; CATEGORY_ID_SPECIAL gets 0.
        if (!CATEGORY_ID_NEWEST.equals(categoryId)) {
            return 0;
        }
        return mPreInstallCount;
    }
    
    private PackageInfo getPackageInfo(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 request no extra package details; only existence matters here.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }
    
    private boolean isInstalled(Context context, String pkgName) {
        PackageInfo packageInfo = getPackageInfo(context, pkgName);
        return packageInfo != null;
    }
    
    /**
     * Key names expected in the top-level JSON object and in each NODES element.
     */
    private interface Const {
        public static final String CODE = "CODE";
        public static final String NODES = "NODES";
        public static final String APPID = "APPID";
        public static final String APPNAME = "APPNAME";
        public static final String ICONDOWNLOADURL = "ICONDOWNLOADURL";
        public static final String APPPROVIDERNAME = "APPPROVIDERNAME";
        public static final String APPFILESIZE = "APPFILESIZE";
        public static final String VERSIONCODE = "VERSIONCODE";
        public static final String VERSINGNAME = "VERSINGNAME";
        public static final String DOWNLOADCOUNT = "DOWNLOADCOUNT";
        public static final String APPPACKAGENAME = "APPPACKAGENAME";
        public static final String CATEGORYID = "CATEGORYID";
        public static final String ICONFLAG = "ICONFLAG";
        public static final String TYPE = "TYPE";
        public static final String STARRATING = "STARRATING"; // rating
        public static final String RATINGCOUNT = "RATINGCOUNT"; //rating count
        public static final String RANKCHANGE = "RANKCHANGE";
        public static final String UPDATEFLAG = "UPDATEFLAG";
        public static final String FEE = "FEE";
        public static final String VER = "VER";
    }

}
