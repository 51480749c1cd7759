// Stand-in for the SafeDK log hook of the ad SDK: it only logs.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
	public static void d(String message) {
		Log.d("SafeDK", message);
	}
}
