/*
 * Describes a recently launched app: a launcher intent plus play time and play count, stored with
 * the inherited fields as one row of the recent table. Both constructors set itemType to 3.
 */
package com.talvora.tvplay.model;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;

public class RecentInfo extends ItemInfo  {
    public Intent intent;
    public long lastPlayTime;
    public int playCount;

    public RecentInfo() {
        super.itemType = 3;
    }

    public RecentInfo(final String pkg, final String cls) {
        super.itemType = 3;
	    final ComponentName cn = new ComponentName(pkg, cls);
        // TvAppInfo builds its launcher intent with this same flag pair.
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
	    setActivity(cn, flags);
    }

    public void setActivity(ComponentName cName, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cName);
        intent.setFlags(launchFlags);
    }

    @Override
    public void onAddToDatabase(ContentValues cv) {
        super.onAddToDatabase(cv);
	// The intent is stored as a URI string, and a null intent writes a null column.
	cv.put("intent", intent != null ? intent.toUri(0) : null);
        cv.put("last_play_time", lastPlayTime);
        cv.put("play_count", playCount);
    }

	@Override 
	public String toString() {
		return "[ AppId : "+appId + ", Pkg : "+pkg+", IconUrl : "+iconUrl+" ]";
	}
}
