/*
 * Declares a callback that builds a view from a bitmap and banner.
 */
package com.peldatia.android.library.dodolapps;

import android.graphics.Bitmap;

public interface GenerateViewInterface {
	public void generateView(Bitmap bitmap, final JsonBanner banner);
}
