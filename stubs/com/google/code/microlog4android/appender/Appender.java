/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

import java.io.IOException;

/**
 * Where a logger's messages go.
 */
public interface Appender {
	void doLog(String clientID, String name, long time, Level level, Object message, Throwable t);

	void clear();

	void open() throws IOException;

	void close() throws IOException;

	boolean isLogOpen();

	long getLogSize();

	void setFormatter(Formatter formatter);

	Formatter getFormatter();
}
