/*
 * Configures log4j once when the class loads and offers static logging methods backed by one
 * eagerly created instance. The constructor creates the log directory under the user's home and
 * loads log4j.properties from this class's package. It then rewrites '~' in each property whose
 * key ends in '.File' to that directory's canonical path before applying the properties. General
 * messages go to the logger named after this class. pgSignal writes readings to the separate
 * 'pg.signal.level' logger, so the configuration can route them on their own.
 */
package com.fc2.pow2p.pgnet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * log4jを用いたロガー。
 * 設定ファイル中の "File" プロパティの "~" はログディレクトリに置き換えられる。
 */
public class PGLog {

	/**
	 * Created during class initialisation, so the first call to any static method configures log4j
	 * before anything is logged.
	 */
	private static final PGLog logger_ = new PGLog();
	
	private final Logger logger;

	private final Logger signalLevelLogger;

	public PGLog getInstance() {
		return logger_;
	}
	public static void main(String[] args) {
		try {
			logger_.logger.debug("It's debug log");
			PGLog.debug("It is a debug log 2");
			logger_.logger.info("It's info log");
			logger_.logger.warn("It's warn log");
			logger_.logger.error("It's error log", new RuntimeException());
			logger_.logger.fatal("It's fatal log");
			test2();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void test2() {
		PGLog.info("test2");
	}
	
	private PGLog() {
		String userHome = System.getProperty("user.home");

		File baseDir = new File(userHome, "Radidas");

		File subDirLog = new File(baseDir, "log");

		// ディレクトリセットを作っておく。
		if (!subDirLog.isDirectory()) {
			// Created before configuring, so that file paths rewritten into this directory point
			// at a directory that exists.
			subDirLog.mkdirs();
		}

		logger = Logger.getLogger(this.getClass());
		signalLevelLogger = Logger.getLogger("pg.signal.level");

		Properties log4jProperties = new Properties();
		try {
			String logDirPath = subDirLog.getCanonicalPath();

			try (InputStream in = PGLog.class.getResourceAsStream("log4j.properties")) {
				log4jProperties.load(in);
			}

			for (Iterator i = log4jProperties.keySet().iterator(); i.hasNext();) {
				String k = (String) i.next();
				int lp = k.lastIndexOf(".");
				// For a key without a dot, lp is -1 and substring(0) returns the whole key, so the
				// lp check below skips it.
				String sub = k.substring(lp+1);
				if (lp == -1 || !"File".equals(sub)) {
					continue;
				}
				String value = log4jProperties.getProperty(k);
				if (value.indexOf('~') != -1) {
					// quoteReplacement keeps backslashes and dollar signs in the path literal;
					// each '~' is replaced, so '~/pg.log' becomes the log directory path followed
					// by '/pg.log'.
					log4jProperties.setProperty(k, value.replaceAll("~",
							Matcher.quoteReplacement(logDirPath)));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Also runs after an IOException, using whatever properties had been loaded by then.
		PropertyConfigurator.configure(log4jProperties);
	}

	public static void trace(Object msg) {
		if (logger_.logger.isTraceEnabled()) {
			logger_.logger.trace(msg);
		}
	}

	public static void debug(Object msg) {
		if (logger_.logger.isDebugEnabled()) {
			logger_.logger.debug(msg);
		}
	}

	public static void info(Object msg) {
		logger_.logger.info(msg);
	}

	public static void warn(Object msg) {
		logger_.logger.warn(msg);
	}

	public static void error(Object msg) {
		logger_.logger.error(msg);
	}

	public static void fatal(Object msg) {
		logger_.logger.fatal(msg);
	}

	public static void trace(Object msg, Throwable t) {
		if (logger_.logger.isTraceEnabled()) {
			logger_.logger.trace(msg, t);
		}
	}

	public static void debug(Object msg, Throwable t) {
		if (logger_.logger.isDebugEnabled()) {
			logger_.logger.debug(msg, t);
		}
	}

	public static void info(Object msg, Throwable t) {
		if (logger_.logger.isInfoEnabled()) {
			logger_.logger.info(msg, t);
		}
	}

	public static void warn(Object msg, Throwable t) {
		logger_.logger.warn(msg, t);
	}

	public static void error(Object msg, Throwable t) {
		logger_.logger.error(msg, t);
	}

	public static void fatal(Object msg, Throwable t) {
		logger_.logger.fatal(msg, t);
	}

	/**
	 * Logged at info level on the signal logger, so its output depends on that logger's own
	 * configuration.
	 */
	public static void pgSignal(Number uSv) {
		logger_.signalLevelLogger.info(uSv);
	}
}
