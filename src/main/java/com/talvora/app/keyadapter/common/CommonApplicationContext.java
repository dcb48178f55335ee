/*
 * Application subclass that tracks whether the device is in landscape, updated on each
 * configuration change; it starts true before any change arrives, and any orientation other than
 * landscape counts as not landscape.
 */
package com.talvora.app.keyadapter.common;

import android.app.Application;
import android.content.res.Configuration;

public class CommonApplicationContext extends Application {
    private boolean mIsLandscape = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.mIsLandscape = true;
        } else {
            this.mIsLandscape = false;
        }
    }

    public boolean isLandscape() {
        return this.mIsLandscape;
    }
}
