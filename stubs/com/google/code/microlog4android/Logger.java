/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.Appender;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each message at or above its level to each of its appenders, with the client ID, the
 * logger name and the time.
 */
public class Logger {
	private final String mName;
	private final CopyOnWriteArrayList<Appender> mAppenders = new CopyOnWriteArrayList<Appender>();
	private volatile String mClientID;
	private volatile Level mLevel = Level.DEBUG;

	Logger(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setClientID(String clientID) {
		mClientID = clientID;
	}

	public void setLevel(Level level) {
		mLevel = level;
	}

	/**
	 * An appender already added is not added twice.
	 */
	public void addAppender(Appender appender) {
		mAppenders.addIfAbsent(appender);
	}

	public void trace(Object message) {
		log(Level.TRACE, message, null);
	}

	public void trace(Object message, Throwable t) {
		log(Level.TRACE, message, t);
	}

	public void debug(Object message) {
		log(Level.DEBUG, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.DEBUG, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void warn(Object message) {
		log(Level.WARN, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARN, message, t);
	}

	public void error(Object message) {
		log(Level.ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.ERROR, message, t);
	}

	private void log(Level level, Object message, Throwable t) {
		if (mLevel == Level.OFF || level.ordinal() < mLevel.ordinal()) {
			return;
		}
		long time = System.currentTimeMillis();
		for (Appender appender : mAppenders) {
			appender.doLog(mClientID, mName, time, level, message, t);
		}
	}
}
