package com.talvora.sdk.appstore.aidl;

import com.talvora.sdk.appstore.aidl.AidlDldListener;
import com.talvora.sdk.appstore.node.DldItem;

/**
 * The download operator of the store process; getDownloadItem gives null for an unknown id.
 */
interface AidlDldOperator {
	List<DldItem> getDownloadItems();
	DldItem getDownloadItem(String id);
	void create(in DldItem dldItem);
	void pause(String id);
	void resume(String id);
	void delete(String id);
	void addDldListener(AidlDldListener listener);
	void removeDldListener(AidlDldListener listener);
}
