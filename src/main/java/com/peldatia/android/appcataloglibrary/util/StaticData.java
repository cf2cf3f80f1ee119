/*
 * Holds the catalog library's shared constants: the content provider URI, server URL prefixes,
 * intent extra keys and an update threshold. It also offers stateless helpers that bucket the
 * screen density, convert between pixels and dp, and map a locale string to the server's locale
 * code.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

public class StaticData {
	//DB
	public static final String 	CP_AUTHORITY 		= "com.peldatia.android.appinventory.db";
	public static final Uri		CONTENT_URI 		= Uri.parse("content://"+CP_AUTHORITY+"/appdata");

	//URL
	public static final String 	BASE_URL 			= "https://api.store-listing.example";
	public static final String 	TARGET_VERSION 	= "/1";

	/**
	 * Both URLs end with an open query parameter, so callers append the package name or locale
	 * value directly.
	 */
	public static final String	VERSION_CHECK_URL	= BASE_URL+ TARGET_VERSION+"/app/lastUpdated?packageName=";
	public static final String 	APP_LIST_URL 		= BASE_URL+ TARGET_VERSION+"/app/list?locale=";

	//Intent Variables
	public static final String  INTENT_SUCCESS	= "success";
	public static final String  INTENT_HEIGHT 	= "height";

	//List Update Threshold
	public static final long	UPDATE_TH			= 10000;

	//DPI Size
	public static int getDensity(Activity act) {
		DisplayMetrics displaymetrics = new DisplayMetrics();

		act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Rounds densityDpi up to the next standard bucket. For example, 213 returns HIGH (240),
		// 320 returns XHIGH, anything above XHIGH such as 400 returns XXHIGH, and 120 or lower
		// returns LOW.
		if( displaymetrics.densityDpi > DisplayMetrics.DENSITY_LOW){
			if(displaymetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM){
				return DisplayMetrics.DENSITY_MEDIUM;
			}else if(displaymetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH){
				return DisplayMetrics.DENSITY_HIGH;
			}else if(displaymetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH){
				return DisplayMetrics.DENSITY_XHIGH;
			}else{
				return DisplayMetrics.DENSITY_XXHIGH;
			}
		}else{
			return DisplayMetrics.DENSITY_LOW;
		}

	}

	//PIXEL to DP
	public static float dpFromPx(final Context context, final float px) {
		// density is the dp scale factor, so at density 2.0 a 100 px length gives 50 dp; pxFromDp
		// multiplies by the same factor.
		return px / context.getResources().getDisplayMetrics().density;
	}

	//DP to PIXEL
	public static float pxFromDp(final Context context, final float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	//Locale
	public static String convertLocale(String str){
		String ret;

		// str must be non-null. Only ko and ja match on the language part alone. Chinese needs the
		// full lowercased tag, so "zh_CN" gives zh-CN while "zh_HK" or bare "zh" falls back to
		// en-US.
		str = str.toLowerCase();
		int idx = str.indexOf("_");
		String str2;
		if(idx != -1) str2 = str.substring(0,idx);
		else str2 = str;

		if(str2.equals("ko")) ret = "ko-KR";
		else if(str2.equals("ja")) ret = "ja-JP";
		else if(str.equals("zh_cn")) ret = "zh-CN";
		else if(str.equals("zh_tw")) ret = "zh-TW";
		else ret = "en-US";

		return ret;
	}

}
