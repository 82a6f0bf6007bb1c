/*
 * Static logger writing to standard error: error always prints, while debug, info, trace and warn
 * print only when debugEnabled is true.
 */
package com.wd.jni;

public class logger
{
	public static boolean debugEnabled;

	public static void debug(String msg)
	{
		if (!debugEnabled) {
			return;
		}
		System.err.println(msg);
	}

	public static void error(String msg) {
		System.err.println(msg);
	}

	public static void info(String msg) {
		if (!debugEnabled) {
			return;
		}
		System.err.println(msg);
	}

	public static void trace(String msg) {
		if (!debugEnabled) {
			return;
		}
		System.err.println(msg);
	}

	public static void warn(String msg) {
		if (!debugEnabled) {
			return;
		}
		System.err.println(msg);
	}
}
