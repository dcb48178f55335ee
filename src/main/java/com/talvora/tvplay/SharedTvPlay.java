/*
 * Keeps recent-list entries and download records in step with what is installed. The constructor
 * registers an operating-state listener on the app operator and a package broadcast receiver on
 * the application context. close() removes both, so each instance needs one close. Download
 * records are deleted when an app becomes launchable, and package broadcasts switch existing
 * recent entries between types 3 and 7.
 */
package com.talvora.tvplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.talvora.sdk.appstore.IAppOperator;
import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.tvplay.model.RecentInfo;
import com.talvora.tvplay.provider.RecentModel;

public class SharedTvPlay {
	protected static final boolean DEBUG = BuildConfig.DEBUG;
	protected static final String TAG = "TvPlayApplication";
	private final Context mContext;
	private IAppOperator mAppOperator;
	private IDldOperator mDldOperator;
	private boolean isLauncher;
	
	public SharedTvPlay(Context context,IAppOperator appOperator,IDldOperator dldOperator){
        // Using the application context ties the receiver registration to the application rather
        // than to the caller's context, and close() unregisters from that same context.
        mContext = context.getApplicationContext();
        mAppOperator=appOperator;
        mDldOperator=dldOperator;
        mAppOperator.addOperatingStateListener(mOperatingStateListener);
        isLauncher=true;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
	}
	

	public boolean isLauncher() {
		return isLauncher;
	}

	public void setLauncher(boolean isLauncher) {
		this.isLauncher = isLauncher;
	}

	private IAppOperator.OperatingStateListener mOperatingStateListener=new IAppOperator.OperatingStateListener() {

		@Override
		public void onOperatingStateChange(String newAppId,IAppOperator.OperatingState newState, IAppOperator.OperatingException exception) {			
			if(DEBUG) {
		            Log.d(TAG, "--->onOperatingStateChange=====" + newState);
		        }
			
			switch (newState) {
			// Once an app is launchable, its download record is deleted. A NullPointerException
			// from the delete is printed and ignored.
			case LAUNCHABLE:
				try{
					mDldOperator.delete(newAppId);
				}catch(NullPointerException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
	};
	private BroadcastReceiver mPackageReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(DEBUG) Log.d(TAG, "onReceive intent=" + intent);
			final String action = intent.getAction();
			// A changed broadcast passes this check but updates nothing below.
			if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
					|| Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				// The data URI has the form package:<name>, so the scheme-specific part is the
				// bare package name.
				String pkg=intent.getData().getSchemeSpecificPart();
				if(pkg == null || pkg.length() == 0)
					return;
				// Only entries already in the recent list are changed. Type 7 makes loadRecentApps
				// drop the entry.
				if (Intent.ACTION_PACKAGE_REMOVED.equals(action)){
					RecentInfo info = RecentModel.getRecentModel(mContext).queryRecentInfoByPkg(mContext, pkg);
                    if(info!=null) {
                        info.itemType = 7;
                        RecentModel.getRecentModel(mContext).insertOrUpdate(mContext, info);
                    }
				}				
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)){
					RecentInfo info = RecentModel.getRecentModel(mContext).queryRecentInfoByPkg(mContext, pkg);
                    if(info!=null) {
                    	 // The launch intent is refreshed on install. When the package has none,
                    	 // null is stored along with type 3.
                    	 Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
                         if (launchIntent != null) {
                             launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                         }
                         
                        info.intent=launchIntent;
                        info.itemType = 3;
                        RecentModel.getRecentModel(mContext).insertOrUpdate(mContext, info);
                    }
				}			
			} 
		}
		
	};
	
	public void close(){
		mAppOperator.removeOperatingStateListener(mOperatingStateListener);
		mContext.unregisterReceiver(mPackageReceiver);
	}
	
}
