/*
 * Describes an app offered on the TV screen, with its install and version state and a launcher
 * intent built from a package and class name. Unlike RecentInfo, it leaves itemType at its default
 * of 0.
 */
package com.talvora.tvplay.model;

import android.content.ComponentName;
import android.content.Intent;

public class TvAppInfo extends ItemInfo {
    public String appDescription;
    public boolean isInstalled;
    public int localVersion;
    public int remoteVersion;
    public Intent intent;
    public int screenshotsCount;
    public TvAppInfo() { }
    
    public TvAppInfo(final String pkg, final String cls,final String title,final int rating) {
        // Rating goes through setRating, so a rating of 0 keeps the default of 3.
        setRating(rating);
        super.title = title;
        final ComponentName cn = new ComponentName(pkg, cls);
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        setActivity(cn, flags);
    }

    public void setActivity(ComponentName cName, int launchFlags) {
        this.intent = new Intent(Intent.ACTION_MAIN);
        this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.intent.setComponent(cName);
        this.intent.setFlags(launchFlags);
    }
   
}
