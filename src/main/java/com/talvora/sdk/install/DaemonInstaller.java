/*
 * Installs an APK through PackageManager's installPackage method, which is called by reflection,
 * and reports the install or upgrade step, completion or a mapped error to an InstallResponse.
 * install chooses an install location from the free space on the data partition. It adds the
 * replace flag when the package is already known and checks that the file exists. It then hands an
 * observer to innerInstall, whose callback turns the platform return code into completion or an
 * InstallException. Every report goes through ReportUtils together with a Handler bound to the
 * main looper.
 */
package com.talvora.sdk.install;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StatFs;

import com.talvora.sdk.utils.RLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 守护安装者
 */
public class DaemonInstaller implements IInstaller {
    
	/**
	 * Built on the context's main looper and passed to every ReportUtils call this class makes.
	 */
	private Handler mHandler;
	private Context mContext;
    
    /**
     * Values passed as install flags to installPackage or compared with the return code given to
     * the observer.
     */
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_REPLACE_EXISTING = 2;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
	public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
	public static final int INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES = -104;
	public static final int INSTALL_EXTERNAL = 8;
	public static final int INSTALL_INTERNAL = 16;

    public DaemonInstaller(Context context) {
        mHandler = new Handler(context.getMainLooper());
        mContext = context;
    }

    @Override
    public void install(final File file, final String pkgName, final InstallResponse response) {
    	
    	// Below 100 MB free on the data partition the external flag (8) is chosen, otherwise the
    	// internal flag (16); for example, 80 MB free gives 8, and an upgrade then ORs in 2 for a
    	// final 10.
    	long avail = getAvailableSizeMb();
    	int installFlags = 0;
    	if(avail < 100) {
    		installFlags = INSTALL_EXTERNAL;
    	}
    	else {
    		installFlags = INSTALL_INTERNAL;
    	}
    	
    	String step = IInstaller.STEP_INSTALL;
    	PackageManager pm = mContext.getPackageManager();
    	try {
    		// GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
    		// data, so those are reinstalled with the replace flag and reported as an upgrade.
    		PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
    		if(pi != null) {
    			installFlags |= INSTALL_REPLACE_EXISTING;
    			step = IInstaller.STEP_UPGRADE;
    		}
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		//ignore if not found.
		}
    	
    	// The step is reported before the file check, so a missing file produces a step report
    	// followed by an error.
    	ReportUtils.reportStep(mHandler, response, step);
    	if (!file.exists()) {
            InstallException e = new InstallException(InstallException.MSG_FILE_NOT_EXIST + file.getAbsolutePath());
            ReportUtils.reportError(mHandler, response, e);
        } else {
        	// The outcome arrives later through packageInstalled, so install returns before the
        	// result is known; failures of the reflective call itself are reported by innerInstall
        	// instead, and the observer is then never called.
        	innerInstall(pm, Uri.fromFile(file), new IPackageInstallObserver.Stub() {
        		
        		@Override
        		public void packageInstalled(String packageName, int returnCode) throws RemoteException {
        			// Only INSTALL_SUCCEEDED counts as completion; return codes other than the
        			// three mapped ones fall to the unknown-error message.
        			if(returnCode == INSTALL_SUCCEEDED) {
        				ReportUtils.reportComplete(mHandler, response);
        			}
        			else {
        				InstallException e = null;
        				switch (returnCode) {
						case INSTALL_FAILED_INVALID_APK:
							e = new InstallException(InstallException.MSG_INSTALL_FAILED_INVALID_APK);
							break;
						case INSTALL_FAILED_INSUFFICIENT_STORAGE:
							e = new InstallException(InstallException.MSG_INSTALL_FAILED_INSUFFICIENT_STORAGE);
							break;
						case INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
							e = new InstallException(InstallException.MSG_INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES);
							break;
						default:
							e = new InstallException(InstallException.MSG_UNKNOW_ERROR);
							break;
						}
        				
        				ReportUtils.reportError(mHandler, response, e);
        			}
        		}
			}, installFlags, pkgName, response);
        }
    }
    
	/**
	 * getDeclaredMethod searches only the runtime class of pm, not its superclasses, for
	 * installPackage(Uri, IPackageInstallObserver, int, String). originatePackage is passed as the
	 * final String argument. Any exception, including one thrown inside the invoked method, is
	 * logged and reported as the unknown error.
	 */
	private void innerInstall(PackageManager pm, Uri apkURI, IPackageInstallObserver observer, int installFlags, String originatePackage, InstallResponse response) {
    	try {
    		Method m = pm.getClass().getDeclaredMethod("installPackage", new Class<?>[]{Uri.class, IPackageInstallObserver.class, int.class, String.class});
    		m.invoke(pm, apkURI, observer, installFlags, originatePackage);
    	}
    	catch (SecurityException e) {
            RLog.e(e);
            ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
    	}
    	catch (NoSuchMethodException e) {
    		RLog.e(e);
            ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
    	} 
    	catch (IllegalArgumentException e) {
    		RLog.e(e);
            ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
		}
    	catch (IllegalAccessException e) {
    		RLog.e(e);
            ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
		}
    	catch (InvocationTargetException e) {
    		RLog.e(e);
            ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
		}
    	catch (Exception e) {
    		RLog.e(e);
            ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
		}
    }

    // Local methods

	private long getAvailableSizeMb() {
		// Returns the available space on the data directory in whole megabytes; block size times
		// available blocks is computed in long, for example 4096 × 51200 = 209715200 bytes, which
		// divides down to 200.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long totalSize = blockSize * availableBlocks;
		// 单位为M
		return totalSize / 1024 / 1024;
	}
}
