/*
 * Loads birthday tasks from the database through loadTaskFromDB and checks their days remaining,
 * day counts from birth and base-date text. The four cases are a date still to come this year, one
 * already passed, one without a year and one kept as lunar 8/15. The expected lunar count comes
 * from ICU's DangiCalendar, found by stepping forward day by day from today.
 */
package com.peldatia.android.ddayreminder.task;

import android.content.Context;
import android.database.Cursor;

import com.ibm.icu.util.DangiCalendar;
import com.ibm.icu.util.ULocale;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BirthDayTaskTest {

	/**
	 * Start of today, from getTimeWithoutHour, moved by offset days.
	 */
	private static Calendar day(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(BaseTask.getTimeWithoutHour(cal.getTimeInMillis()));
		cal.add(Calendar.DATE, offset);
		return cal;
	}

	private static int daysTo(Calendar cal) {
		// Rounding absorbs days of 23 or 25 hours where clocks change, which plain division would
		// cut short; 23 hours is 0.96 days and rounds to 1.
		return (int) Math.round((BaseTask.getTimeWithoutHour(cal.getTimeInMillis()) - day(0).getTimeInMillis()) / 86400000.0);
	}

	/**
	 * The date that many years earlier, in "year:month:day"; ymd(day(10), 30) is ten days from
	 * now, thirty years back.
	 */
	private static String ymd(Calendar cal, int years) {
		return String.format(Locale.US, "%d:%d:%d", cal.get(Calendar.YEAR) - years, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
	}

	@Test
	public void nextBirthdayAndAge() {
		Context context = RuntimeEnvironment.getApplication();
		TaskDBHandler db = new TaskDBHandler(context);
		Calendar after = day(10), before = day(-10), noYear = day(3);
		db.insertBirthday("after", "", ymd(after, 30), true, false, "", false);
		db.insertBirthday("before", "", ymd(before, 30), true, false, "", false);
		db.insertBirthday("noYear", "", (noYear.get(Calendar.MONTH) + 1) + ":" + noYear.get(Calendar.DATE), true, false, "", false);
		// false here marks the date as lunar, matching getLunarType below.
		db.insertBirthday("chuseok", "", "1990:8:15", false, false, "", false);  // lunar 8/15
		HashMap<String, BaseTask> tasks = new HashMap<String, BaseTask>();
		Cursor cc = db.select();
		while (cc.moveToNext()) {
			BaseTask task = TaskDBHandler.loadTaskFromDB(cc);
			tasks.put(task.getTitle(), task);
		}
		cc.close();

		// this year's date still to come
		assertEquals(10, BaseTask.getDayCount(tasks.get("after").getRemainTime(null)));
		Calendar born = day(10);
		born.add(Calendar.YEAR, -30);
		// Days from birth count the birth day as day 1, so a birth 10947 days ago gives 1 -
		// (-10947) = 10948.
		assertEquals(1 - daysTo(born), tasks.get("after").getCountDayFromStart(null));
		// this year's date passed: next year's
		before.add(Calendar.YEAR, 1);
		// Already past this year, so the count runs to the same day next year.
		assertEquals(daysTo(before), BaseTask.getDayCount(tasks.get("before").getRemainTime(null)));
		// without year: no age line in the detail
		assertEquals(3, BaseTask.getDayCount(tasks.get("noYear").getRemainTime(null)));
		assertEquals(-1, tasks.get("noYear").getCountDayFromStart(null));
		assertEquals("", tasks.get("noYear").getStringBaseDate());

		// lunar: the first day from today on that is lunar 8/15
		DangiCalendar dangi = new DangiCalendar(com.ibm.icu.util.TimeZone.getTimeZone("Asia/Seoul"), ULocale.KOREA);
		int n = 0;
		do {
			Calendar c = day(n);
			Calendar seoul = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Seoul"));
			seoul.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 12, 0);
			dangi.setTimeInMillis(seoul.getTimeInMillis());
		} while ((dangi.get(DangiCalendar.MONTH) != 7 || dangi.get(DangiCalendar.DATE) != 15) && ++n < 400);
		BaseTask chuseok = tasks.get("chuseok");
		assertEquals(n, BaseTask.getDayCount(chuseok.getRemainTime(null)));
		assertEquals(false, chuseok.getLunarType());
		// The base-date text marks lunar dates with a suffix.
		assertEquals(true, chuseok.getStringBaseDate().endsWith(" (음력)"));
	}
}
