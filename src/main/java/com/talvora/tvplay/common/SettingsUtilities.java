/*
 * Stores and reads one boolean flag in a private preferences file that marks whether the app is
 * launching for the first time; until setFirstLaunch stores a value, getIsFirstLaunch reports
 * true.
 */
package com.talvora.tvplay.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsUtilities {
	
	private static final String FIRST_LAUNCH = "first_launch_preference";
	private static final String KEY_IS_FIRST_LAUNCH_APP = "isFirstLaunch";
	
	
	public static void setFirstLaunch(Context context, Boolean isFirst){
		SharedPreferences sharedPref = 
			    context.getSharedPreferences(FIRST_LAUNCH, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_IS_FIRST_LAUNCH_APP, isFirst);
        // commit writes the change on the calling thread before returning.
        editor.commit();
	}
	
	public static boolean getIsFirstLaunch(Context context){
		SharedPreferences settings = 
		    context.getSharedPreferences(FIRST_LAUNCH, context.MODE_PRIVATE);
		return settings.getBoolean(KEY_IS_FIRST_LAUNCH_APP, true);
	}
}
