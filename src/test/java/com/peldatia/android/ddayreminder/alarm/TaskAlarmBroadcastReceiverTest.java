/*
 * Drives ReminderAlarm and TaskAlarmBroadcastReceiver through Robolectric's shadow AlarmManager
 * and NotificationManager. Tasks are inserted with TaskDBHandler, and alarms are registered by
 * registInitAlarm or a boot broadcast. The recorded pending intents are then fired by hand to
 * check notifications, deletion, the midnight update and reminders set days ahead. The
 * ReminderAlarm singleton is cleared before each test. The main looper is idled after each
 * broadcast or send, so the receiver has run before anything is checked.
 */
package com.peldatia.android.ddayreminder.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TaskAlarmBroadcastReceiverTest {
	private Application app;
	private TaskDBHandler db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the singleton keeps the previous test's context
		ReflectionHelpers.setStaticField(ReminderAlarm.class, "remiderAlarm", null);
		db = TaskDBHandler.open(app);
	}

	/**
	 * Date in the database's "year:month:day" form, month counted from 1 and nothing padded;
	 * day(0) on 5 March 2030 gives "2030:3:5".
	 */
	static String day(int plus) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, plus);
		return c.get(Calendar.YEAR) + ":" + (c.get(Calendar.MONTH) + 1) + ":" + c.get(Calendar.DATE);
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has the given action (null accepts any)
	 * and the given "index" extra; a missing extra reads as -1, so index -1 matches alarms without
	 * a task index.
	 */
	private ScheduledAlarm alarm(String action, int index) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if ((action == null || action.equals(i.getAction())) && i.getIntExtra("index", -1) == index) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void registInitAlarmShowsTodaysTaskInNotification() throws Exception {
		db.insertDDay("Exam", "", day(0), "", true, false, false);
		ReminderAlarm.getInstance(app).registInitAlarm();
		shadowOf(Looper.getMainLooper()).idle();

		// The init alarm carries no task index.
		assertNotNull(alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_INIT, -1));
		ScheduledAlarm midnight = alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_UPDATE, -1);
		// The update alarm repeats daily and falls on tomorrow's date; both sides have the time of
		// day stripped before comparing.
		assertEquals(AlarmManager.INTERVAL_DAY, midnight.interval);
		assertEquals(BaseTask.getTimeWithoutHour(System.currentTimeMillis() + 86400000L),
				BaseTask.getTimeWithoutHour(midnight.triggerAtTime));
		boolean widgetsAsked = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Registering the alarms also asks the widgets to redraw with this broadcast action.
			widgetsAsked |= "com.peldatia.android.ddayreminder.APPWIDGET_UPDATE".equals(i.getAction());
		}
		assertTrue(widgetsAsked);

		ScheduledAlarm task = alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_TASK_CONFIM, 1);
		// A task due today gets its alarm at the start of today, the value getTimeWithoutHour
		// gives for now.
		assertEquals(BaseTask.getTimeWithoutHour(System.currentTimeMillis()), task.triggerAtTime);
		// Sending the pending intent by hand stands in for the alarm going off; the notification
		// id is the task's row id.
		task.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Exam " + app.getString(R.string.notification_today), shadowOf(n).getContentTitle());
		assertEquals(BaseTask.findTask(app, 1).getStringTargetDate(), shadowOf(n).getContentText());

		// Deleting through the receiver must remove both the notification and every alarm for
		// index 1, of any action.
		app.sendBroadcast(new Intent(app, TaskAlarmBroadcastReceiver.class)
				.setAction(TaskAlarmBroadcastReceiver.ACTION_ALARM_DEL).putExtra("index", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(1));
		assertNull(alarm(null, 1));
	}

	@Test
	public void ddayAheadAlarms() {
		// Due in 10 days with reminders 1 and 7 days before, so the reminders fall on day 9 and
		// day 3 from today.
		db.insertDDay("Exam", "", day(10), "86400000:604800000", true, false, false); // 1 and 7 days ahead
		long today = BaseTask.getTimeWithoutHour(System.currentTimeMillis());
		// Seen from now, the nearest reminder is day 10 - 7 = 3.
		assertEquals(today + 3 * 86400000L, BaseTask.findTask(app, 1).getNearAlarmTime(null));
		BaseTask exam = BaseTask.findTask(app, 1);
		Calendar in5 = Calendar.getInstance();
		in5.add(Calendar.DATE, 5);
		assertEquals(5, BaseTask.getDayCount(exam.getRemainTime(in5)));
		// Seen from 5 days on, day 3 has passed, so the next is day 10 - 1 = 9.
		assertEquals(today + 9 * 86400000L, exam.getNearAlarmTime(in5));
		assertEquals(10, BaseTask.getDayCount(exam.getRemainTime(null))); // now, not the day asked before
		assertEquals(today + 3 * 86400000L, exam.getNearAlarmTime(null));
	}

	@Test
	public void dueTodayPinnedAndUncheckedTasksGetAlarms() throws Exception {
		db.insertDDay("today", "", day(0), "", true, false, false);
		db.insertDDay("later", "", day(10), "", true, false, false);
		db.insertDDay("pinned", "", day(10), "", true, false, true);
		db.insertDDay("checked", "", day(0), "", true, false, false);
		// Marks row 4 as checked.
		db.update(4, true);
		db.insertTodo("done todo", "", day(0), "true", "", false);
		db.update(5, true);

		// The boot broadcast alone registers the alarms here.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_TASK_CONFIM, 1));
		assertNull(alarm(null, 2));
		assertNotNull(alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_TASK_CONFIM, 3));
		assertNull(alarm(null, 4));
		assertNull(alarm(null, 5));
		// the pinned task also gets an alarm at time 0 that shows its notification at once
		int pinned = 0;
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("index", -1) == 3) pinned++;
			// Sending these shows the immediate notification without waiting.
			if (a.triggerAtTime == 0) a.operation.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Row 3 has two alarms: the task alarm and the one at time 0.
		assertEquals(2, pinned);
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));

		// the midnight update clears the check of a d-day, not of a todo
		alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_UPDATE, -1).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarm(TaskAlarmBroadcastReceiver.ACTION_ALARM_TASK_CONFIM, 4));
		assertNull(alarm(null, 5));
	}
}
