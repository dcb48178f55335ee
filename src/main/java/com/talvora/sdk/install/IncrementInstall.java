/*
 * Applies a diff package to an installed app on a new thread. It locates the installed APK, copies
 * it into the update folder, and unzips both the copy and the diff. It merges the diff into the
 * unpacked old files with Change.changeFiles, rebuilds an APK with ApkBuilderImpl, and hands that
 * APK to the wrapped installer. The wrapped installer's step reports are relayed, and after its
 * failure or completion the copy, the rebuilt APK and both unpacked folders are removed on a
 * background thread. Errors before the hand-off are thrown as InstallException and reported once
 * by the outer catch.
 */
package com.talvora.sdk.install;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talvora.sdk.install.increment.apkbuilder.ApkBuilder;
import com.talvora.sdk.install.increment.apkbuilder.ApkBuilderImpl;
import com.talvora.sdk.install.increment.fileop.Change;
import com.talvora.sdk.install.increment.fileop.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 增量安装者
 * 
 */
public class IncrementInstall implements IInstaller{
	
	private IInstaller mInstaller;
	private Context mContext;
    private Handler mHandler;
    private InstallConfig mConfig;
    
    /**
     * Path pieces used by getSourceAPKLocation to probe the installed APK and by install to name
     * the copy and the rebuilt APK.
     */
    public static String APP_PATH = "/data/app/";
    public static String NEW_SUFFIX = "_new";
    public static String EXT = ".apk";
    public static String APP_SD_PATH = "/mnt/asec/"; 
    public static String APP_SD_APKNAME = "pkg"; 

    public IncrementInstall(Context context, IInstaller installer, InstallConfig config) {
    	mInstaller = installer;
    	mContext = context;
    	mHandler = new Handler(context.getMainLooper());
    	mConfig = config;
    }

    /**
     * Removes the copied APK, the rebuilt APK and the two unpacked folders; it runs only after the
     * wrapped installer has reported failure or completion.
     */
    private void cleanTmp(String cpApk, String newVersionApk, String aOldVersionDir, String aDiffVersionDir) {
		FileUtils.deleteFile(cpApk);
		FileUtils.deleteFile(newVersionApk);
		FileUtils.deleteFolder(aOldVersionDir);
		FileUtils.deleteFolder(aDiffVersionDir);
    }

    /**
     * Probes four paths in order and returns the first one that exists, or null if none does. For
     * "com.a" the order is /data/app/com.a-1.apk, /data/app/com.a-2.apk,
     * /mnt/asec/com.a-1/pkg.apk, then /mnt/asec/com.a-2/pkg.apk.
     */
    public String getSourceAPKLocation(String pname) {
		String apkPath = APP_PATH+pname+"-1"+EXT;
		String srcPath = null;
		if(new File(apkPath).exists()) {
			srcPath = apkPath;
		}
		else {
			apkPath = APP_PATH+pname+"-2"+EXT;
			if(new File(apkPath).exists()) {
				srcPath = apkPath;
			}
			else {
				apkPath = APP_SD_PATH+pname+"-1"+"/"+APP_SD_APKNAME+EXT;
				if(new File(apkPath).exists()) {
					srcPath = apkPath;
				}
				else {
					apkPath = APP_SD_PATH+pname+"-2"+"/"+APP_SD_APKNAME+EXT;
					if(new File(apkPath).exists()) {
						srcPath = apkPath;
					}
				}
			}
		}
		
		return srcPath;
	}
    
