/*
 * Robolectric tests of the main list. Each test seeds tasks through TaskDBHandler and rebuilds
 * ReminderMainActivity with start(). It then flattens each visible row into a "title day date"
 * string or checks the delete-completed action. Rows written to the database show up only after
 * start() builds a new activity. start() also replaces the activity field that action() searches,
 * so action() always looks at the latest screen.
 */
package com.peldatia.android.ddayreminder;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.alarm.TaskAlarmBroadcastReceiver;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderMainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ReminderMainActivity activity;

	private ListView start() {
		activity = Robolectric.buildActivity(ReminderMainActivity.class).setup().get();
		// Runs the work posted to the main thread during setup, so the ListView has its children
		// before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.main_list);
	}

	private static Calendar day(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, offset);
		return cal;
	}

	/**
	 * Builds the "year:month:day" string the database takes. The month is turned 1-based, and the
	 * year is moved back by the given count: day(10) with 30 gives a date 30 years ago whose next
	 * yearly day is 10 days ahead.
	 */
	private static String ymd(Calendar cal, int years) {
		return (cal.get(Calendar.YEAR) - years) + ":" + (cal.get(Calendar.MONTH) + 1) + ":" + cal.get(Calendar.DATE);
	}

	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// A hidden view counts as empty text, so rows() reflects only what the user can see.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	// the shown rows: title, D-count (or check box) and date
	private static ArrayList<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row with a day count reads as prefix plus count, such as "D-" and "3". A row
			// without one reads "check" when its check box is visible, and otherwise as empty.
			String day = row.findViewById(R.id.item_layout_day).getVisibility() == View.VISIBLE
					? text(row, R.id.item_time_prefix) + text(row, R.id.item_remain_time)
					: (((TextView) row.findViewById(R.id.item_todo_check)).getVisibility() == View.VISIBLE ? "check" : "");
			rows.add(text(row, R.id.item_title) + " " + day + " " + text(row, R.id.item_event_time));
		}
		return rows;
	}

	private View action(String title) {
		ArrayList<View> found = new ArrayList<View>();
		// Views are matched by content description, which finds a toolbar action by its title. The
		// result is null when the action is not shown.
		activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void listShowsTasksInGroups() {
		// On an empty database the list has no rows.
		assertEquals(0, start().getCount());

		TaskDBHandler db = new TaskDBHandler(app);
		db.insertDDay("coming", "", ymd(day(3), 0), "", true, false, false);
		// The birth year is 30 years back, but the month and day fall 10 days ahead, so the row
		// shows D-10.
		db.insertBirthday("birth", "", ymd(day(10), 30), true, false, "", false);
		db.insertTodo("todo", "", "", "", "", false);
		db.insertDDay("today", "", ymd(day(0), 0), "", true, false, false);
		db.insertDDay("passed", "", ymd(day(-5), 0), "", true, false, false);
		db.close();
		SimpleDateFormat fmt = new SimpleDateFormat(app.getString(R.string.add_date_string), Locale.getDefault());
		assertEquals(Arrays.asList(
				"passed D+6 " + fmt.format(day(-5).getTime()),
				"todo check ",
				"today D-" + app.getString(R.string.today) + " " + fmt.format(day(0).getTime()),
				"coming D-3 " + fmt.format(day(3).getTime()),
				"birth D-10 " + fmt.format(day(10).getTime())), rows(start()));
	}

	@Test
	public void deleteCompletedTodos() {
		TaskDBHandler db = new TaskDBHandler(app);
		db.insertTodo("a", "", "", "", "", false);
		db.insertTodo("b", "", "", "", "", false);
		db.insertTodo("c", "", "", "", "", false);
		db.insertDDay("d", "", ymd(day(3), 0), "", true, false, false);
		db.close();
		ListView list = start();
		String delete = app.getString(R.string.delete_completed);
		assertEquals(null, action(delete));

		View checkA = list.getChildAt(0).findViewById(R.id.item_todo_check);
		checkA.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, action(delete) != null);
		checkA.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, action(delete));
		// a is checked again and c, the third row, is checked. There is no idle between these
		// clicks and the restart.
		checkA.performClick();
		list.getChildAt(2).findViewById(R.id.item_todo_check).performClick();
		// reopened: the checked state comes back from the database
		list = start();
		action(delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, list.getCount());
		assertEquals("b check ", rows(list).get(0));
		assertEquals(null, action(delete));
		ArrayList<Integer> deleted = new ArrayList<Integer>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (TaskAlarmBroadcastReceiver.ACTION_ALARM_DEL.equals(intent.getAction())) {
				deleted.add(intent.getIntExtra("index", -1));
			}
		}
		// Each removed task sends an ACTION_ALARM_DEL broadcast carrying its id. Here those are 1
		// and 3, the insert order of a and c.
		assertEquals(Arrays.asList(1, 3), deleted);
	}
}
