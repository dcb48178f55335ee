/*
 * Declares store search: hot-keyword lists and text search over remote apps. Each comes as a
 * blocking call that throws AppSearchException and as a variant reporting through a DEResponse
 * callback. offset and count page the results, while the argument-free hot-key forms leave paging
 * to the implementation.
 */
package com.talvora.sdk.appstore;

import com.talvora.sdk.appstore.node.App;
import com.talvora.sdk.appstore.node.HotKeyItem;
import com.talvora.sdk.async.DEResponse;

import java.util.List;

public interface IAppSearch {
	
	List<HotKeyItem> retrieveAppHotKeyList(int offset, int count) throws AppSearchException;
	List<HotKeyItem> retrieveAppHotKeyList() throws AppSearchException;

	void retrieveAppHotKeyList(DEResponse<List<HotKeyItem>, AppSearchException> callback);

	List<App> searchRemoteAppItemText(String text, int offset, int count) throws AppSearchException;
	void searchRemoteAppItemText(String text, int offset, int count, DEResponse<List<App>, AppSearchException> callback);
	
	public class AppSearchException extends Exception {

		private static final long serialVersionUID = 2890348426876519313L;

		public AppSearchException() {
			super();
		}

		public AppSearchException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public AppSearchException(String detailMessage) {
			super(detailMessage);
		}

		public AppSearchException(Throwable throwable) {
			super(throwable);
		}
	}
}
