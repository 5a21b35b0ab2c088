package com.taldelor.api360.utils;

import android.util.Log;

/**
 * The SDK's log, written to the Android log. An empty tag is logged under "api360".
 */
public final class Logger {
    private static final String TAG = "api360";

    private Logger() {
    }

    public static void log(String tag, String message) {
	Log.i(tag(tag), String.valueOf(message));
    }

    public static void debug(String tag, String message) {
	Log.d(tag(tag), String.valueOf(message));
    }

    public static void error(String tag, String message) {
	Log.e(tag(tag), String.valueOf(message));
    }

    private static String tag(String tag) {
	return tag == null || tag.isEmpty() ? TAG : tag;
    }
}
