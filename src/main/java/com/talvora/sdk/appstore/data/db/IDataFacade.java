package com.talvora.sdk.appstore.data.db;

import android.graphics.Bitmap;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.Category;
import com.talvora.sdk.appstore.node.Node;

import java.io.IOException;
import java.util.List;

/**
 * local data source control
 *
 */
public interface IDataFacade {
	void resetDB();
	/**
	 * close declares IOException, so callers must catch or rethrow it. The interface does not
	 * extend Closeable.
	 */
	void close() throws IOException;

	/************* About DB for App All Info *******************/
	/**
	 * Check if the app is cached or not
	 * @param app_id
	 * @return {@code true}:if app has cached 
	 * 		   {@code false}:if app hasn't cached
	 */
	public boolean isAppAllTextCached(String app_id);
	
	/**
	 * Save the app's info to database
	 * @param app
	 */
	public void saveAppAllInfo(App app);
	
	/**
	 * Get all the app info from database
	 * @param app_id
	 * @return
	 */
	public App getAppAllText(String app_id);
		
	/************* About DB for Category All Info *******************/
	/**
	 * Check if the category is cached or not
	 * @param category_id
	 * @return {@code true}:if category has cached 
	 * 		   {@code false}:if category hasn't cached
	 */
	public boolean isCategoryTextCached(String category_id);
	
	/**
	 * Save the category's info to database
	 * @param category
	 */
	public void saveCategory(Category category);
	
	/**
	 * Get Category All info from database
	 * @param category_id
	 * @return
	 */
	public Category getCategoryText(String category_id);
	
	/**
	 * Get insert time from database of info
	 * @param id
	 * @return
	 */
	public long getInsertTime(String id);
	
	/************* About DB for Mainpage Item Info *******************/
	/**
	 *	Check if the {@code app}'s main info is cached or not
	 * @return {@code true}:if {@code app}'s main info has cached 
	 * 		   {@code false}:if {@code app}'s main info hasn't cached
	 */
	public boolean hasAppItemText(App app);
	
	/**
	 * Check if the mainpage APP is cached or not
	 * @param app_id
	 * @return {@code true}:if app has cached 
	 * 		   {@code false}:if app hasn't cached
	 */
	public boolean isAppItemTextCached(String app_id);
	
	/**
	 * Save the app's main info to database
	 * @param app
	 */
	public void saveAppItemInfo(App app);
		
	/**
	 * Get app's main info from database
	 * @param app_id
	 * @return
	 */
	public App getAppItemText(String app_id);
	
	/**
	 * Get some APP's Information from database
	 * @param app_id
	 * @return
	 */
	public App getAppOtherText(String app_id);
	/**
	 * To check whether this app's other info has cached
	 * @param app
	 * @return
	 */
	public boolean hasAppOtherText(App app);

	/**
	 * Check if the APP's other info is cached or not
	 * @param app_id
	 * @return {@code true}:if app's other info has cached 
	 * 		   {@code false}:if app's other info hasn't cached
	 */
	public boolean isAppOtherTextCached(String app_id);
	
	/**
	 * Save the app's other info to database
	 * @param app
	 */
	public void saveAppOtherInfo(App app);
	
	
	/************* About Icon *******************/

	public void saveIcon(Bitmap bitmap,String  icon_name);

	public boolean isIconCached(String icon_name);

	/**
	 * icon_name is the key shared by saveIcon, isIconCached and getIcon.
	 */
	public Bitmap getIcon(String icon_name);

	/************* About Screenshots *******************/
	public void saveScreenshot(Bitmap bitmap,String  image_name);
	/**
	 * To check whether this screenshot has cached
	 * @param image_name
	 * @return {@code true}: has cached
	 *         {@code false}: hasn't cached
	 */
	public boolean isScreenshotsCached(String image_name);

	/**
	 * image_name is the key that links saveScreenshot, isScreenshotsCached, getScreenshots and
	 * getInsertTimeToImage.
	 */
	public Bitmap getScreenshots(String image_name);
	public long getInsertTimeToImage(String image_name);
	
	
	/************* About APP upgrade *******************/
	
	/**
	 * Get those apps which need to update
	 * @return
	 */
	List<App> getUpgradableApps();
	
	/**
	 * Set flag to those apps which can be upgraded
	 * @param app_id
	 * @param isCanUpdate the flag whether can be upgraded
	 * @return the result whether flag setting has successed
	 */
	boolean markAppUpgradeFlag(String app_id,boolean isCanUpdate);
	
	/************* About children *******************/
	/**
	 * Judge whether all the necessary info of a child has cached or not
	 * @param node_id
	 * @param page_num
	 * @param page_count
	 * @return
	 */
	public boolean isChildrenCached(String node_id, int page_num, int page_count);
	
	/**
	 * A page is identified by node_id together with page_num and page_count. Checking it with
	 * isChildrenCached or reading it with getChildren needs the same three values.
	 */
	public void saveChildrenCached(List<Node> mList, String node_id, int page_num, int page_count);
	public List<Node> getChildren(String node_id, int pageNum, int pageCount);
	public boolean isChildrenCountCached(String fatherNode);
	/**
	 * This returns a plain int with no not-found value, so check isChildrenCountCached with the
	 * same fatherNode first.
	 */
	int getChildrenCount(String fatherNode);
	void saveChildrenCount(String fatherNode, int totalChildren);
	
	/************* others *******************/

	int getDbDataCount();
	void updateAppSource(App app);
	public boolean hasCategoryData(Category category);
	boolean hasAppAllData(App app);
}
