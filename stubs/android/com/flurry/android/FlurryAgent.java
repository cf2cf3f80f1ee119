/*
 * Stand-in for the Flurry analytics SDK (no served version has these calls).
 * Analytics is the host's service: the sessions the screens open and close are not sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
