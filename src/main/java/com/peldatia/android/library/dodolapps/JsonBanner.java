/*
 * Banner text data held in four public fields, read and written directly.
 */
package com.peldatia.android.library.dodolapps;

public class JsonBanner {
	public String title;
	public String description;
	public String imageUrl;
	public String linkUrl;
}
