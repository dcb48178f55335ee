/*
 * Adds download fields to ItemInfo. Its own iconUrl field hides the inherited one, and its
 * icon_url entry replaces the one the base class wrote.
 */
package com.talvora.tvplay.model;

import android.content.ContentValues;

public class PreInsInfo extends ItemInfo {
    public String apkUrl;
    public String iconUrl;
    public String localIconUrl;


    @Override
    public void onAddToDatabase(ContentValues cv) {
        super.onAddToDatabase(cv);
        cv.put("icon_url", iconUrl);
        cv.put("local_icon_url",localIconUrl);
        cv.put("apk_url", apkUrl);
    }
}
