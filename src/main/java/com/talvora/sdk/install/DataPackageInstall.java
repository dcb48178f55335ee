/*
 * Installs from a zip data package on a new thread. The package is unpacked into a per-package
 * folder under the configured unzip path, the first unpacked entry ending in the APK extension is
 * found, and the unpacked folder is moved to the external storage root. The moved APK is then
 * passed to the wrapped installer. Unzip progress is forwarded to the caller. The wrapped
 * installer's steps, failure and completion are relayed through a wrapper response that also
 * deletes the moved APK on a background thread.
 */
package com.talvora.sdk.install;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talvora.sdk.install.increment.fileop.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 压缩包安装
 */
public class DataPackageInstall implements IInstaller {
    
	private InstallConfig mConfig;
    private Handler mHandler;
    /**
     * The installer that performs the actual APK install after the package has been unpacked and
     * moved.
     */
    private IInstaller mInstaller;

    public DataPackageInstall(Context context, IInstaller installer, InstallConfig config) {
        mConfig = config;
        mHandler = new Handler(context.getMainLooper());
        mInstaller = installer;
    }

    @Override
    public void install(final File file, final String pkgName, final InstallResponse response) {
        
        // Unzipping and moving run on a new thread, so install returns at once and all results
        // arrive through the response.
        new Thread() {

			@Override
            public void run() {
                try {
                	ReportUtils.reportStep(mHandler, response, STEP_UNZIP);
                	if(file.exists()) {
                		//解压到临时目录
                		File unzipDir = new File(new StringBuilder(mConfig.getUnzipPath()).append(File.separator).append(pkgName).toString());
                		if(!unzipDir.exists()) unzipDir.mkdirs();
                        //从数据包中解出数据文件
                        FileUtils.unzipFile(unzipDir.getAbsolutePath(), file.getAbsolutePath(), new FileUtils.OnUnZipChange() {
                            @Override
                            public void onUnZipChange(int progress) {
                            	Log.i(">>>>>>>>>>>>>>>>>>>>>>", "33333333333333333333");
                                response.onProgressChange(STEP_UNZIP, progress);
                            }
                        });
                        // Only the first entry with the APK extension is used: the whole unzipped
                        // folder is moved, the file is re-pointed to the same name at the storage
                        // root, and the thread returns. If no entry matches, the loop ends and a
                        // file error is reported.
                        for (File f : unzipDir.listFiles()) {
                            if (!f.getAbsolutePath().endsWith(InstallConfig.EXT)) continue;
                            //移动到SD卡
                            boolean res = moveDirectory(unzipDir.getAbsolutePath(), mConfig.getSdCardPath());
                            if (!res) {
                            	ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_FILE_ERROR));
                                return;
                            }
                            f = new File(mConfig.getSdCardPath(), f.getName());
                            innerInstall(f, pkgName, response);
                            return;
                        }
                        ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_FILE_ERROR));
                	}
                	else {
            	        InstallException e = new InstallException(InstallException.MSG_FILE_NOT_EXIST + file.getAbsolutePath());
            	        ReportUtils.reportError(mHandler, response, e);
                	}
                } catch (IOException e) {
                	ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_FILE_ERROR));
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    // Local methods
    
	private void innerInstall(final File nFile, String pkgName, final InstallResponse response) {
    	// The wrapper relays step starts and failures, drops the inner installer's progress, and
    	// deletes the moved APK on a separate thread after either outcome. On failure the caller
    	// is told before deletion starts; on completion deletion is started before the caller is
    	// told.
    	mInstaller.install(nFile, pkgName, new InstallResponse() {
			
			@Override
			public void onStepStart(String step) {
				response.onStepStart(step);
			}
			
			@Override
			public void onProgressChange(String step, int progress) {
			}
			
			@Override
			public void onFailed(InstallException e) {
				response.onFailed(e);
				new Thread() {
					@Override
					public void run() {
						nFile.delete();
					}
				}.start();
			}
			
			@Override
			public void onComplete() {
				new Thread() {
					@Override
					public void run() {
						nFile.delete();
					}
				}.start();
				response.onComplete();
			}
		});
    }
	
	/**
	 * Moves one regular file into destDirName under its own name by renaming it, creating the
	 * directory first if needed. Returns false when the source is missing, is not a regular file,
	 * or renameTo reports failure.
	 */
	public boolean moveFile(String srcFileName, String destDirName) {
		File srcFile = new File(srcFileName);
		if (!srcFile.exists() || !srcFile.isFile())
			return false;
		File destDir = new File(destDirName);
		if (!destDir.exists())
			destDir.mkdirs();
		return srcFile.renameTo(new File(destDirName + File.separator + srcFile.getName()));
	}

	/**
	 * Moves the contents of srcDirName into destDirName, renaming files and recursing into each
	 * subfolder with a matching destination subfolder, and stops with false at the first failed
	 * move. After every entry has moved it deletes the source folder and returns true. It returns
	 * false when the source is not a directory or its listing is null.
	 */
	public boolean moveDirectory(String srcDirName, String destDirName) {
		File srcDir = new File(srcDirName);
		if (!srcDir.exists() || !srcDir.isDirectory())
			return false;
		File destDir = new File(destDirName);
		if (!destDir.exists()) destDir.mkdirs();

		File[] files = srcDir.listFiles();
		if(files != null) {
			for (File file : files) {
				if (file.isFile()) {
					if (!moveFile(file.getAbsolutePath(),destDir.getAbsolutePath())) return false;
				} else if (file.isDirectory()) {
					if (!moveDirectory(file.getAbsolutePath(),destDir.getAbsolutePath() + File.separator + file.getName())) return false;
				}
			}
			srcDir.delete();
			return true;
		}
		
		return false;
	}
}
