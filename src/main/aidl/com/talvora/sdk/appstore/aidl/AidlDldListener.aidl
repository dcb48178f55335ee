package com.talvora.sdk.appstore.aidl;

import android.os.Bundle;
import com.talvora.sdk.appstore.node.DldItem;

/**
 * Download events of the download operator process; error is a BundleDataHelper exception bundle
 * or null.
 */
interface AidlDldListener {
	void onDldItemAdd(in DldItem dldItem);
	void onDldItemRemove(in DldItem dldItem);
	void onDldStateChange(in DldItem dldItem, in Bundle error);
	void onDldProgressChange(in DldItem dldItem);
}
