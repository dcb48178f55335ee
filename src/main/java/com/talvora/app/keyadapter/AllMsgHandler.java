/*
 * Reacts to app-install, foreground-change and startup messages for the key-adapter feature. On a
 * change to a new foreground package it disables the event device, resets the mode and moves the
 * Prompt's tracked package. For packages other than home apps and "android", it then refreshes the
 * cached adapter data from the server and shows the prompt. Refresh decisions depend on the stored
 * record's flag and expiry. load blocks the calling thread for up to 1.5 s and then queries the
 * top task. lastPkg and mPkgName are static, so they are shared across instances.
 */
package com.talvora.app.keyadapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;

import com.talvora.app.keyadapter.protocol.KeyAdapterProtocol;
import com.talvora.eventdevice.EventDevice;
import com.talvora.sdk.utils.RLog;

import java.util.Date;
import java.util.List;

public	class AllMsgHandler {
	private Context mContext;
	private static String mPkgName = "";
	private static String lastPkg;
	private EventDevice mEventDevice;
	private DataFacade mDataFacade;
	private int width;
	private int height;
	private Prompt mPrompt;
	private long time;
	private ModeManager modeManager;
	private InputDeviceManager mInputDeviceManager;
	
	private String mDeviceName = "";
	private String mDevicePath = "";
	
	public AllMsgHandler(Context context,EventDevice eventDevice,
			InputDeviceManager inputDeviceManager) {		
		mDataFacade = DataFacade.getDataFacade(context);
		mContext = context.getApplicationContext();
		mEventDevice = eventDevice;
		// The screen size is read once here and sent with every server request.
		int[] wh = Utils.getScreenWidthHeight(mContext);
		width = wh[0];
		height = wh[1];	
		modeManager = ModeManager.getInstance(context);
		
		mInputDeviceManager = inputDeviceManager;
		
		mPrompt = Prompt.getInstance(mContext,modeManager,inputDeviceManager);
		mPrompt.setEventDevice(eventDevice);
		
	}
	
	public void setHandleDevice(String devicename){
		mDeviceName = devicename;
	}
	
	public void setDevicePath(String devPath){
		mDevicePath = devPath;
	}

	/**
	 * For MSG_APP_ADD and MSG_APP_START, obj must be a String. MSG_APP_START with a null obj throws
	 * NullPointerException. Other codes are ignored.
	 */
	public void handleMessage(Message msg) {
			switch(msg.what){

			case Const.MSG_APP_ADD: // package installed or updated
					// The device is disabled before update, which may block on a server request.
					mEventDevice.disableDevice("-");
					String installedPkgName = (String) msg.obj ;
					update(installedPkgName);
				break;
			case Const.MSG_APP_START: // foreground activity changed
				mPkgName = (String) msg.obj ;
				// The whole reset is skipped when the package matches the previous one or Prompt
				// already tracks it; on the first call lastPkg is null, so only the Prompt check
				// decides.
				if (!mPkgName.equals(lastPkg) && !mPrompt.isExist(mPkgName)) {
					mEventDevice.disableDevice("-");
					
					mPrompt = Prompt.getInstance(mContext,modeManager,mInputDeviceManager);
					modeManager.setKeyAdapterMode(null);
					
					// This one package gets the mouse mode removed; every other package gets it
					// added.
					if (mPkgName.equals("com.tencent.hd.qq")) {
						modeManager.getMouseAndMode().remove();
					}else {
						modeManager.getMouseAndMode().add();	
					}
					mPrompt.removeView();
					mPrompt.removePkg(lastPkg);
					mPrompt.addPkg(mPkgName);
					// Start timestamp that load later subtracts from to decide how long to wait
					// before showing the prompt.
					time = System.currentTimeMillis();
					mPrompt.setPkgName(mPkgName);
					// Home apps and the system package skip the server refresh and the prompt, but
					// still become lastPkg.
					if(!isLauncher(mPkgName) && !"android".equals(mPkgName))
					{																		
						update(mPkgName);
						load(mPkgName);
					}
					lastPkg = mPkgName;
				}
				break;
			case Const.MSG_STARTUP: // remove virtual key
				if(Const.MODE_KEY_ADAPTER == modeManager.getMode()){
					mEventDevice.disableDevice("-");
				}
				break;
			}		
	}
	
