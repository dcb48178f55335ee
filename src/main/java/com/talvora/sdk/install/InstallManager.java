/*
 * Sends a package file to an installer and keeps a set of packages whose install is under way, so
 * a second request for the same package is refused. DaemonInstaller is used when the host app has
 * the system flag, and the shared NormalInstaller otherwise. The install type then decides whether
 * the file goes straight to that installer or first through IncrementInstall or
 * DataPackageInstall. Every path gets an InnerInstallResponse, which keeps mPkgs current and
 * forwards each callback to the caller. close unregisters NormalInstaller's receiver.
 */
package com.talvora.sdk.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InstallManager {
    private Handler mHandler;
    private Context mContext;
    private InstallConfig mConfig;
    private NormalInstaller mNormalInstaller;
    /**
     * Packages in progress: a package enters on its first reported step and leaves on completion
     * or failure. A concurrent queue, so it can be read and changed from different threads without
     * locking.
     */
    private final ConcurrentLinkedQueue<String> mPkgs = new ConcurrentLinkedQueue<String>();
    
    public InstallManager(Context context,InstallConfig config){
        mContext = context;
        mConfig = config;
        // Bound to the main looper, so errors reported through it reach the caller on the main
        // thread.
        mHandler = new Handler(context.getMainLooper());
        mNormalInstaller = new NormalInstaller(mContext);
    }

    private boolean isSystemApplication(){
         PackageManager manager = mContext.getPackageManager(); 
         PackageInfo packageInfo = null; 
            try { 
                packageInfo = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS); 
            } catch (PackageManager.NameNotFoundException e) { 
                e.printStackTrace();
            } 
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){ 
                return true;
            }else {
                return false;
            } 
    }
    
    public void install(File file,String pkgName,InstallType type,IInstaller.InstallResponse response){
        if (file == null 
                || TextUtils.isEmpty(pkgName)
                || type == null 
                || response == null){
            throw new IllegalArgumentException();
        }else{
            // Readable by all users, not only the owner, so other processes, such as the package
            // installer the intent reaches, can open it.
            file.setReadable(true, false);
            // The refusal is posted as a failure carrying MSG_INSTALL_REPEAT; it does not throw,
            // and the running install is not affected.
            if (mPkgs.contains(pkgName)){//if we contain the package,we don't need install again
                ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_INSTALL_REPEAT));
            }else{
                IInstaller installer = null;
                if (isSystemApplication()){//if the application is system,we use daemon install
                    installer = new DaemonInstaller(mContext);
                }else{//normal application,we use normal install
                    installer = mNormalInstaller;
                }
                switch (type) {
                case APK:
                    // Each type gets a fresh InnerInstallResponse for this package, so mPkgs stays
                    // current whichever path the file takes.
                    installer.install(file,pkgName,new InnerInstallResponse(pkgName,response));
                    break;
                case INCREMENT_APK:
                    new IncrementInstall(mContext,installer,mConfig).install(file, pkgName,new InnerInstallResponse(pkgName,response));
                    break;
                case ZIP:
                    new DataPackageInstall(mContext,installer,mConfig).install(file, pkgName,new InnerInstallResponse(pkgName,response));
                    break;
                default:
                    break;
                }
            }

        }
    }
    
    public void close(){
        // This is true for NormalInstaller; closing it unregisters its package-added receiver, and
        // an IOException is only printed.
        if (mNormalInstaller instanceof Closeable){
            try {
                mNormalInstaller.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
        }
    }
    
    private class InnerInstallResponse implements IInstaller.InstallResponse{

        private IInstaller.InstallResponse installResponse;
        private String pkgName;
        
        public InnerInstallResponse(String pkg,IInstaller.InstallResponse response){
            installResponse = response;
            pkgName = pkg;
        }
        
        @Override
        public void onStepStart(String step) {
            // The first step from any stage marks the package as in progress; the contains check
            // keeps it from being queued twice.
            if (!mPkgs.contains(pkgName)){
                mPkgs.add(pkgName);
            }
            installResponse.onStepStart(step);
        }

        @Override
        public void onProgressChange(String step, int progress) {
            installResponse.onProgressChange(step,progress);
        }

        @Override
        public void onComplete() {
            if (mPkgs.contains(pkgName)){
                mPkgs.remove(pkgName);
            }
            installResponse.onComplete();
        }

        @Override
        public void onFailed(InstallException e) {
            if (mPkgs.contains(pkgName)){
                mPkgs.remove(pkgName);
            }
            installResponse.onFailed(e);
        }
        
    }
    
}
