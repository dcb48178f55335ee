package com.talvora.sdk.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.AbstractAppender;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static logging facade over microlog4android. Loggers are cached by tag. Debug mode is on while a
 * flag file exists on external storage, and that file is checked on every log call.
 */
public class RLog {
	
	/** 日志路径，相对于外部存储器的根路径. */
	private static final String		LOG_DIR					= ".talvora" + File.separator + "Log";
	/**
	 * Looked up under external storage root + LOG_DIR. Creating or deleting the file takes effect
	 * on the next log call, without a restart.
	 */
	private static final String		DEBUG_FLAG_FILE			= "DEBUG_FLAG"; // 若该flag文件存在，则代表开启debug模式
	
	private static Logger			sRootLogger;
	private static final ConcurrentHashMap<String, Logger>
									sLoggers = new ConcurrentHashMap<String, Logger>();

	/**
	 * Always set once the static initializer has run, either from the `ps` output or from the
	 * fallback name.
	 */
	private static String			sCurPkgName; // 当前应用包名，用于生成每条log的ClientID
	
	// 输出到Android Log的appender
	private static final RLogCatAppender	sRLogCatAppender = new RLogCatAppender();
	
	static {
		// 初始化包名
		initPkgName();
		// 将默认输出设置为Android Log
		initAppender();
	}
	