	/**
	 * Scans every activity that answers the HOME intent and returns true when any of them belongs
	 * to packageName.
	 */
	private boolean isLauncher(String packageName)
	{
		boolean isLauncher = false;
		final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);   
        List<ResolveInfo> homeApps  = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo app : homeApps)
		{
			String pkgName = app.activityInfo.packageName;
			if(pkgName.equals(packageName))
			{
				isLauncher = true;
				break;
			}
		}
		
	    return isLauncher;
	}

	/**
	 * 按本地适配数据的标志检查是否过期，过期或无数据时从服务器获取。
	 * 本地数据带有可识别的标志(1、2、3)时返回true，否则返回false。
	 * 
	 * @param pkgName
	 * @return
	 */
	public boolean update(String pkgName) {
		// Stays false, so the method returns false when no record was stored or when the record's
		// flag is none of the three known values; a record with an unknown flag is not refetched.
		boolean needToUpdate = false;
		AdaptedApp appServer = mDataFacade.queryServerAdapte(pkgName);
		if (appServer != null) {
			int flag = appServer.getFlag();
			if(Const.FLAG_NOADAPTE == flag){
				return true;
			}
			long expired = appServer.getExpired();
			Date expiredDate = new Date(expired);
			// For FLAG_NORECORD a refetch happens only when the expiry is strictly before now; for
			// FLAG_NORMAL below, an expiry equal to now also refetches.
			if(Const.FLAG_NORECORD == flag){
				Date nowDate = new Date();
				if (expiredDate.before(nowDate)) {
					getServerAdapter(pkgName);			
				}
				return true;
			}else if(Const.FLAG_NORMAL == flag){
				Date nowDate = new Date();
				if (!expiredDate.after(nowDate)) {
					getServerAdapter(pkgName);
				}				
				return true;
			}
		}else {
			getServerAdapter(pkgName);
		}
		return needToUpdate;
	}

	/**
	 * Requests the mapping for this package with an empty version, the installed app version from
	 * Prompt and the screen size. Protocol errors are logged and leave the stored record
	 * untouched.
	 */
	private void getServerAdapter(String pkgName) {
		try {
			KeyAdapterProtocol protocol = new KeyAdapterProtocol(mContext);			
			AdaptedApp appServer = null;
			String version = "";
			String appVersion = mPrompt.getAppVersion(pkgName);
			int screenWidth = width;
			int screenHeight = height;
			appServer = protocol.getAdaptedKeyFromServer(pkgName, version,
					appVersion, screenWidth, screenHeight);
			
			if(appServer != null){
				// Delete runs before save; a null result skips both, keeping the stored record.
				mDataFacade.deleteServerAdapte(appServer);
				mDataFacade.saveServerAdapte(appServer);	
			}
		} catch (KeyAdapterProtocol.KeyAdapterException e) {
			RLog.e(e);
		}
	}

	public void load(String pkgName) {
		AdaptedApp appServer = mDataFacade.queryServerAdapte(pkgName);
		mPrompt.setServerAdapte(appServer);
		// time turns from a start timestamp into elapsed milliseconds here: 400 ms elapsed gives
		// an 1100 ms sleep, while 2000 ms elapsed skips the sleep.
		time = System.currentTimeMillis() - time;
		// wait at least 1.5s after the activity change before showing the prompt
		if(time < 1500L)
		{
			try {
				Thread.sleep(1500L-time);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the top-task check still runs.
				e.printStackTrace();
			}
		}
		
		ActivityManager manager=(ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is checked; if the user has already left pkgName, nothing is
		// shown.
		ActivityManager.RunningTaskInfo info= manager.getRunningTasks(1).get(0);
		String activityName=info.topActivity.getPackageName();
		if(activityName.equals(pkgName))
		{
			// For this device name, a FLAG_NORMAL record disables the device at mDevicePath before
			// the prompt shows; other devices and flags leave it alone.
			if (mDeviceName.equals("Emultak1 keyboard device")) {
				if(appServer!=null)
				{
					if(appServer.getFlag()==Const.FLAG_NORMAL)
					{
						mEventDevice.disableDevice(mDevicePath);
					}
				}
			}
			
			mPrompt.showView(mContext);
		}
	}
}
