/*
 * Checks whether any receiver on the device answers ACTION_DOWNLOAD. If none does, it shows a
 * toast; otherwise it sends the request to the first receiver found. No answer is awaited here, so
 * any replies must be received elsewhere.
 */
package com.talvora.tvplay.tcl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.talvora.tvplay.R;
import com.talvora.tvplay.common.ToastUtil;

import java.util.List;

/**
 * Hands a package to the TCL game centre, a separate app, which downloads and installs it. The
 * request is the broadcast ACTION_DOWNLOAD with the package name in EXTRA_PKG, sent to the game
 * centre's receiver. The game centre answers with the broadcasts
 * tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL (int extra "state": 1 downloaded, 5 installed, other
 * values failed) and tv.huan.gamecenter.tcl.NO_MATCH_APP (it does not know the package). With no
 * game centre on the device, a toast says so and nothing is sent.
 */
public class TclDownloadManager {
	public static final String ACTION_DOWNLOAD = "tv.huan.gamecenter.tcl.DOWNLOAD";
	public static final String EXTRA_PKG = "pkg";

	private final Context mContext;
	private final String mPkg;

	public TclDownloadManager(Context context, String pkg) {
		mContext = context;
		mPkg = pkg;
	}

	public void download() {
		Intent intent = new Intent(ACTION_DOWNLOAD);
		intent.putExtra(EXTRA_PKG, mPkg);
		// The package name is put in before the query, but only the action decides which receivers
		// match.
		List<ResolveInfo> receivers = mContext.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers.isEmpty()) {
			ToastUtil.showLongToast(mContext, R.string.not_found_tcl_gamecenter);
			return;
		}
		ActivityInfo receiver = receivers.get(0).activityInfo;
		// Naming the receiver's class makes the broadcast explicit, so only the first resolved
		// receiver gets it, not every receiver that matches.
		intent.setClassName(receiver.packageName, receiver.name);
		mContext.sendBroadcast(intent);
	}
}
