package com.peldatia.android.ddayreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.util.StringCompressor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UriHandlerActivityTest {

	private static Intent link(String code) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("dodol://reminder/" + code));
	}

	@Test
	public void sharedLinkInsertsTheTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(ReminderAlarm.class, "remiderAlarm", null);
		TaskDBHandler db = TaskDBHandler.open(app);
		db.insertBirthday("Mom", "cake", "1960:5:17", true, false, "", false);
		String shared = db.getAllStringFromDB(1);
		Intent link = link(StringCompressor.encodeSMSMessage(shared));
		assertEquals(UriHandlerActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		UriHandlerActivity activity = Robolectric.buildActivity(UriHandlerActivity.class, link).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Mom"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(shared, db.getAllStringFromDB(2));
		assertEquals(ReminderMainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void badCodeFinishesQuietly() throws Exception {
		// too few fields, and a code that does not inflate
		for (String code : new String[] { StringCompressor.encodeSMSMessage("1;Trip;bags"), "notacode" }) {
			UriHandlerActivity activity = Robolectric.buildActivity(UriHandlerActivity.class, link(code)).setup().get();
			assertTrue(activity.isFinishing());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
