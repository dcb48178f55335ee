/*
 * Install modes that InstallManager.install switches on to pick a path.
 */
package com.talvora.sdk.install;

public enum InstallType {
    APK,            //install apk directly
    INCREMENT_APK,  //increment an new apk
    ZIP,            //install data package
    INCREMENT_ZIP,  //increment data package
}
