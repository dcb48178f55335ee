/*
 * Installs downloaded packages and reports install progress to listeners. An install starts in one
 * of two ways: install is called with an id, or, if the object was built with
 * autoInstallAfterDownload, the download operator reports that an item has reached COMPLETE.
 * doInstall builds the file path from the item and hands it to the shared InstallManager. It
 * passes a response object that sends each step, progress, failure and completion event to every
 * registered InstallListener, tagged with the item's id and package name. shutdown detaches the
 * listeners and closes the manager.
 */
package com.talvora.sdk.appstore.impl;

import android.content.Context;
import android.os.Environment;

import com.talvora.sdk.appstore.IDldOperator;
import com.talvora.sdk.appstore.IInstallOperator;
import com.talvora.sdk.appstore.node.DldItem;
import com.talvora.sdk.install.IInstaller;
import com.talvora.sdk.install.InstallConfig;
import com.talvora.sdk.install.InstallException;
import com.talvora.sdk.install.InstallManager;
import com.talvora.sdk.install.InstallType;
import com.talvora.sdk.utils.RLog;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InstallOperator implements IInstallOperator {
	/**
	 * Computed once, when the class loads, from the external storage directory at that moment; it
	 * is the app path given to the InstallManager config.
	 */
	private static final String INSTALL_WORK_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.talvora/AppStore";
	
	private final Context mContext;
	private final boolean mAutoInstallAfterDownload;
	private final IDldOperator mDldOperator;
	/**
	 * A single instance is kept so that the object added in listenDldComplete is the same one
	 * removed in shutdown.
	 */
	private final InnerDldListener mInnerDldListener = new InnerDldListener();
	/**
	 * A concurrent queue lets the install callbacks iterate over the listeners while other threads
	 * add or remove them, without a ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<InstallListener> mInstallListeners = new ConcurrentLinkedQueue<IInstallOperator.InstallListener>();
	private InstallManager mInstallManager;
	
	public InstallOperator(Context context, IDldOperator dldOperator, boolean autoInstallAfterDownload){
		mContext = context;
		mAutoInstallAfterDownload = autoInstallAfterDownload;
		mDldOperator = dldOperator;
		InstallConfig config = new InstallConfig();
		config.setAppPath(INSTALL_WORK_PATH);
		mInstallManager = new InstallManager(mContext, config);
		// Registration comes after mInstallManager is assigned, so a completion event delivered at
		// once still finds the manager set.
		listenDldComplete();
	}
	
	private void listenDldComplete() {
		if (mAutoInstallAfterDownload) {
			mDldOperator.addDldListener(mInnerDldListener);
		}
	}
	
	public void shutdown() {
		// Listeners are cleared first, so install callbacks that arrive afterwards reach no one,
		// and completed downloads no longer start installs.
		mInstallListeners.clear();
		mDldOperator.removeDldListener(mInnerDldListener);
		mInstallManager.close();
	}
	
	@Override
	public void install(String id) {
		try {
			// An unknown id is only logged, and no listener hears about it.
			doInstall(mDldOperator.getDownloadItem(id));
		} catch (IDldOperator.DldItemNotFoundException e) {
			RLog.e(e);
		}
	}
	
	@Override
	public void addInstallListener(InstallListener listener) {
		mInstallListeners.add(listener);
	}

	@Override
	public void removeInstallListener(InstallListener listener) {
		mInstallListeners.remove(listener);
	}
	
	
	private void doInstall(final DldItem dldItem){
		// Items of type UNKNOW return before any install starts, again with no listener callback.
		if (DldItem.PkgType.UNKNOW == dldItem.getPkgType()) {
			RLog.e("Unknow install type.");
			return ;
		}
		mInstallManager.install(
				installableFile(dldItem), 
				dldItem.getPkgName(), 
				InstallType.valueOf(dldItem.getPkgType().toString()),
				new IInstaller.InstallResponse() {
					
					@Override
					public void onStepStart(String step) {
						for (InstallListener l : mInstallListeners) {
							l.onStepStart(dldItem.getId(), dldItem.getPkgName(), step);
						}
					}
					
					@Override
					public void onFailed(InstallException e) {
						for (InstallListener l : mInstallListeners) {
							l.onFailed(dldItem.getId(), dldItem.getPkgName(), e);
						}
					}
					
					@Override
					public void onComplete() {
						for (InstallListener l : mInstallListeners) {
							l.onComplete(dldItem.getId(), dldItem.getPkgName());
						}
					}
					
					@Override
					public void onProgressChange(String step, int progress) {
						for (InstallListener l : mInstallListeners) {
							l.onProgressChange(dldItem.getId(), dldItem.getPkgName(), step, progress);
						}
					}
				}
		);
	}
	
	private File installableFile(DldItem dldItem) {
		// For example, a download path "/sdcard/dl" and filename "a.apk" give "/sdcard/dl/a.apk";
		// a null part becomes the text "null".
		return new File(new StringBuilder()
							.append(dldItem.getDldPath())
							.append(File.separator)
							.append(dldItem.getFilename())
							.toString());
	}
	
	private class InnerDldListener implements IDldOperator.DldListener {
		@Override
		public void onDldStateChange(DldItem dldItem, IDldOperator.DldException exception) {
			// Only the COMPLETE state starts an install, and the exception argument is ignored; an
			// item reported as COMPLETE twice is installed twice.
			if (DldItem.DldState.COMPLETE == dldItem.getDldState()) {
				doInstall(dldItem);
			}
		}
		
		@Override
		public void onDldProgressChange(DldItem dldItem) {
			//not handled here
		}
		
		@Override
		public void onDldItemRemove(DldItem dldItem) {
			//not handled here
		}
		
		@Override
		public void onDldItemAdd(DldItem dldItem) {
			//not handled here
		}
	}

}
