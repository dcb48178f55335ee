/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateListener), which is not served.
 * Status 0 means an update is available; see UmengUpdateAgent.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
