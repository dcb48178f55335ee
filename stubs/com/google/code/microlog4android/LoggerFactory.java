/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android;

import java.util.HashMap;

/**
 * Hands out one logger per name; the root logger has the empty name.
 */
public class LoggerFactory {
	private static final HashMap<String, Logger> sLoggers = new HashMap<String, Logger>();

	public static Logger getLogger() {
		return getLogger("");
	}

	public static synchronized Logger getLogger(String name) {
		String key = name == null ? "" : name;
		Logger logger = sLoggers.get(key);
		if (logger == null) {
			logger = new Logger(key);
			sLoggers.put(key, logger);
		}
		return logger;
	}
}
