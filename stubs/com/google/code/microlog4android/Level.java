/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android;

/**
 * Log levels, lowest first. A logger passes on a message whose level is at least its own.
 */
public enum Level {
	TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF
}
