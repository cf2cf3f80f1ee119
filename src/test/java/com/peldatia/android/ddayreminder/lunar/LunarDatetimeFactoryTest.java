package com.peldatia.android.ddayreminder.lunar;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LunarDatetimeFactoryTest {

	/**
	 * SimpleDateFormat uses the default time zone, as getSundate's Calendar does.
	 */
	private static String solar(Calendar cal) {
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	// lunar dates as the app keeps them: DateSave with isLunar == false
	private static DateSave lunar(int y, int m, int d, boolean leap) {
		return new DateSave(y, m, d, false, leap, 0);
	}

	@Test
	public void lunarToSolarOnKnownDates() {
		assertEquals("2025-01-29", solar(lunar(2025, 1, 1, false).getSundate()));
		assertEquals("2024-09-17", solar(lunar(2024, 8, 15, false).getSundate()));
		assertEquals("2023-02-20", solar(lunar(2023, 2, 1, false).getSundate()));
	}

	@Test
	public void leapMonth() {
		assertTrue(lunar(2023, 2, 1, true).isLeapMonth());
		assertEquals("2023-03-22", solar(lunar(2023, 2, 1, true).getSundate()));
		// 2024 has no leap 2nd month: the ordinary month is taken
		assertFalse(lunar(2024, 2, 1, true).isLeapMonth());
		// A leap request for a year without that leap month gives the same solar date as the
		// ordinary month.
		assertEquals(solar(lunar(2024, 2, 1, false).getSundate()), solar(lunar(2024, 2, 1, true).getSundate()));
	}

	@Test
	public void invalidLunarDay() {
		// lunar 2024-01 has 29 days (2024-02-10 .. 2024-03-09)
		assertTrue(lunar(2024, 1, 29, false).isValid());
		assertFalse(lunar(2024, 1, 30, false).isValid());
		assertEquals(29, lunar(2024, 1, 1, false).getMaxDay());
		// The fallback above still counts as invalid.
		assertFalse(lunar(2024, 2, 1, true).isValid());
	}

	@Test
	public void nthWeekdayOfMonth() {
		// the 2nd Sunday of May (week 7 = "sun" in DateSave.weekString), as event dates keep it
		assertEquals("2027-05-09", solar(new DateSave(2027, 5, 2, true, false, 7).getSundate()));
	}

	@Test
	public void nextYearOfLunarDate() {
		// Chuseok 2024 -> Chuseok 2025, for yearly lunar repeats
		Calendar chuseok = lunar(2024, 8, 15, false).getSundate();
		// The result is the solar date of the same lunar day in the following year.
		assertEquals("2025-10-06", solar(LunarDatetimeFactory.getNextLunarDayFromSolarDay(chuseok, false)));
	}
}
