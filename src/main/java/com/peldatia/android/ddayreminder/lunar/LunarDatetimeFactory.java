package com.peldatia.android.ddayreminder.lunar;

import com.ibm.icu.util.DangiCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.util.Calendar;

/**
 * Korean lunar calendar, computed by ICU's DangiCalendar (its EXTENDED_YEAR is the solar year the lunar year starts in).
 */
public class LunarDatetimeFactory {

	private static final String ZONE = "Asia/Seoul";

	private static DangiCalendar getDangi(int year, int month, int day, boolean leap){
		DangiCalendar dangi = new DangiCalendar(TimeZone.getTimeZone(ZONE), ULocale.KOREA);
		dangi.clear();
		dangi.set(DangiCalendar.EXTENDED_YEAR, year);
		dangi.set(DangiCalendar.MONTH, month - 1);
		dangi.set(DangiCalendar.IS_LEAP_MONTH, leap ? 1 : 0);
		dangi.set(DangiCalendar.DATE, day);
		return dangi;
	}

	/**
	 * @return solar date of the lunar date. a leap month the year lacks is taken as the ordinary month.
	 */
	public static Calendar getLunarDay(int year, int month, int day, boolean leap){
		DangiCalendar dangi = getDangi(year, month, day, leap && isLeapMonth(year, month));
		Calendar seoul = Calendar.getInstance(java.util.TimeZone.getTimeZone(ZONE));
		seoul.setTimeInMillis(dangi.getTimeInMillis());
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(seoul.get(Calendar.YEAR), seoul.get(Calendar.MONTH), seoul.get(Calendar.DATE));
		return cal;
	}

	public static boolean validate(int year, int month, int day, boolean leap){
		DangiCalendar dangi = getDangi(year, month, day, leap);
		return dangi.get(DangiCalendar.EXTENDED_YEAR) == year && dangi.get(DangiCalendar.MONTH) == month - 1
				&& dangi.get(DangiCalendar.IS_LEAP_MONTH) == (leap ? 1 : 0) && dangi.get(DangiCalendar.DATE) == day;
	}

	/** the lunar year has a leap month after this month */
	public static boolean isLeapMonth(int year, int month){
		return validate(year, month, 1, true);
	}

	/**
	 * @return solar date of the same lunar month and day one lunar year later.
	 */
	public static Calendar getNextLunarDayFromSolarDay(Calendar solar, boolean leap){
		Calendar seoul = Calendar.getInstance(java.util.TimeZone.getTimeZone(ZONE));
		seoul.clear();
		seoul.set(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH), solar.get(Calendar.DATE), 12, 0);
		DangiCalendar dangi = new DangiCalendar(TimeZone.getTimeZone(ZONE), ULocale.KOREA);
		dangi.setTimeInMillis(seoul.getTimeInMillis());
		return getLunarDay(dangi.get(DangiCalendar.EXTENDED_YEAR) + 1, dangi.get(DangiCalendar.MONTH) + 1,
				dangi.get(DangiCalendar.DATE), leap);
	}
}
