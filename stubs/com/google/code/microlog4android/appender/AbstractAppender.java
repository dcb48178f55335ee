/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.format.Formatter;

/**
 * Holds the formatter and the open flag; subclasses write the messages.
 */
public abstract class AbstractAppender implements Appender {
	protected boolean logOpen;
	private Formatter mFormatter;

	@Override
	public boolean isLogOpen() {
		return logOpen;
	}

	@Override
	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
	}

	@Override
	public Formatter getFormatter() {
		return mFormatter;
	}
}
