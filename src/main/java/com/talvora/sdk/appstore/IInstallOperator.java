/*
 * Declares an installer that starts an install by id and reports each step's start, its progress,
 * and the install's completion or failure to registered listeners, keyed by id and package name.
 */
package com.talvora.sdk.appstore;

import com.talvora.sdk.install.InstallException;

/**
 * 安装操作器
 */
public interface IInstallOperator {
	void install(String id);

    void addInstallListener(InstallListener listener);

    void removeInstallListener(InstallListener listener);

    interface InstallListener {
        void onStepStart(String id, String pkgName, String step);
        
        void onComplete(String id, String pkgName);
        
        void onFailed(String id, String pkgName, InstallException e);

        void onProgressChange(String id, String pkgName, String step, int progress);
    }
}
