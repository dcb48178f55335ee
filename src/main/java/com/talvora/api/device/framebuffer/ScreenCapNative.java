/*
 * Declares a static screen-capture entry point that takes a directory, a file name and a bitmap
 * compression format; both it and the constructor throw RuntimeException when called.
 */
package com.talvora.api.device.framebuffer;

import android.graphics.Bitmap;

import java.io.IOException;

public class ScreenCapNative {

	public static void startCaptureScreen(String Directory, String FileName, Bitmap.CompressFormat format)
			throws IOException {
		throw new RuntimeException("Stub!");
	}

	public ScreenCapNative() {
		throw new RuntimeException("Stub!");
	}

}
