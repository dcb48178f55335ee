/*
 * Contract for a download list keyed by item id: items are created from a DldItem, then paused,
 * resumed or deleted by id, and each change is pushed to the registered DldListener objects.
 */
package com.talvora.sdk.appstore;

import com.talvora.sdk.appstore.node.DldItem;

import java.util.List;

/**
 * 下载操作器
 */
public interface IDldOperator {

	List<DldItem> getDownloadItems();

	/**
	 * Throws instead of returning null when no item has the id.
	 */
	DldItem getDownloadItem(String id) throws DldItemNotFoundException;

	void create(DldItem dldItem);

	void pause(String id);

	void resume(String id);

	void delete(String id);

	void addDldListener(DldListener listener);

	void removeDldListener(DldListener listener);

	interface DldListener {
		void onDldItemAdd(DldItem dldItem);

		void onDldItemRemove(DldItem dldItem);

		/**
		 * e is null when the state changed without an error.
		 */
		void onDldStateChange(DldItem dldItem, DldException e);

		/**
		 * Progress only; state changes come through onDldStateChange.
		 */
		void onDldProgressChange(DldItem dldItem);
	}

	/**
	 * 下载出错; travels to other processes in a Bundle, so it stays Serializable.
	 */
	class DldException extends Exception {
		private static final long serialVersionUID = 1L;

		public DldException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	class DldItemNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public DldItemNotFoundException() {
			super();
		}
	}
}
