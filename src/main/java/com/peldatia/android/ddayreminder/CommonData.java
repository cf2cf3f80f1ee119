package com.peldatia.android.ddayreminder;

import java.util.Locale;

public class CommonData {

	/**
	 * ordinal of n: "1st", "2nd", "3rd", "4th" ... (e.g. "2nd Sunday of May")
	 */
	public static String getOrdinal(int n, Locale locale){
		String suffix = "th";
		// 11, 12 and 13 keep "th" (112th); otherwise the last digit decides: 22 gives "22nd".
		if(n % 100 < 11 || n % 100 > 13){
			switch(n % 10){
			case 1: suffix = "st"; break;
			case 2: suffix = "nd"; break;
			case 3: suffix = "rd"; break;
			}
		}
		return String.format(locale, "%d%s", n, suffix);
	}
}
