/*
 * Thin static wrappers that pass the tag and text straight to the matching android.util.Log level.
 */
package com.briveto.jiankang.until;

import android.util.Log;

/**
 * 日志输出，统一走 android.util.Log
 */
public class LLog {

	public static void d(String tag, String text) {
		Log.d(tag, text);
	}

	public static void i(String tag, String text) {
		Log.i(tag, text);
	}

	public static void e(String tag, String text) {
		Log.e(tag, text);
	}
}
