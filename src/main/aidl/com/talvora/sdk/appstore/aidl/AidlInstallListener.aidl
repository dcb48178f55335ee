package com.talvora.sdk.appstore.aidl;

import android.os.Bundle;

/**
 * Install events of the install operator process; error is a BundleDataHelper exception bundle.
 */
interface AidlInstallListener {
	void onStepStart(String id, String pkgName, String step);
	void onComplete(String id, String pkgName);
	void onFailed(String id, String pkgName, in Bundle error);
	void onProgressChange(String id, String pkgName, String step, int progress);
}
