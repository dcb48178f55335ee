/*
 * Keeps one flag in the application object, so it lasts as long as the process, is shared by all
 * activities, and starts as true.
 */
package com.talvora.tvplay;

import com.talvora.app.keyadapter.common.CommonApplicationContext;

/**
 * The application: the key adapter's application context, plus the launcher flag that Home reads
 * to show its update dialog once.
 */
public class TvPlayApplication extends CommonApplicationContext {
	private boolean isLauncher = true;

	public boolean isLauncher() {
		return isLauncher;
	}

	public void setLauncher(boolean isLauncher) {
		this.isLauncher = isLauncher;
	}
}