	/**
	 * Runs `ps` and takes the last space-separated field of the first line that contains "app_"
	 * and has this pid in its PID column, the second one. If no line matches or `ps` throws
	 * IOException, the fallback name is used.
	 */
	private static void initPkgName() {
		boolean isFind = false;
		try {
			String pid = android.os.Process.myPid() + "";
			ProcessBuilder cmd;
			String[] args={"ps"};
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));  
			String lineString;
			while(((lineString = br.readLine())) != null) {
				if(lineString.contains("app_") && pid.equals(lineString.trim().split(" +")[1])) {
					// Splits on single spaces; only the last field, the process name column, is
					// used.
					String[] splitedStrings = lineString.split(" ");
					sCurPkgName = splitedStrings[splitedStrings.length - 1];
					isFind = true;
					break;
				}
			}
		} catch (IOException e) {
			// Do nothing
		}
		
		if(!isFind) {
			//如果以上方法拿不到包名，则用这个
			sCurPkgName = "com.talvora.homelesslog";
		}
	}
	
	private static void initAppender() {
		sRLogCatAppender.setFormatter(new RLogCatFormatter());
	}
	
	/**
	 * Evaluated on every log call through setupLogger, so each call touches the file system.
	 */
	private static boolean isDebug() {
		File debugFlagFile = new File(Environment.getExternalStorageDirectory() + File.separator + LOG_DIR, DEBUG_FLAG_FILE);
		return debugFlagFile.exists();
	}
	
	/**
	 * 输出Error级别日志.
	 * @param msg 日志消息
	 */
	public static void e(String msg) {
		getRootLogger().error(msg);
	}
	
	/**
	 * 输出Error级别日志.
	 * @param t {@link Throwable Throwable}
	 */
	public static void e(Throwable t) {
		getRootLogger().error("", t);
	}
	
	/**
	 * 输出Error级别日志.
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void e(String msg, Throwable t) {
		getRootLogger().error(msg, t);
	}
	
	/**
	 * 输出Error级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 */
	public static void e(String tag, String msg) {
		getLogger(tag).error(msg);
	}
	
	/**
	 * 输出Error级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void e(String tag, String msg, Throwable t) {
		getLogger(tag).error(msg, t);
	}
	
	/**
	 * 输出Warn级别日志.
	 * @param msg 日志消息
	 */
	public static void w(String msg) {
		getRootLogger().warn(msg);
	}
	
	/**
	 * 输出Warn级别日志.
	 * @param t {@link Throwable Throwable}
	 */
	public static void w(Throwable t) {
		getRootLogger().warn("", t);
	}
	
	/**
	 * 输出Warn级别日志.
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void w(String msg, Throwable t) {
		getRootLogger().warn(msg, t);
	}
	
	/**
	 * 输出Warn级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 */
	public static void w(String tag, String msg) {
		getLogger(tag).warn(msg);
	}
	
	/**
	 * 输出Warn级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void w(String tag, String msg, Throwable t) {
		getLogger(tag).warn(msg, t);
	}
	
	/**
	 * 输出Info级别日志.
	 * @param msg 日志消息
	 */
	public static void i(String msg) {
		getRootLogger().info(msg);
	}
	
	/**
	 * 输出Info级别日志.
	 * @param t {@link Throwable Throwable}
	 */
	public static void i(Throwable t) {
		getRootLogger().info("", t);
	}
	
	/**
	 * 输出Info级别日志.
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void i(String msg, Throwable t) {
		getRootLogger().info(msg, t);
	}
	
	/**
	 * 输出Info级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 */
	public static void i(String tag, String msg) {
		getLogger(tag).info(msg);
	}
	
	/**
	 * 输出Info级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void i(String tag, String msg, Throwable t) {
		getLogger(tag).info(msg, t);
	}
	
	/**
	 * 输出Debug级别日志.
	 * @param msg 日志消息
	 */
	public static void d(String msg) {
		getRootLogger().debug(msg);
	}
	
	/**
	 * 输出Debug级别日志.
	 * @param t {@link Throwable Throwable}
	 */
	public static void d(Throwable t) {
		getRootLogger().debug("", t);
	}
	
	/**
	 * 输出Debug级别日志.
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void d(String msg, Throwable t) {
		getRootLogger().debug(msg, t);
	}
	
	/**
	 * 输出Debug级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 */
	public static void d(String tag, String msg) {
		getLogger(tag).debug(msg);
	}
	
	/**
	 * 输出Debug级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void d(String tag, String msg, Throwable t) {
		getLogger(tag).debug(msg, t);
	}
	
	/**
	 * 输出Verbose级别日志.
	 * @param msg 日志消息
	 */
	public static void v(String msg) {
		getRootLogger().trace(msg);
	}
	
	/**
	 * 输出Verbose级别日志.
	 * @param t {@link Throwable Throwable}
	 */
	public static void v(Throwable t) {
		getRootLogger().trace("", t);
	}
	
	/**
	 * 输出Verbose级别日志.
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void v(String msg, Throwable t) {
		getRootLogger().trace(msg, t);
	}
	
	/**
	 * 输出Verbose级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 */
	public static void v(String tag, String msg) {
		getLogger(tag).trace(msg);
	}
	
	/**
	 * 输出Verbose级别日志.
	 * @param tag Logger name
	 * @param msg 日志消息
	 * @param t {@link Throwable Throwable}
	 */
	public static void v(String tag, String msg, Throwable t) {
		getLogger(tag).trace(msg, t);
	}
	
	/**
	 * The client ID is set once, when the root logger is created. The level is re-applied on every
	 * call so the debug flag file is honoured each time.
	 */
	private static Logger getRootLogger() {
		if(sRootLogger == null) {
			// 默认日志对象的名字设置为空
			sRootLogger = LoggerFactory.getLogger();
			// 设置线程ID
			setupClientID(sRootLogger);
		}
		
		// 重新设置级别等
		setupLogger(sRootLogger);
		
		return sRootLogger;
	}
	
	/**
	 * A null or empty tag maps to the root logger. Any other tag gets its own logger, created once
	 * and then cached in sLoggers.
	 */
	private static Logger getLogger(String tag) {
		Logger logger;
		if(TextUtils.isEmpty(tag)) {
			// tag为空，则供应默认本应用的Logger对象
			logger = getRootLogger();
		} else {
			logger = sLoggers.get(tag);
			if(logger != null) {
				// 缓存中已有该Logger对象
				
				// 重新设置级别等
				setupLogger(logger);
			} else {
				// 缓存中无该Logger对象，则获取一个
				logger = LoggerFactory.getLogger(tag);
				// 设置线程ID
				setupClientID(logger);
				// 重新设置级别等
				setupLogger(logger);
				
				// 根据tag缓存
				sLoggers.put(tag, logger);
			}
		}
		
		return logger;
	}
	
	/**
	 * Example: with package com.talvora.tvplay, a logger named "Net" gets "TVPLAY-Net". An
	 * unnamed logger gets just "TVPLAY".
	 */
	private static void setupClientID(Logger logger) {
		// 设置Logger的ClientID
		if(TextUtils.isEmpty(logger.getName())) {
			// logger的name为空，则ClientID只设置本应用包名
			logger.setClientID(generateIDFromPkgName());
		} else {
			// logger的name不为空，则ClientID设置本应用包名和logger的name
			logger.setClientID(generateIDFromPkgName() + "-" + logger.getName());
		}
	}
	
	/**
	 * Debug on: level TRACE and output added to logcat. Debug off: level DEBUG only. This branch
	 * neither removes nor closes the logcat appender, so an appender added earlier stays attached.
	 */
	private static void setupLogger(Logger logger) {
		if(isDebug()) {
			logger.setLevel(Level.TRACE);
			// 加入默认输出，默认输出为RLogCatAppender
			logger.addAppender(sRLogCatAppender);
			
			// 打开logcat appender
			try {
				// open() only sets a flag, so this just makes sure the logcat appender passes
				// messages through.
				if(!sRLogCatAppender.isLogOpen()) {
					sRLogCatAppender.open();
				}
			} catch (IOException e) {
				// Do nothing
			}
		} else {
			logger.setLevel(Level.DEBUG);
		}
	}
	
	/**
	 * Takes the segment after the last dot and upper-cases it: "com.talvora.tvplay" becomes
	 * "TVPLAY". A name with no dot is upper-cased whole. toUpperCase uses the default locale.
	 */
	private static String generateIDFromPkgName() {
		// 根据包名提取最后一段
		// 类似com.talvora.tvplay这样的包名，
		// 就提取TVPLAY作为threadID
		String[] splitedStrings = sCurPkgName.split("\\.");
		
		return splitedStrings[splitedStrings.length - 1].toUpperCase();
	}
	
	/**
	 * File appender whose directory is <external storage>/.talvora/Log/<package name>. It
	 * re-creates its log file if the file disappears.
	 */
	private static class RFileAppender extends FileAppender {
		
		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.FileAppender#getExternalStorageDirectory()
		 */
		@Override
		protected synchronized File getExternalStorageDirectory() {
			File externalStorageDir = super.getExternalStorageDirectory();
			
			File logDir;
			// Null means no external storage; confirmLogFileOK treats that as "skip logging".
			if(externalStorageDir == null) {
				logDir = null;
			} else {
				logDir = new File(externalStorageDir.getAbsoluteFile() + File.separator + LOG_DIR + File.separator + sCurPkgName);
				// The mkdirs result is not checked; an already existing directory is fine.
				logDir.mkdirs();
			}
			
			return logDir;
		}
		
		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.FileAppender#doLog(java.lang.String, java.lang.String, long, com.google.code.microlog4android.Level, java.lang.Object, java.lang.Throwable)
		 */
		@Override
		public synchronized void doLog(String clientID, String name, long time,
				Level level, Object message, Throwable throwable) {
			// If the log file cannot be confirmed or re-created, the message is dropped silently
			// instead of throwing.
			if(!confirmLogFileOK()) {
				return;
			}
			super.doLog(clientID, name, time, level, message, throwable);
		}
		
		/**
		 * Reopens the file when it is missing, for example after it was deleted from outside.
		 * Returns false when storage is absent or when the reopen still leaves no existing file;
		 * an IOException from close or open is swallowed.
		 */
		private boolean confirmLogFileOK() {
			boolean result = true;
			if((getLogFile() == null || !getLogFile().exists())) {
				try {
					close();
					if(getExternalStorageDirectory() == null) {
						return false;
					}
					open();
				} catch (IOException e) {
					// Do nothing
				} 
				
				if(getLogFile() == null || !getLogFile().exists()) {
					result = false;
				}
			}
			return result;
		}
		
	}
	
	/**
	 * Sends messages to Android logcat with the client ID as the logcat tag. Messages are dropped
	 * while the appender is not open or has no formatter. FATAL is logged as error; OFF and
	 * unknown levels are dropped.
	 */
	private static class RLogCatAppender extends AbstractAppender {
		
		private boolean mIsOpen;
		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.AbstractAppender#clear()
		 */
		@Override
		public void clear() {
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.AbstractAppender#close()
		 */
		@Override
		public void close() throws IOException {
			mIsOpen = false;
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.AbstractAppender#doLog(java.lang.String, java.lang.String, long, com.google.code.microlog4android.Level, java.lang.Object, java.lang.Throwable)
		 */
		@Override
		public void doLog(String clientID, String name, long time, Level level,
				Object message, Throwable throwable) {
			if(!mIsOpen) {
				return;
			}
			
			if(getFormatter() != null) {
				switch (level) {
				case TRACE:
					Log.v(clientID, getFormatter().format(clientID, name, time, level, message, throwable));
					break;
				case DEBUG:
					Log.d(clientID, getFormatter().format(clientID, name, time, level, message, throwable));
					break;
				case INFO:
					Log.i(clientID, getFormatter().format(clientID, name, time, level, message, throwable));
					break;
				case WARN:
					Log.w(clientID, getFormatter().format(clientID, name, time, level, message, throwable));
					break;
				case ERROR:
				case FATAL:
					Log.e(clientID, getFormatter().format(clientID, name, time, level, message, throwable));
					break;
				case OFF:
				default:
					break;
				}
			}
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.AbstractAppender#getLogSize()
		 */
		@Override
		public long getLogSize() {
			// Logcat has no measurable size, so -1 is returned.
			return -1;
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.appender.AbstractAppender#open()
		 */
		@Override
		public void open() throws IOException {
			mIsOpen = true;
		}
		
	}
	
	/**
	 * Output shape: "TVPLAY [INFO] [2000-01-01 12:00:00.000+0800]", then a newline, the message,
	 * and an optional stack trace. The timestamp is taken at format time, not from the time
	 * argument.
	 */
	private static class RFileFormatter implements com.google.code.microlog4android.format.Formatter {
		
		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.format.Formatter#format(java.lang.String, java.lang.String, long, com.google.code.microlog4android.Level, java.lang.Object, java.lang.Throwable)
		 */
		@Override
		public String format(String clientID, String name, long time,
				Level level, Object message, Throwable t) {
			StringBuilder sb = new StringBuilder();
			sb.append(clientID);
			sb.append(" [" + level + "]");
			// A new SimpleDateFormat is created per call because that class is not thread-safe, so
			// no instance is shared.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
			sb.append(" [" + sdf.format(new Date()) + "]\n");
			sb.append(message);
			if (t != null) {
				sb.append("\n");
				sb.append(Log.getStackTraceString(t));
			}
			
			return sb.toString();
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.format.Formatter#getPropertyNames()
		 */
		@Override
		public String[] getPropertyNames() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.format.Formatter#setProperty(java.lang.String, java.lang.String)
		 */
		@Override
		public void setProperty(String name, String value) {
		}
		
	}
	
	/**
	 * Message and stack trace only; logcat records the tag, time and level itself.
	 */
	private static class RLogCatFormatter implements com.google.code.microlog4android.format.Formatter {
		
		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.format.Formatter#format(java.lang.String, java.lang.String, long, com.google.code.microlog4android.Level, java.lang.Object, java.lang.Throwable)
		 */
		@Override
		public String format(String clientID, String name, long time,
				Level level, Object message, Throwable t) {
			StringBuilder sb = new StringBuilder();
			// A null message is left out, like an empty one. Throwable-only calls pass "", so their
			// output is a newline followed by the stack trace.
			if(message != null && !TextUtils.isEmpty(message.toString())) {
				sb.append(message);
			}
			if (t != null) {
				sb.append("\n");
				sb.append(Log.getStackTraceString(t));
			}
			
			return sb.toString();
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.format.Formatter#getPropertyNames()
		 */
		@Override
		public String[] getPropertyNames() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.google.code.microlog4android.format.Formatter#setProperty(java.lang.String, java.lang.String)
		 */
		@Override
		public void setProperty(String name, String value) {
		}
		
	}
	
}
