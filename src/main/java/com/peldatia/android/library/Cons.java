/*
 * Holds the shared log tag and writes verbose log messages under it.
 */
package com.peldatia.android.library;

import android.util.Log;

public class Cons {
	public static final String TAG = "dodoll";

	public static void log(String msg) {
		Log.v(TAG, msg);
	}
}
