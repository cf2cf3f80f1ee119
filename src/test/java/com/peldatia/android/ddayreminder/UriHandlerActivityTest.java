/*
 * Round-trips reminders through share links. A task row is serialised with getAllStringFromDB,
 * compressed by StringCompressor into the path of a VIEW URI, and opened with UriHandlerActivity,
 * whose confirmation dialog inserts the task when accepted. One test builds the link by hand, one
 * takes it from the share action of TaskDetailActivity, and one feeds it broken codes. The tests
 * rely on row ids counting up from 1 within each test. They also idle the main looper after each
 * click, so the insert has run before rows are read back.
 */
package com.peldatia.android.ddayreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.database.TaskDBOpenHelper;
import com.peldatia.android.ddayreminder.util.StringCompressor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UriHandlerActivityTest {

	/**
	 * The code is appended to the URI string without escaping, so base-64 characters such as '+'
	 * and '/' go into the path as they are.
	 */
	private static Intent link(String code) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("dodol://reminder/" + code));
	}

	@Test
	public void sharedLinkInsertsTheTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clears the ReminderAlarm singleton, field name as spelled there, so the import builds it
		// again with this test's application.
		ReflectionHelpers.setStaticField(ReminderAlarm.class, "remiderAlarm", null);
		TaskDBHandler db = TaskDBHandler.open(app);
		db.insertBirthday("Mom", "cake", "1960:5:17", true, false, "", false);
		// Row 1 is the first insert; its serialised text is what gets shared and, later, what the
		// imported copy must match.
		String shared = db.getAllStringFromDB(1);
		Intent link = link(StringCompressor.encodeSMSMessage(shared));
		// Resolving the intent proves the manifest routes this URI to UriHandlerActivity, not only
		// that the activity copes when started directly.
		assertEquals(UriHandlerActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// setup() runs the lifecycle through resume, so the confirmation dialog already exists and
		// getLatestAlertDialog returns it.
		UriHandlerActivity activity = Robolectric.buildActivity(UriHandlerActivity.class, link).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Mom"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted before the table is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The import lands as row 2; equal text for rows 1 and 2 shows that the serialised form
		// leaves out the row id and loses no field.
		assertEquals(shared, db.getAllStringFromDB(2));
		assertEquals(ReminderMainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After the import the handler opens the main screen and finishes itself.
		assertTrue(activity.isFinishing());

		// a title and memo with ';' and '%' come through whole
		db.insertDDay("Exam; maths", "50%; room %3B", "2030:3:14", "", true, false, true);
		// Row 3 is exported and comes back as row 4; ';' is also the field separator of the shared
		// text, as the raw string in badCodeFinishesQuietly shows.
		Robolectric.buildActivity(UriHandlerActivity.class, link(StringCompressor.encodeSMSMessage(db.getAllStringFromDB(3)))).setup();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Exam; maths"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = db.select(4);
		c.moveToFirst();
		// Joining with '|' lets one assertion cover both columns and shows which one differs on
		// failure.
		assertEquals("Exam; maths|50%; room %3B", c.getString(c.getColumnIndex("title")) + "|" + c.getString(c.getColumnIndex("memo")));
		c.close();
		// a row read through the projection by its index constants
		c = new TaskDBOpenHelper(app, "dodolReminder.db", null, 2).getReadableDatabase()
				.query(TaskDBOpenHelper.DB_TABLE_NAME, TaskDBOpenHelper.dbStr, "_id=3", null, null, null, null);
		c.moveToFirst();
		// Reading the flags with getString yields "false" and "true", so they are kept as text;
		// the pair matches only if INDEX_DB_TODAY_CHECK and INDEX_DB_NOTI_FIX follow the column
		// order of dbStr.
		assertEquals("false|true", c.getString(TaskDBOpenHelper.INDEX_DB_TODAY_CHECK) + "|" + c.getString(TaskDBOpenHelper.INDEX_DB_NOTI_FIX));
		c.close();
	}

	@Test
	public void detailShareLinkImportsTheTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(ReminderAlarm.class, "remiderAlarm", null);
		TaskDBHandler db = TaskDBHandler.open(app);
		db.insertDDay("Exam", "Room 3, two pencils, the student card and a watch", "2030:3:14", "", true, false, false);
		db.insertBirthday("Mom", "cake", "1960:5:17", false, false, "", false);
		db.insertRepeat("Gym", "legs", "2025:1:6", "-1:-1:-1", true, true, false, "", 8, 2, false);
		// Slot 0 is unused, so each array is indexed by row id 1 to 3.
		String[] shared = new String[4], links = new String[4];
		for (int id = 1; id <= 3; id++) {
			// The detail screen takes the row id in the "index" extra.
			TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
					new Intent(app, TaskDetailActivity.class).putExtra("index", id)).setup().get();
			RoboMenu menu = new RoboMenu(detail);
			detail.onCreateOptionsMenu(menu);
			detail.onOptionsItemSelected(menu.getItem(2)); // delete, modify, share
			// The started intent wraps the SEND intent in EXTRA_INTENT, as a chooser does.
			Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("text/plain", send.getType());
			links[id] = send.getStringExtra(Intent.EXTRA_TEXT);
			// The whole text must be the link prefix followed by base-64 characters only, so a
			// wrapped line or extra wording fails the match; the link itself is the failure
			// message.
			assertTrue(links[id], links[id].matches("dodol://reminder/[A-Za-z0-9+/=]+")); // no line break
			shared[id] = db.getAllStringFromDB(id);
		}
		for (int id = 1; id <= 3; id++) {
			// Emptying the table first leaves the imported copy as the only row.
			db.deleteAll();
			// Each link is opened exactly as shared, parsed back from its text.
			Robolectric.buildActivity(UriHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(links[id]))).setup();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shared[id], db.getAllStringFromDB(id + 3)); // all 13 fields (type, title, dates, repeat...); ids go on past deleted rows
		}
	}

	@Test
	public void badCodeFinishesQuietly() throws Exception {
		// too few fields, a code that does not inflate, and a cut code (bad base-64)
		String cut = StringCompressor.encodeSMSMessage("1;Exam;;2030:3:14;null;null;null;;0;0;true;false;").substring(1);
		// The cut code is a valid code minus its first character, which shifts every later base-64
		// character out of its group of four.
		for (String code : new String[] { StringCompressor.encodeSMSMessage("1;Trip;bags"), "notacode", cut }) {
			UriHandlerActivity activity = Robolectric.buildActivity(UriHandlerActivity.class, link(code)).setup().get();
			assertTrue(activity.isFinishing());
		}
		// Robolectric's dialog record starts empty in each test, so null here means none of the
		// three codes showed a dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
