/*
 * Installs an APK by handing it to the system package installer through an ACTION_VIEW intent,
 * then waits for the result in two ways. A PACKAGE_ADDED receiver takes the pending response for
 * the added package out of mResponses and calls onComplete. A watcher thread polls running tasks
 * and reports failure once the installer task is gone while that response is still pending.
 * mResponses is the state the two share, and the receiver's removal is what stops the watcher.
 */
package com.talvora.sdk.install;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NormalInstaller implements IInstaller,Closeable {
    
    BroadcastReceiver mReceiver;
    // by package, so installs of several packages at once each hear their own result
    final Map<String, IInstaller.InstallResponse> mResponses = new ConcurrentHashMap<String, IInstaller.InstallResponse>();
    private Handler mHandler;
    private static final String ACTION_PACKAGE_ADD = "android.intent.action.PACKAGE_ADDED";
    private Context mContext;
    ActivityManager am;
    /**
     * Compared with the package of each running task's base activity, to tell whether the
     * installer screen is still open.
     */
    private String PKG_INSTALLER="com.android.packageinstaller";
    
    public NormalInstaller(Context context){
        mContext = context;
        am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mHandler = new Handler(context.getMainLooper());
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // data string is "package:<name>"
                IInstaller.InstallResponse response = mResponses.remove(intent.getDataString().substring(8));
                if (response!=null){
                    response.onComplete();
                }
            }
        };
    }
    
    private boolean isInstalled(String pkgName){
        boolean installed = false;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(pkgName, 
                    PackageManager.GET_UNINSTALLED_PACKAGES);  
            if(pi!=null){  
                installed = true;
            }  
        } catch (PackageManager.NameNotFoundException e) {  
            installed = false;  
        } 
        return installed;
    }
    
    /*
     * @param response
     * step and error reports are posted to the UI thread
     */
    @Override
    public void install(File file,String pkgName,IInstaller.InstallResponse response) {
       // The step is posted, so it runs later on the main thread, not inside this call.
       if (isInstalled(pkgName)){
           ReportUtils.reportStep(mHandler, response, STEP_UPGRADE);
       }else{
           ReportUtils.reportStep(mHandler, response, STEP_INSTALL);
       }
       // Stored before the intent is sent, so both the receiver and the watcher find it.
       mResponses.put(pkgName, response);
       isInstalled(pkgName);
       if (!file.exists()){
           ReportUtils.reportError(mHandler, response, new InstallException(InstallException.MSG_FILE_NOT_EXIST+file.getAbsolutePath()));
       }else{
           IntentFilter filter = new IntentFilter(ACTION_PACKAGE_ADD);  
           filter.addDataScheme("package");  
           mContext.registerReceiver(mReceiver, filter);
           listenInstallFailed(pkgName, response);
           Intent intent = new Intent(Intent.ACTION_VIEW);
           intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
           // Needed to start an activity from a Context that is not an Activity.
           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
           mContext.startActivity(intent);
       }
    }
    
    // reports a failure once the package installer task is gone without a completed install
    private void listenInstallFailed(final String pkgName, final IInstaller.InstallResponse response){
        Thread taskThread = new Thread(){
            
            private boolean isInstallerRunning(){
                boolean isRun=false;
                List<ActivityManager.RunningTaskInfo> list=am.getRunningTasks(500);
                for(ActivityManager.RunningTaskInfo info : list)  
                  if(PKG_INSTALLER.equals(info.baseActivity.getPackageName()))  
                    isRun=true;
                return isRun;
              }
            
            public void run(){
                try {
                    // Compares by identity: the loop ends when the receiver removes this response
                    // or a later install of the same package replaces it.
                    while(mResponses.get(pkgName) == response){
                            Thread.sleep(100);
                            // The tasks are checked every 100 ms; the first check that finds no
                            // installer task reports a failure and ends the thread.
                            if(isInstallerRunning())
                               continue;
                            ReportUtils.reportError(mHandler,response,new InstallException());
                            return;
                    }
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }
              }
        };
        taskThread.start();
    }


    @Override
    public void close() throws IOException {
        try{
            // unregisterReceiver throws when the receiver is not registered; the catch lets close
            // run before any install, or twice, without error.
            mContext.unregisterReceiver(mReceiver);
        }catch(Exception e){}
    }
    
}
