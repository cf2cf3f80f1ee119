/*
 * Checks that LogHelper.send, run on a plain host activity, starts a SEND intent to the given
 * recipient whose subject starts with a fixed bracketed prefix.
 */
package com.peldatia.android.ddayreminder.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

	@Test
	public void sendStartsTheMailToTheDeveloper() {
		// Any activity serves as host; only the intent it starts is checked.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new LogHelper(activity, "dev@mail.example", "ddayreminder").send();

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "dev@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[D-Day Reminder: 1] "));
	}
}
