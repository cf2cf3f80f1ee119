/*
 * Replacement for com.kirseia.util.Screen, a small utility served by no registry:
 * only the member the app calls, converting dp to pixels by the display's density.
 */
package com.kirseia.util;

import android.content.Context;

public final class Screen {
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}
}