    @Override
    public void install(final File diffFile, final String pkgName, final InstallResponse response) {
    	new Thread() {
    		 public void run() {
    			try {
    				 // 1.copy the installed local apk to cache
    				 ReportUtils.reportStep(mHandler, response, STEP_MERGE);
    				 // A null source path leads to the cannot-upgrade error. The copy is named
    				 // after the package inside the update folder, for example
    				 // "<updateDir>/com.a.apk".
    				 String srcPath = getSourceAPKLocation(pkgName);
    				 final String cpyPath = mConfig.getUpdateDir()+File.separator+pkgName+EXT;
    				 Log.i("Upgrade", srcPath+":"+cpyPath);
    				 if(srcPath != null && !srcPath.equals("") && !cpyPath.equals("")){
    					//check the diff apk;
    		    		 if (!diffFile.exists()) {
    		                 InstallException e = new InstallException(InstallException.MSG_FILE_NOT_EXIST + diffFile.getAbsolutePath());
    		                 ReportUtils.reportError(mHandler, response, e);
    		    		 } else {
    			    		try {
								// Unzipping works on this copy, and decompression derives the
								// folder for the old APK's contents from the copy's path.
								FileUtils.copyFile(srcPath, cpyPath);
							} catch (IOException e1) {
								throw new InstallException(InstallException.MSG_FILE_ERROR);
							}
		    		     
		    		     // 2.decompress the compressed files
		    		     final String diffDecom =diffFile.getParent()+File.separator+pkgName+".UNZIP";
		    		     String s = null;
		    		     try {
							 s = decompression(
									 cpyPath, diffFile.getAbsolutePath(),diffDecom);
						} catch (IOException e) {
							throw new InstallException(InstallException.MSG_DECOMPRESS_ERROR);
						}
		                 // decompDir is the copy's path without ".apk", for example
		                 // "<updateDir>/com.a", so the rebuilt APK becomes
		                 // "<updateDir>/com.a_new.apk".
		                 final String decompDir = s;
		    			 final String newVersionFileName = decompDir+NEW_SUFFIX + EXT ;
		    			 // 3.get new version APK and install
		    			 /*
		    			  * 将解压出来的diff数据包和之前的旧apk中的数据文件做合并，
		    			  * 再用ApkBuilder重新打包成新的apk
		    			  */
		    			 executeMerge(decompDir, diffDecom, newVersionFileName, mContext);
		    			 // install the merged apk
		    			 mInstaller.install(new File(newVersionFileName), pkgName, new InstallResponse() {
							
							@Override
							public void onStepStart(String step) {
								response.onStepStart(step);
								
							}
							
							@Override
							public void onProgressChange(String step, int progress) {
								
							}
							
							@Override
							public void onFailed(InstallException exception) {
								new Thread() {
									public void run() {
										cleanTmp(cpyPath, newVersionFileName, decompDir, diffDecom);
									}
								}.start();
								response.onFailed(exception);
							}
							
							@Override
							public void onComplete() {
								new Thread() {
									public void run() {
										cleanTmp(cpyPath, newVersionFileName, decompDir, diffDecom);
									}
								}.start();
								response.onComplete();
							}
						});
    				 }
    				}else{
    					ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_CANNOT_UPGRADE));
    				}
		    	} catch (InstallException e) {
					ReportUtils.reportError(mHandler, response, e);
					e.printStackTrace();
				} catch (Exception e) {
					ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_UNKNOW_ERROR));
					e.printStackTrace();
				}
    		 }
         }.start();
    }
    
    // Local methods
    
    private String decompression(String aVersionPath, String diffFile, String diffVersionDir) throws IOException {
		// 解压旧apk和diff包
        final String unzipPath=aVersionPath.substring(0,aVersionPath.indexOf(EXT));
        final File diffFi = new File(diffFile);
        FileUtils.unzipFile(unzipPath+"/", aVersionPath, new FileUtils.OnUnZipChange() {
        	
            @Override
            public void onUnZipChange(int progress) {
            }
        });
        FileUtils.unzipFile(diffVersionDir+"/", diffFi.getAbsolutePath(), new FileUtils.OnUnZipChange() {
            @Override
            public void onUnZipChange(int progress) { 
            }
        });

        return unzipPath;
    }

    /**
     * Merges the diff folder into the old folder in place, then builds newAPKFileName from that
     * folder with the arguments {output, "-rf", folder}, using a builder constructed with the
     * update folder. IO and builder failures are rethrown as InstallException.
     */
    private void executeMerge(String aOldVersionDir, String aDiffVersionDir, String newAPKFileName, Context context) throws InstallException{
		try {
			Change.changeFiles(aOldVersionDir, aDiffVersionDir);
		} catch (IOException e) {
			throw new InstallException(InstallException.MSG_FILE_ERROR);
		}
		String[] args = new String[3];
		args[0] = newAPKFileName;
		args[1] = "-rf";
		args[2] = aOldVersionDir;
		try {
			ApkBuilder builder = new ApkBuilderImpl(mConfig.getUpdateDir());
			builder.makeApk(args, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new InstallException(InstallException.MSG_MAKE_APK_ERROR);
		} catch (ApkBuilder.WrongOptionException e) {
			e.printStackTrace();
			throw new InstallException(InstallException.MSG_MAKE_APK_ERROR);
		} catch (ApkBuilder.ApkCreationException e) {
			e.printStackTrace();
			throw new InstallException(InstallException.MSG_MAKE_APK_ERROR);
		}
	}
}
