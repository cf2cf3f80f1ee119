/*
 * Posts a notification for each of five tasks through NotificationService and answers it with one
 * of the receiver's OK, DELETE or SNOOZE broadcasts. It then checks what each answer did to the
 * task rows and that every answer asked for the alarms to be registered again. The main looper is
 * idled after each broadcast, so the receiver has finished before its notification is checked.
 */
package com.peldatia.android.ddayreminder.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.alarm.TaskAlarmBroadcastReceiver;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.lunar.DateSave;
import com.peldatia.android.ddayreminder.task.BaseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

	@Test
	public void okCancelAndSnoozeAnswerTheReminder() {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh ReminderAlarm singleton for this test's application.
		ReflectionHelpers.setStaticField(ReminderAlarm.class, "remiderAlarm", null);
		TaskDBHandler db = TaskDBHandler.open(app);
		String today = new DateSave().getDateString();
		db.insertDDay("d-day", "", today, "", true, false, false);
		// Gives row 1 a value for the OK answer to clear; the check below reads the remind column.
		db.update(1, 12345L);
		db.insertTodo("todo today", "", today, "true", "", false);
		db.insertTodo("to cancel", "", today, "true", "", false);
		db.insertTodo("to snooze", "", today, "true", "", false);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		db.insertTodo("late", "", new DateSave(yesterday).getDateString(), "true", "", false);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Actions by row: 1 OK, 2 OK, 3 DELETE, 4 SNOOZE, 5 OK.
		String[] actions = { NotificationBroadcastReceiver.ACTION_OK, NotificationBroadcastReceiver.ACTION_OK,
				NotificationBroadcastReceiver.ACTION_DELETE, NotificationBroadcastReceiver.ACTION_SNOOZE, NotificationBroadcastReceiver.ACTION_OK };
		for (int i = 1; i <= 5; i++) {
			// The notification id is the task's row id, matched by the "index" extra of the
			// answer.
			new NotificationService(app).showNotification("title", "date", i, 1, 1);
			app.sendBroadcast(new Intent(actions[i - 1]).putExtra("index", i));
			shadowOf(Looper.getMainLooper()).idle();
			// Every answer removes its notification.
			assertNull(shadowOf(nm).getNotification(i));
		}

		// ok: remind time cleared, all-day task checked; the finished todo is gone
		Cursor c = db.select(1);
		c.moveToFirst();
		assertEquals("-99999999999999999", c.getString(c.getColumnIndex("remind")));
		c.close();
		assertTrue(BaseTask.findTask(app, 1).isCheck());
		assertNull(BaseTask.findTask(app, 2));
		// cancel deletes, snooze keeps
		assertNull(BaseTask.findTask(app, 3));
		assertFalse(BaseTask.findTask(app, 4).isCheck());
		assertNull(BaseTask.findTask(app, 5)); // an all-day todo whose day has passed is over too

		int inits = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (TaskAlarmBroadcastReceiver.ACTION_ALARM_INIT.equals(i.getAction())) inits++;
		}
		// The five answer broadcasts are not INIT, so exactly five INIT broadcasts means one per
		// answer.
		assertEquals(5, inits);
	}
}
