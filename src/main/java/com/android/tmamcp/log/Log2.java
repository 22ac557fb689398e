/*
 * Wraps android.util.Log so every message goes out under one fixed tag, at levels from verbose to
 * error, with fixed prefixes marking event and detail lines.
 */
package com.android.tmamcp.log;

import android.util.Log;

/**
 * TMAMCP 로그
 */
public class Log2 {
	private static final String TAG = "TMAMCP";

	public static void info(String msg) { Log.i(TAG, msg); }

	public static void debug(String msg) { Log.d(TAG, msg); }

	public static void warn(String msg) { Log.w(TAG, msg); }

	public static void error(String msg) { Log.e(TAG, msg); }

	/**
	 * The caller's tag is folded into the text as "tag : msg" because the logcat tag stays fixed.
	 */
	public static void error(String tag, String msg) { Log.e(TAG, tag + " : " + msg); }

	public static void event(String msg) { Log.i(TAG, "[EVENT] " + msg); }

	public static void trace(String msg) { Log.v(TAG, msg); }

	public static void detail(String msg) { Log.v(TAG, "[DETAIL] " + msg); }
}
