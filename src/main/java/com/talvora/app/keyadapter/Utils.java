/*
 * Static helpers for screen size, dp-to-pixel conversion, loading an unscaled bitmap and testing
 * the device channel.
 */
package com.talvora.app.keyadapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talvora.sdk.utils.DeviceChannel;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * @return [0] width, [1] height of the screen in pixels
	 */
	@SuppressWarnings("deprecation")
	public static int[] getScreenWidthHeight(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Metrics come from the default display and are read afresh on every call.
		wm.getDefaultDisplay().getMetrics(dm);
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Decodes the bitmap resource itself, without density scaling.
	 */
	public static Drawable createBitmapDrawable(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
		} finally {
			// The stream is closed even when decoding throws; a failure to close is ignored.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Each channel test asks DeviceChannel afresh on every call and compares the result with one
	 * constant.
	 */
	public static boolean isQvod(Context context) {
		return DeviceChannel.getChannel(context) == DeviceChannel.CHANNEL_MUCH_TV_QVOD;
	}

	public static boolean isHisense(Context context) {
		return DeviceChannel.getChannel(context) == DeviceChannel.CHANNEL_MUCH_TV_HISENSE;
	}

	public static boolean isSkyworth(Context context) {
		return DeviceChannel.getChannel(context) == DeviceChannel.CHANNEL_MUCH_TV_SKYWORTH;
	}

	public static boolean isTcl(Context context) {
		return DeviceChannel.getChannel(context) == DeviceChannel.CHANNEL_MUCH_TV_TCL;
	}
}
