/*
 * Declares the sources an app store reads from: category child counts, category and app text,
 * icons, screenshots, paged child lists and upgradable apps. Every remote read comes as a blocking
 * method that throws InfoSourceException and as an overload taking a DEResponse typed with the
 * same result and InfoSourceException. Every remote read also has a cached counterpart with the
 * same arguments that declares only CacheNotFoundException.
 */
package com.talvora.sdk.appstore;

import android.graphics.Bitmap;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;
import com.talvora.sdk.async.DEResponse;

import java.util.List;

public interface IInfoSource {

    //get icon & get text & list
    //support page

    int retrieveRemoteChildrenCount(String categoryId)throws InfoSourceException;
    void retrieveRemoteChildrenCount(String categoryId, DEResponse<Integer, InfoSourceException> callback);

    Category retrieveRemoteCategoryText(String categoryId) throws InfoSourceException;
    void retrieveRemoteCategoryText(String categoryId, DEResponse<Category, InfoSourceException>callback);

    Bitmap retrieveRemoteCategoryIcon(String categoryId) throws InfoSourceException;
    void retrieveRemoteCategoryIcon(String categoryId, DEResponse<Bitmap, InfoSourceException> callback);

    Bitmap retrieveRemoteAppIcon(String id) throws InfoSourceException;
    void retrieveRemoteAppIcon(String id, DEResponse<Bitmap, InfoSourceException>callback);

    /**
     * index selects which of the app's screenshots to fetch; the interface sets no range for it.
     */
    Bitmap retrieveRemoteAppScreenshot(String id, int index) throws InfoSourceException;
    void retrieveRemoteAppScreenshot(String id, int index, DEResponse<Bitmap, InfoSourceException>callback);

    App retrieveRemoteAppText(String id) throws InfoSourceException;
    void retrieveRemoteAppText(String id, DEResponse<App, InfoSourceException> callback);

    /**
     * Gives an app's list-entry fields by app id, where retrieveRemoteAppText gives its full text.
     */
    App retrieveRemoteAppItemText(String id) throws InfoSourceException;
    void retrieveRemoteAppItemText(String id, DEResponse<App, InfoSourceException> callback);

    /**
     * offset and size choose one page of the category's child nodes, so a full list is read in
     * steps, e.g. offset 0 size 20, then offset 20 size 20.
     */
    List<Node> retrieveRemoteCategoryChildren(String categoryId, int offset, int size) throws InfoSourceException;
    void retrieveRemoteCategoryChildren(String categoryId, int offset, int size, DEResponse<List<Node>, InfoSourceException>callback);


    /**
     * Reads from the cache take no callback and declare no InfoSourceException; the only checked
     * failure they can raise is CacheNotFoundException.
     */
    int retrieveCachedChildrenCount(String categoryId) throws CacheNotFoundException;
    Category retrieveCachedCategoryText(String categoryId) throws CacheNotFoundException;
    Bitmap retrieveCachedCategoryIcon(String categoryId) throws CacheNotFoundException;
    Bitmap retrieveCachedAppIcon(String id) throws CacheNotFoundException;
    Bitmap retrieveCachedAppScreenshot(String id, int index) throws CacheNotFoundException;
    App retrieveCachedAppText(String id) throws CacheNotFoundException;
    App retrieveCachedAppItemText(String id) throws CacheNotFoundException;
    List<Node> retrieveCachedCategoryChildren(String categoryId, int offset, int size) throws CacheNotFoundException;


    /**
     * Upgradable apps follow the same pattern without an id: a blocking form, a callback form and
     * a cached form.
     */
    List<App> queryRemoteUpgradableApps() throws InfoSourceException;
    void queryRemoteUpgradableApps(DEResponse<List<App>, InfoSourceException> callback);
    List<App> queryCachedUpgradableApps() throws CacheNotFoundException;

    /**
     * Checked exception of the cached reads; as a member of an interface it is implicitly public
     * and static, so code outside the package can throw and catch it.
     */
    static class CacheNotFoundException extends Exception {
        private static final long serialVersionUID = -4262167665548551382L;

        public CacheNotFoundException() {
            super();
        }

        public CacheNotFoundException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public CacheNotFoundException(String detailMessage) {
            super(detailMessage);
        }

        public CacheNotFoundException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Checked exception of the remote reads, thrown by the blocking forms and used as the error
     * type of every DEResponse callback here.
     */
    static class InfoSourceException extends Exception {
        private static final long serialVersionUID = -4262167665548551382L;

        public InfoSourceException() {
            super();
        }

        public InfoSourceException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public InfoSourceException(String detailMessage) {
            super(detailMessage);
        }

        public InfoSourceException(Throwable throwable) {
            super(throwable);
        }
    }
}
