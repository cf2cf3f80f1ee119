/*
 * Robolectric tests that drive TaskAddActivity, TaskDetailActivity and the picker activities by
 * clicks, typed numbers and touch presses, then check the saved database row, toasts, alarms and
 * notifications. pick() clicks a host button and builds the activity that button started for
 * result. back() clicks the picker's button and feeds the picker's result intent to the host, so
 * the two must be called in that order around any picker input. row() and count() reopen the
 * database to read what a save stored, and several tests rely on row ids following insert order.
 * The static alarm singleton and ReminderMainActivity.updateList are reset before each test
 * because they outlive a single test.
 */
package com.peldatia.android.ddayreminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.lunar.DateSave;
import com.peldatia.android.ddayreminder.picker.DatePicker;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.task.RepeatTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding, seeing, modifying and deleting tasks through TaskAddActivity, TaskDetailActivity and the pickers. */
@RunWith(RobolectricTestRunner.class)
public class TaskAddActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Reflection reaches the private static field of ReminderAlarm under this spelling and
		// clears it.
		Field f = ReminderAlarm.class.getDeclaredField("remiderAlarm");
		f.setAccessible(true);
		f.set(null, null); // the singleton would keep an earlier test's context
		// Clears the static flag so that the assertion in addsDDay sees only this test's save.
		ReminderMainActivity.updateList = false;
	}

	@Test
	public void addsDDay() {
		TaskAddActivity add = add(R.id.layout_task_dday);
		text(add, R.id.add_task_edit_title, "Exam");
		Activity picker = pick(add, R.id.btn_date_set);
		press(picker, R.id.date_pick_btn_day_plus, 3);
		back(add, picker, R.id.date_pick_btn_save);
		save(add);

		// The row columns come back as stored strings joined by '|': task type 1, the title, a
		// start date three days ahead and the lunar column.
		assertEquals("1|Exam|" + day(3) + "|true", row("task_type", "title", "start", "lunar"));
		assertEquals("Exam has been added.", ShadowToast.getTextOfLatestToast());
		assertTrue(ReminderMainActivity.updateList);
		// A save schedules an alarm with AlarmManager, which the shadow records.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue(add.isFinishing());
		ReminderMainActivity main = Robolectric.buildActivity(ReminderMainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		// getView with a null convert view builds a fresh row from the adapter without any layout
		// pass.
		assertEquals("Exam D- 3", shown(list.getAdapter().getView(0, null, list), R.id.item_title, R.id.item_time_prefix, R.id.item_remain_time));
	}

	@Test
	public void addsBirthday() {
		TaskAddActivity add = add(R.id.layout_task_birth);
		text(add, R.id.add_task_edit_title, "Mom");
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DATE, 10);
		Activity picker = pick(add, R.id.btn_date_set);
		type(picker, R.id.date_pick_edit_year, 1992);
		type(picker, R.id.date_pick_edit_month, next.get(Calendar.MONTH) + 1);
		type(picker, R.id.date_pick_edit_day, next.get(Calendar.DATE));
		back(add, picker, R.id.date_pick_btn_save);
		save(add);

		// The stored start keeps the typed year 1992 with the month and day of the coming
		// occurrence.
		String start = "1992:" + (next.get(Calendar.MONTH) + 1) + ":" + next.get(Calendar.DATE);
		assertEquals("0|Mom|" + start + "|true", row("task_type", "title", "start", "lunar"));
		Activity detail = detail();
		assertEquals("Mom D- 10 " + fmt(R.string.add_date_string, 10), shown(detail,
				R.id.detail_text_title, R.id.text_day_prefix, R.id.detail_text_target_string, R.id.detail_text_target_date));
		Calendar birth = Calendar.getInstance();
		birth.set(1992, next.get(Calendar.MONTH), next.get(Calendar.DATE));
		// The expected count is the rounded number of whole days since birth plus one, so the
		// birth day itself is day 1. A birth yesterday would give 2.
		long days = Math.round((System.currentTimeMillis() - birth.getTimeInMillis()) / 86400000.0) + 1;
		assertEquals(days + " days since birth", shown(detail, R.id.detail_text_extra_target_d));
	}

	@Test
	public void addsAnniversaryAndMeetDay() {
		TaskAddActivity add = add(R.id.layout_task_anniversary);
		text(add, R.id.add_task_edit_title, "Wedding");
		Activity picker = pick(add, R.id.btn_date_set);
		picker.findViewById(R.id.btn_set_picker_type).performClick(); // D+N calculator
		// D+100 counted from today puts the start date 99 days ago, because the start is day 1.
		type(picker, R.id.edit_text_count, 100);
		back(add, picker, R.id.date_pick_btn_save);
		add.findViewById(R.id.layout_repeat_100).performClick(); // 100-day cycle on, yearly is on
		save(add);
		// repeat_type 96 is 0x20 plus 0x40. Judging by the other saves in this file, 0x20 alone is
		// the 100-day cycle and 0x40 alone is yearly.
		assertEquals("5|" + day(-99) + "|96", row("task_type", "start", "repeat_type"));
		BaseTask wedding = BaseTask.findTask(app, Integer.parseInt(row("_id")));
		assertEquals("Wedding 100th day", wedding.getTitleWithDDay());
		// Today is the 100th day, so nothing remains.
		assertEquals(0, BaseTask.getDayCount(wedding.getRemainTime(null)));

		add = add(R.id.layout_task_meet);
		text(add, R.id.add_task_edit_title, "Us");
		picker = pick(add, R.id.btn_date_set);
		// One year back and three days ahead gives a start a little under a year ago.
		press(picker, R.id.date_pick_btn_year_minus, 1);
		press(picker, R.id.date_pick_btn_day_plus, 3);
		back(add, picker, R.id.date_pick_btn_save);
		save(add); // yearly only
		assertEquals("6|64", row("task_type", "repeat_type"));
		BaseTask meet = BaseTask.findTask(app, Integer.parseInt(row("_id")));
		assertEquals("Us 1 year", meet.getTitleWithDDay());
		Calendar next = Calendar.getInstance();
		next.add(Calendar.YEAR, -1);
		next.add(Calendar.DATE, 3);
		next.add(Calendar.YEAR, 1); // the first yearly day after the picked one
		assertEquals(new SimpleDateFormat(app.getString(R.string.add_date_string)).format(next.getTime()), meet.getStringTargetDate());
	}

	@Test
	public void nextHundredDayAndAnniversary() { // the start day is day 1
		Calendar before = Calendar.getInstance(), after = Calendar.getInstance();
		before.add(Calendar.YEAR, -3);
		// Whichever of the next 100-day mark and the next anniversary is nearer should be shown.
		before.add(Calendar.DATE, 85); // 3 years in 85 days, the 1100th day after it
		after.add(Calendar.YEAR, -4);
		after.add(Calendar.DATE, -39); // 4 years 39 days ago, the 1600th day to come
		TaskDBHandler db = new TaskDBHandler(app);
		// The start is 200 days ago and counts as day 1, so day 200 was yesterday. The 300th day
		// therefore comes 99 days from today.
		db.insertMeet("Us", "", day(-200), "", 0x20, false); // 100-day only, the 200th day was yesterday
		db.insertAnni("Wedding", "", new DateSave(before).getDateString(), true, false, "", 96, false);
		db.insertAnni("Trip", "", new DateSave(after).getDateString(), true, false, "", 96, false);
		db.close();
		// Moving forward 3 years gives Wedding's coming anniversary, and adding 1599 days gives
		// Trip's 1600th day, since day 1 is the start.
		before.add(Calendar.YEAR, 3);
		after.add(Calendar.DATE, 1599);
		SimpleDateFormat f = new SimpleDateFormat(app.getString(R.string.add_date_string));
		String shown = "";
		// Reads the tasks by ids 1 to 3, relying on ids following insert order.
		for (int i = 1; i <= 3; i++) {
			BaseTask task = BaseTask.findTask(app, i);
			shown += task.getTitleWithDDay() + " " + task.getStringTargetDate() + "|";
		}
		assertEquals("Us 300th day " + fmt(R.string.add_date_string, 99) + "|Wedding 3-year anniversary " + f.format(before.getTime())
				+ "|Trip 1600th day " + f.format(after.getTime()) + "|", shown);
	}

	@Test
	public void addsRepeatingTask() {
		TaskAddActivity add = add(R.id.layout_task_repeat);
		text(add, R.id.add_task_edit_title, "Gym");
		Activity repeat = pick(add, R.id.btn_repeat_range);
		press(repeat, R.id.btn_minus_repeat_base, 1); // month -> week
		press(repeat, R.id.btn_plus_repeat_unit, 1);
		assertEquals("Every 2 week(s)", shown(repeat, R.id.repeat_picker_text_day));
		back(add, repeat, R.id.repeat_picker_btn_close);
		assertEquals("Every 2 week(s)", shown(add, R.id.edit_repeat_range));
		Activity picker = pick(add, R.id.btn_date_set);
		press(picker, R.id.date_pick_btn_day_minus, 3);
		back(add, picker, R.id.date_pick_btn_save);
		save(add);

		// Every 2 weeks is stored as repeat_type 8 with value 2.
		assertEquals("3|Gym|" + day(-3) + "|8|2", row("task_type", "title", "start", "repeat_type", "repeat_val"));
		BaseTask gym = BaseTask.findTask(app, Integer.parseInt(row("_id")));
		// The start was 3 days ago and the task repeats every 14 days, so the next time is 11 days
		// away.
		assertEquals(11, BaseTask.getDayCount(gym.getRemainTime(null)));
	}

	@Test
	public void repeatsOnWeekdays() throws Exception { // the next flagged weekday, not a hang
		Calendar in3 = Calendar.getInstance();
		in3.add(Calendar.DATE, 3);
		int[] flags = {RepeatTask.DAY_SUN, RepeatTask.DAY_MON, RepeatTask.DAY_TUE, RepeatTask.DAY_WED, RepeatTask.DAY_THU, RepeatTask.DAY_FRI, RepeatTask.DAY_SAT};
		TaskDBHandler db = new TaskDBHandler(app);
		// The flags are indexed by DAY_OF_WEEK minus one because Calendar numbers Sunday as 1.
		// Only the weekday three days ahead is flagged.
		db.insertRepeat("Class", "", day(-20), "-1:-1:-1", true, true, false, "", RepeatTask.REPEAT_WEEK_DAYS, flags[in3.get(Calendar.DAY_OF_WEEK) - 1], false);
		db.close();
		final int[] days = {-1};
		// The count runs on a daemon thread joined for at most 20 seconds. If the search never
		// ends, days[0] stays -1 and the assertion fails instead of the test hanging.
		Thread t = new Thread(() -> days[0] = BaseTask.getDayCount(BaseTask.findTask(app, 1).getRemainTime(null)));
		t.setDaemon(true);
		t.start();
		t.join(20000);
		assertEquals(3, days[0]);
	}

	@Test
	public void addsTodo() {
		TaskAddActivity add = add(R.id.layout_task_todo);
		text(add, R.id.add_task_edit_title, "Milk");
		save(add);

		assertEquals("2|Milk|-1:-1:-1", row("task_type", "title", "end"));
		ReminderMainActivity main = Robolectric.buildActivity(ReminderMainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_list);
		View item = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, item.findViewById(R.id.item_todo_check).getVisibility());
		assertEquals(View.GONE, item.findViewById(R.id.item_layout_day).getVisibility());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void addsEvent() {
		TaskAddActivity add = add(R.id.layout_task_event);
		Activity events = pick(add, R.id.btn_date_set);
		ListView list = (ListView) events.findViewById(R.id.list_event_picker);
		// In the ko-rKR locale the event picker offers 8 events.
		assertEquals(8, list.getCount());
		int christmas = position(list, "Christmas");
		list.performItemClick(list.getAdapter().getView(christmas, null, list), christmas, christmas);
		// Button 0 skips the click, because the item click itself set the picker's result.
		back(add, events, 0);
		save(add);

		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The title and the date of Christmas this year come from the event, and the extra column
		// stores "Event7".
		assertEquals("7|Christmas|" + year + ":12:25|Event7", row("task_type", "title", "start", "extra"));
		list = (ListView) pick(add(R.id.layout_task_event), R.id.btn_date_set).findViewById(R.id.list_event_picker);
		// Once saved, an event is no longer offered, so the list shrinks to 7.
		assertEquals(7, list.getCount());
		assertEquals(-1, position(list, "Christmas"));
	}

	@Test
	public void detailShowsTaskAndPinsNotification() {
		insertDDay("Exam", day(5), "Room 3");
		ActivityController<TaskDetailActivity> controller = Robolectric.buildActivity(TaskDetailActivity.class,
				new Intent(app, TaskDetailActivity.class).putExtra("index", Integer.parseInt(row("_id")))).setup();
		TaskDetailActivity detail = controller.get();
		assertEquals("Exam D- 5 " + fmt(R.string.add_date_string, 5) + " Room 3", shown(detail, R.id.detail_text_title,
				R.id.text_day_prefix, R.id.detail_text_target_string, R.id.detail_text_target_date, R.id.detail_text_memo));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pin takes effect when the activity pauses. At that point one notification is posted
		// and noti_fix is saved as "true".
		detail.findViewById(R.id.check_noti_fix).performClick();
		controller.pause();
		assertEquals(1, shadowOf(nm).size());
		assertEquals("true", row("noti_fix"));
		controller.resume();
		detail.findViewById(R.id.check_noti_fix).performClick();
		controller.pause();
		// Unpinning and pausing again removes the notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void modifiesTaskFromDetail() {
		insertDDay("Exam", day(5), "");
		TaskDetailActivity detail = detail();
		// Modify starts TaskAddActivity with the "mod" extra set, and that intent is reused to
		// build the editor.
		Intent intent = menu(detail, "Modify");
		assertTrue(intent.getBooleanExtra("mod", false));
		TaskAddActivity mod = Robolectric.buildActivity(TaskAddActivity.class, intent).setup().get();
		assertEquals("Exam", shown(mod, R.id.add_task_edit_title));
		assertEquals(fmt(R.string.add_date_string, 5), shown(mod, R.id.edit_task_target_date));
		text(mod, R.id.add_task_edit_title, "Final exam");
		save(mod);

		// The save updates row id 1 in place rather than adding a row.
		assertEquals("1|Final exam|" + day(5), row("_id", "title", "start"));
		assertEquals("Final exam has been modified.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void modifiesBirthdayWithoutYear() {
		TaskDBHandler db = new TaskDBHandler(app);
		db.insertBirthday("Kim", "", "7:19", true, false, "", false); // as the add screen saves it
		db.close();
		TaskAddActivity mod = Robolectric.buildActivity(TaskAddActivity.class, menu(detail(), "Modify")).setup().get();
		// A birthday stored without a year is shown as month and day only.
		assertEquals("Jul 19", shown(mod, R.id.edit_task_target_date));
		Activity picker = pick(mod, R.id.btn_date_set);
		assertEquals("Jul 19", shown(picker, R.id.date_pick_text_date));
		assertEquals(View.GONE, picker.findViewById(R.id.date_pick_layout_year).getVisibility());
		picker.findViewById(R.id.btn_full_year).performClick(); // the year turned back on is kept
		type(picker, R.id.date_pick_edit_year, 1985);
		type(picker, R.id.date_pick_edit_month, 6);
		type(picker, R.id.date_pick_edit_day, 9);
		back(mod, picker, R.id.date_pick_btn_save);
		// Once the year is back, the date is shown with the year and the weekday.
		assertEquals("Jun 9, 1985 (Sun)", shown(mod, R.id.edit_task_target_date));
		save(mod);
		assertEquals("1985:6:9", row("start"));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void modifiesEventKeepingItsIndex() {
		TaskDBHandler db = new TaskDBHandler(app);
		db.insertEvent("Christmas", "", Calendar.getInstance().get(Calendar.YEAR) + ":12:25", true, "", "Event7", false);
		db.close();
		TaskAddActivity mod = Robolectric.buildActivity(TaskAddActivity.class, menu(detail(), "Modify")).setup().get();
		text(mod, R.id.add_task_edit_title, "Xmas");
		save(mod);
		// Renaming keeps the event's extra value.
		assertEquals("Xmas|Event7", row("title", "extra"));
		ListView list = (ListView) pick(add(R.id.layout_task_event), R.id.btn_date_set).findViewById(R.id.list_event_picker);
		// Because the extra is kept, Christmas stays out of the picker after the rename.
		assertEquals(-1, position(list, "Christmas"));
	}

	@Test
	public void deletesTaskFromDetail() {
		insertDDay("Exam", day(5), "");
		TaskDetailActivity detail = detail();
		// Delete starts no activity, so menu() returns null and a confirmation dialog opens.
		assertNull(menu(detail, "Delete"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this task?", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, count());
		Intent del = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Keeps the last matching broadcast sent to the application.
			del = "com.peldatia.android.ddayreminder.ACTION_DEL".equals(i.getAction()) ? i : del;
		}
		// The delete broadcast carries the id of the only task, which is 1.
		assertEquals(1, del.getIntExtra("index", -1));
		assertEquals("Exam has been deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void datePickerButtonsFieldsAndBounds() {
		Activity picker = pick(add(R.id.layout_task_dday), R.id.btn_date_set);
		press(picker, R.id.date_pick_btn_day_plus, 2);
		press(picker, R.id.date_pick_btn_month_plus, 1);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 2);
		cal.add(Calendar.MONTH, 1);
		// The picker shows its date in the task_full_date pattern, two days and one month from
		// today.
		assertEquals(new SimpleDateFormat(app.getString(R.string.task_full_date)).format(cal.getTime()), shown(picker, R.id.date_pick_text_date));

		type(picker, R.id.date_pick_edit_year, 1900);
		type(picker, R.id.date_pick_edit_month, 1);
		type(picker, R.id.date_pick_edit_day, 1);
		// Stepping below Jan 1, 1900 is refused with a toast, and the fields keep the lower bound.
		press(picker, R.id.date_pick_btn_day_minus, 1);
		assertEquals("Dates before Jan 1, 1900 cannot be set.", ShadowToast.getTextOfLatestToast());
		assertEquals("1900 1 1", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
		type(picker, R.id.date_pick_edit_year, 2030);
		type(picker, R.id.date_pick_edit_month, 12);
		type(picker, R.id.date_pick_edit_day, 31);
		press(picker, R.id.date_pick_btn_year_plus, 1);
		assertEquals("Dates after Dec 31, 2030 cannot be set.", ShadowToast.getTextOfLatestToast());
		// Day 0 is refused. The fields show the date clamped at the upper bound, not the date the
		// picker opened with.
		type(picker, R.id.date_pick_edit_day, 0);
		assertEquals("Wrong date.", ShadowToast.getTextOfLatestToast());
		assertEquals("2030 12 31", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day)); // the clamped date, not the opening one
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void datePickerPutsBackRejectedLunarDay() {
		Activity picker = pick(add(R.id.layout_task_birth), R.id.btn_date_set);
		picker.findViewById(R.id.layout_lunar).performClick(); // lunar 1980-6-15, the birthday's default
		// Day 31 does not exist in that lunar month, so it is refused and the fields go back to
		// lunar 1980-6-15.
		type(picker, R.id.date_pick_edit_day, 31);
		assertEquals("Wrong date.", ShadowToast.getTextOfLatestToast());
		assertEquals("1980 6 15", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
		type(picker, R.id.date_pick_edit_year, 1958); // checked against the date the button left
		type(picker, R.id.date_pick_edit_month, 10);
		type(picker, R.id.date_pick_edit_day, 12);
		// The month button moves the date to lunar 1958-11-12, and typing day 30 is checked
		// against that date.
		press(picker, R.id.date_pick_btn_month_plus, 1); // lunar 1958-11 has 29 days
		type(picker, R.id.date_pick_edit_day, 30);
		// Only the two refusals showed a toast.
		assertEquals(2, ShadowToast.shownToastCount());
		picker.findViewById(R.id.date_pick_btn_save).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// The saved result is the date left after the rejected day 30.
		assertEquals("1958:11:12", new DateSave(result.getIntExtra("year", 0), result.getIntExtra("month", 0), result.getIntExtra("day", 0)).getDateString());
		assertEquals("1958 11 12", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void datePickerKeepsItsDate() {
		Activity picker = pick(add(R.id.layout_task_dday), R.id.btn_date_set);
		picker.findViewById(R.id.btn_set_picker_type).performClick();
		type(picker, R.id.edit_text_count, 100);
		picker.findViewById(R.id.btn_set_picker_type).performClick(); // back to direct pick: the D+100 date stays
		assertEquals(day(-99).replace(':', ' '), shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
		picker.findViewById(R.id.layout_lunar).performClick(); // lunar 2023-12 has 30 days
		type(picker, R.id.date_pick_edit_year, 2023);
		type(picker, R.id.date_pick_edit_month, 12);
		type(picker, R.id.date_pick_edit_day, 30);
		// After the last day of lunar 2023-12 the next day is 2024-1-1, and stepping back returns
		// to 2023-12-30.
		press(picker, R.id.date_pick_btn_day_plus, 1);
		assertEquals("2024 1 1", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
		press(picker, R.id.date_pick_btn_day_minus, 1);
		assertEquals("2023 12 30", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));

		// Builds the picker directly from an intent that carries a date, instead of going through
		// a host.
		Intent intent = new Intent(app, DatePicker.class).putExtra("type", 1).putExtra("data", true)
				.putExtra("year", 2025).putExtra("month", 3).putExtra("day", 4);
		picker = Robolectric.buildActivity(DatePicker.class, intent).setup().get();
		press(picker, R.id.date_pick_btn_day_plus, 1); // a caller's date: the bounds are set too
		assertEquals("2025 3 5", shown(picker, R.id.date_pick_edit_year, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
		intent = new Intent(app, DatePicker.class).putExtra("type", 0).putExtra("except_year", true);
		picker = Robolectric.buildActivity(DatePicker.class, intent).setup().get(); // no date given: the default
		// With except_year and no date given, the picker opens on 7 15.
		assertEquals("7 15", shown(picker, R.id.date_pick_edit_month, R.id.date_pick_edit_day));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void pickerResults() {
		// D+N and D-N
		Activity picker = pick(add(R.id.layout_task_dday), R.id.btn_date_set);
		picker.findViewById(R.id.btn_set_picker_type).performClick();
		type(picker, R.id.edit_text_count, 100);
		// The label shows the count and direction, and the button switches D+ to D-.
		assertEquals("D+100 : ", shown(picker, R.id.date_pick_text_d_date));
		picker.findViewById(R.id.btn_day_before_or_after).performClick();
		assertEquals("D-100 : ", shown(picker, R.id.date_pick_text_d_date));
		picker.findViewById(R.id.date_pick_btn_save).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// D-100 saves the date 100 days after today.
		assertEquals(day(100), new DateSave(result.getIntExtra("year", 0), result.getIntExtra("month", 0), result.getIntExtra("day", 0)).getDateString());

		// a lunar birthday: lunar 2024-08-15 is 2024-09-17
		TaskAddActivity add = add(R.id.layout_task_birth);
		text(add, R.id.add_task_edit_title, "Dad");
		picker = pick(add, R.id.btn_date_set);
		picker.findViewById(R.id.layout_lunar).performClick();
		type(picker, R.id.date_pick_edit_year, 2024);
		type(picker, R.id.date_pick_edit_month, 8);
		type(picker, R.id.date_pick_edit_day, 15);
		back(add, picker, R.id.date_pick_btn_save);
		save(add);
		// For this lunar pick the lunar column is stored as "false", while the solar picks in this
		// file store "true".
		assertEquals("2024:8:15|false", row("start", "lunar"));
		Calendar solar = BaseTask.findTask(app, Integer.parseInt(row("_id"))).getStartTime();
		// Calendar.MONTH is zero-based, so 8 here means September, matching 2024-09-17.
		assertEquals("2024 8 17", solar.get(Calendar.YEAR) + " " + solar.get(Calendar.MONTH) + " " + solar.get(Calendar.DATE));

		// a birthday without year
		add = add(R.id.layout_task_birth);
		text(add, R.id.add_task_edit_title, "Kim");
		picker = pick(add, R.id.btn_date_set);
		picker.findViewById(R.id.btn_except_year).performClick();
		assertEquals(View.GONE, picker.findViewById(R.id.date_pick_layout_year).getVisibility());
		back(add, picker, R.id.date_pick_btn_save);
		save(add);
		// Without a year the start is stored as "6:15", and the count from the start is -1.
		assertEquals("6:15|true", row("start", "lunar"));
		assertEquals(-1, BaseTask.findTask(app, Integer.parseInt(row("_id"))).getCountDayFromStart(null));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void refusesBadInput() {
		// Each case gives the type button, the title and the expected toast. A four-element case
		// also carries a year to type, placed third.
		Object[][] cases = {
				{R.id.layout_task_dday, "", "Please enter a title."},
				{R.id.layout_task_dday, "A", "Please select a date."},
				{R.id.layout_task_birth, "", "Please enter a name."},
				{R.id.layout_task_birth, "A", "Please select the birth date."},
				{R.id.layout_task_birth, "A", 2099, "The birth date cannot be in the future."},
				{R.id.layout_task_anniversary, "", "Please enter a title."},
				{R.id.layout_task_anniversary, "A", "Please select the anniversary date."},
				{R.id.layout_task_meet, "", "Please enter a title."},
				{R.id.layout_task_meet, "A", "Please select the day you met."},
				{R.id.layout_task_meet, "A", 2099, "The day you met cannot be in the future."},
				{R.id.layout_task_repeat, "", "Please enter a title."},
				{R.id.layout_task_todo, "", "Please enter a title."},
				{R.id.layout_task_event, "", "Please pick an event."},
		};
		for (Object[] c : cases) {
			TaskAddActivity add = add((Integer) c[0]);
			text(add, R.id.add_task_edit_title, (String) c[1]);
			if (c.length == 4) { // a typed future year
				Activity picker = pick(add, R.id.btn_date_set);
				type(picker, R.id.date_pick_edit_year, (Integer) c[2]);
				back(add, picker, R.id.date_pick_btn_save);
			}
			save(add);
			assertEquals(c[c.length - 1], ShadowToast.getTextOfLatestToast());
			// A refused save keeps the add screen open.
			assertFalse(add.isFinishing());
		}
		// None of the cases stored a row.
		assertEquals(0, count());
	}

	private TaskAddActivity add(int typeButton) {
		// Clicking the type button chooses which kind of task the screen adds.
		TaskAddActivity add = Robolectric.buildActivity(TaskAddActivity.class).setup().get();
		add.findViewById(typeButton).performClick();
		return add;
	}

	private TaskDetailActivity detail() {
		Intent intent = new Intent(app, TaskDetailActivity.class).putExtra("index", Integer.parseInt(row("_id")));
		return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
	}

	/** selects the detail menu's item with that title; returns the activity it started */
	private static Intent menu(TaskDetailActivity detail, String title) {
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their exact title. If no item matches, nothing is selected.
			if (menu.getItem(i).getTitle().equals(title)) {
				detail.onOptionsItemSelected(menu.getItem(i));
			}
		}
		// Returns null when the selection started no activity.
		return shadowOf(detail).getNextStartedActivity();
	}

	private void insertDDay(String title, String start, String memo) {
		TaskDBHandler db = new TaskDBHandler(app);
		db.insertDDay(title, memo, start, "", true, false, false);
		db.close();
	}

	private static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** types a number and presses the keyboard's next / done key */
	private static void type(Activity a, int id, int n) {
		TextView v = (TextView) a.findViewById(id);
		v.setText(Integer.toString(n));
		// The day and count fields get DONE, and the other fields get NEXT.
		v.onEditorAction(id == R.id.date_pick_edit_day || id == R.id.edit_text_count ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
	}

	private static void save(Activity a) {
		a.findViewById(R.id.add_task_btn_close).performClick();
	}

	/** clicks the host's button and starts the picker it asked for */
	private static Activity pick(Activity host, int button) {
		host.findViewById(button).performClick();
		// The host started the picker for result, so the shadow holds that intent. The picker is
		// built from the same class and intent.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** clicks the picker's button (if any) and hands its result back to the host */
	private static void back(Activity host, Activity picker, int button) {
		if (button != 0) {
			picker.findViewById(button).performClick();
		}
		// The picker's own intent serves as the request, together with the picker's result code
		// and result intent.
		shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** the +/- buttons answer touches (RepeatListener) */
	private static void press(Activity a, int id, int times) {
		View v = a.findViewById(id);
		for (int i = 0; i < times; i++) {
			// A DOWN followed by an UP makes one press of the listener.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	private static String shown(Activity a, int... ids) {
		return shown(a.getWindow().getDecorView(), ids);
	}

	private static String shown(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			// Joins the texts of the given views with single spaces. The view for each id must be
			// a TextView.
			s.append(s.length() == 0 ? "" : " ").append(((TextView) root.findViewById(id)).getText());
		}
		return s.toString();
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			if (shown(list.getAdapter().getView(i, null, list), R.id.text_title).equals(title)) {
				return i;
			}
		}
		// -1 means no row has that title.
		return -1;
	}

	private static String day(int fromToday) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, fromToday);
		// DateSave gives year, month and day joined by ':', the same form as the stored start
		// column.
		return new DateSave(cal).getDateString();
	}

	private String fmt(int pattern, int fromToday) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, fromToday);
		return new SimpleDateFormat(app.getString(pattern)).format(cal.getTime());
	}

	private int count() {
		TaskDBHandler db = new TaskDBHandler(app);
		Cursor c = db.select();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** the last row's columns, joined by '|' */
	private String row(String... cols) {
		TaskDBHandler db = new TaskDBHandler(app);
		Cursor c = db.select();
		// The last row in the cursor is the most recent insert in these tests. On an empty table
		// the column read fails.
		c.moveToLast();
		StringBuilder s = new StringBuilder();
		for (String col : cols) {
			s.append(s.length() == 0 ? "" : "|").append(c.getString(c.getColumnIndex(col)));
		}
		c.close();
		db.close();
		return s.toString();
	}
}
