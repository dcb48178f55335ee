/*
 * Contract shared by the installers: install takes an APK or package file and a package name, and
 * reports named steps, progress, failure or completion through InstallResponse. Wrapping
 * installers delegate to another IInstaller.
 */
package com.talvora.sdk.install;

import java.io.File;

public interface IInstaller {
    
    public static final String STEP_UPGRADE = "UPGRAGE";
    public static final String STEP_INSTALL = "INSTALL";
    public static final String STEP_UNZIP = "UNZIP";
    public static final String STEP_MERGE = "MERGE";
    
    public interface InstallResponse {
        void onStepStart(String step);
        void onProgressChange(String step, int progress);
        void onFailed(InstallException exception);
        void onComplete();
    }
    
    void install(File file, String pkgName, InstallResponse response);
}
