/*
 * Fixes the bar's range at 0 to 100, so progress values are percents.
 */
package com.talvora.tvplay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The download bar of a recent item: a horizontal ProgressBar counting percent (max 100). Recent
 * finds it by a tag equal to the package name.
 */
public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context, AttributeSet attrs) {
		// XML inflation lands here and defaults to the platform horizontal bar style, so the bar
		// draws as a line rather than a spinner.
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMax(100);
	}
}
