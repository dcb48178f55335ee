/*
 * Stand-in for microlog4android (com.google.code.microlog4android), which Maven Central does not
 * serve: only the members com.talvora.sdk.utils.RLog calls.
 */
package com.google.code.microlog4android.appender;

import android.os.Environment;

import com.google.code.microlog4android.Level;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends formatted messages, one per line, to a file in the directory getExternalStorageDirectory()
 * gives. Without a formatter the message text is written as it is.
 */
public class FileAppender extends AbstractAppender {
	public static final String DEFAULT_FILENAME = "microlog.txt";

	private File mLogFile;
	private PrintWriter mWriter;

	/**
	 * The external storage root while it is mounted, else null (nothing is logged then).
	 */
	protected synchronized File getExternalStorageDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory();
	}

	public synchronized File getLogFile() {
		return mLogFile;
	}

	@Override
	public synchronized void open() throws IOException {
		File dir = getExternalStorageDirectory();
		if (dir == null) {
			throw new IOException("No external storage");
		}
		mLogFile = new File(dir, DEFAULT_FILENAME);
		mWriter = new PrintWriter(new FileWriter(mLogFile, true));
		logOpen = true;
	}

	@Override
	public synchronized void close() throws IOException {
		if (mWriter != null) {
			mWriter.close();
			mWriter = null;
		}
		logOpen = false;
	}

	@Override
	public synchronized void clear() {
		if (mLogFile != null && mWriter != null) {
			mWriter.close();
			mLogFile.delete();
			try {
				mWriter = new PrintWriter(new FileWriter(mLogFile, true));
			} catch (IOException e) {
				mWriter = null;
				logOpen = false;
			}
		}
	}

	@Override
	public synchronized void doLog(String clientID, String name, long time, Level level,
			Object message, Throwable throwable) {
		if (!logOpen || mWriter == null) {
			return;
		}
		if (getFormatter() != null) {
			mWriter.println(getFormatter().format(clientID, name, time, level, message, throwable));
		} else {
			mWriter.println(message);
		}
		mWriter.flush();
	}

	@Override
	public synchronized long getLogSize() {
		return mLogFile == null ? -1 : mLogFile.length();
	}
}
