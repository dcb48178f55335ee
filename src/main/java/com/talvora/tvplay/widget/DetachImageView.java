/*
 * ImageView that behaves like its parent except that it writes an error-level log entry each time
 * it is detached from a window.
 */
package com.talvora.tvplay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class DetachImageView extends ImageView {

	public DetachImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetachImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Logs only after the superclass has finished its own detach handling.
		Log.e("DetachImageView", "onDetachedFromWindow() has been called");
	}
}
