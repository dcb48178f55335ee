/*
 * Holds the fields every launcher item shares and writes them into ContentValues under the recent
 * table's column names. Subclasses add their own columns by overriding onAddToDatabase and calling
 * this version first.
 */
package com.talvora.tvplay.model;

import android.content.ContentValues;

public class ItemInfo {
    public String appId;
    public String title;
    public int appSize;
    public int itemType;
    public String pkg;
    public String iconUrl;
    public int id; 
    private int rating = 3;

    public int getAppSize() {
        return appSize;
    }
    
    public void setAppSize(int size) {
        this.appSize = size;
    }

    public void onAddToDatabase(ContentValues cv) {
        cv.put("app_id", appId);
        cv.put("title", title);
        cv.put("app_size", appSize);
        cv.put("item_type", itemType);
        cv.put("rating", rating);
        cv.put("pkg", pkg);
        cv.put("icon_url", iconUrl);
    }

    /**
     * A rate of 0 is ignored, so the rating keeps its last value, which is 3 by default.
     */
    public void setRating(int rate) {
        if (rate != 0) {
            this.rating = rate;
        }
    }

    public int getRating() {
        return this.rating;
    }
}
