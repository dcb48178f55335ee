/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

/**
 * Turns one message into the text an appender writes.
 */
public interface Formatter {
	String format(String clientID, String name, long time, Level level, Object message, Throwable t);

	String[] getPropertyNames();

	void setProperty(String name, String value);
}
