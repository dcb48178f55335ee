package com.talvora.sdk.appstore.aidl;

import com.talvora.sdk.appstore.aidl.AidlInstallListener;

/**
 * The install operator of the store process.
 */
interface AidlInstallOperator {
	void install(String id);
	void addInstallListener(AidlInstallListener listener);
	void removeInstallListener(AidlInstallListener listener);
}
