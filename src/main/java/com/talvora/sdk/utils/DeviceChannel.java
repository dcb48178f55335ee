/*
 * Resolves the app's numeric distribution channel from the UMENG_CHANNEL meta-data in its own
 * manifest application entry. The static map is filled once when the class loads; getChannel reads
 * the string, looks it up, and returns 10000 (the default) for any missing or unknown value. For
 * example, "MUCH_TV_KONKA" yields 10003, while "OTHER" yields 10000.
 */
package com.talvora.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class DeviceChannel {
	public static final int CHANNEL_MUCH_TV_DEFAULT = 10000;
	public static final int CHANNEL_MUCH_TV_TCL = 10001;
	public static final int CHANNEL_MUCH_TV_SKYWORTH = 10002;
	public static final int CHANNEL_MUCH_TV_KONKA = 10003;
	public static final int CHANNEL_MUCH_TV_HISENSE = 10004;
	public static final int CHANNEL_MUCH_TV_BESTV = 10005;
	public static final int CHANNEL_MUCH_TV_GODBOX = 10006;
	public static final int CHANNEL_MUCH_TV_BFB = 10007;
	public static final int CHANNEL_MUCH_TV_QVOD = 10008;
	public static final int CHANNEL_MUCH_TV_COSHIP = 10009;
	public static final int CHANNEL_MUCH_TV_YIMEILAI = 10010;
	
	/**
	 * Holds every channel except the default; each key is its constant's name without the CHANNEL_
	 * prefix.
	 */
	private static final HashMap<String, Integer> CHANNELS = new HashMap<String, Integer>();
	
	static {
		CHANNELS.put("MUCH_TV_TCL", CHANNEL_MUCH_TV_TCL);
		CHANNELS.put("MUCH_TV_SKYWORTH", CHANNEL_MUCH_TV_SKYWORTH);
		CHANNELS.put("MUCH_TV_KONKA", CHANNEL_MUCH_TV_KONKA);
		CHANNELS.put("MUCH_TV_HISENSE", CHANNEL_MUCH_TV_HISENSE);
		CHANNELS.put("MUCH_TV_BESTV", CHANNEL_MUCH_TV_BESTV);
		CHANNELS.put("MUCH_TV_GODBOX", CHANNEL_MUCH_TV_GODBOX);
		CHANNELS.put("MUCH_TV_BFB", CHANNEL_MUCH_TV_BFB);
		CHANNELS.put("MUCH_TV_QVOD", CHANNEL_MUCH_TV_QVOD);
		CHANNELS.put("MUCH_TV_COSHIP", CHANNEL_MUCH_TV_COSHIP);
		CHANNELS.put("MUCH_TV_YIMEILAI", CHANNEL_MUCH_TV_YIMEILAI);
	}
	
	public static int getChannel(final Context context) {
		try {
			// Without GET_META_DATA the returned info carries no metaData, and every call would
			// fall to the default.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// no meta-data at all falls back to the default channel
			String channelStr = info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
			// No null key is ever stored, so a null string (absent entry, or a value given as a
			// number, which getString does not return) misses and yields 10000.
			return CHANNELS.containsKey(channelStr) ? CHANNELS.get(channelStr) : CHANNEL_MUCH_TV_DEFAULT;  
		} catch (PackageManager.NameNotFoundException e) {
			// never happened
			throw new IllegalStateException();
		}
	}
}
