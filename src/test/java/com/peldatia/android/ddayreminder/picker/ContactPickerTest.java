/*
 * Feeds ContactPicker a stub contacts provider and checks three things: it lists only birthdays
 * with a year, it formats each row, and it returns the tapped contact's name and date as result
 * extras before finishing.
 */
package com.peldatia.android.ddayreminder.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

	/**
	 * Answers every query with the same three rows, named by the caller's projection; each row has
	 * two values, so the picker's projection must have exactly two columns, name first and
	 * birthday second.
	 */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "Alice", "1990-05-17" });
			// A birthday without a year, which the picker leaves out, so two rows remain.
			c.addRow(new Object[] { "Bob", "--07-02" });
			c.addRow(new Object[] { "Carol", "1985-12-01" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void listsFullBirthdaysAndReturnsThePickedOne() {
		// Registered under the contacts authority, so the picker's queries reach this stub.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ContactPicker picker = Robolectric.buildActivity(ContactPicker.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contact_picker_list);
		// Lays out the list's children so getChildAt returns rows.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		TextView row = (TextView) list.getChildAt(1).findViewById(R.id.item_aheadlist_text);
		// The date shows as "(year.month.day)" with the day padded to two places by a space: 1
		// December 1985 gives "(1985.12. 1)".
		assertEquals("(1985.12. 1) Carol", row.getText().toString());

		// Position 1 is Carol, since Bob was skipped.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Carol", result.getStringExtra("name"));
		// The date comes back as separate int extras, month counted from 1.
		assertEquals(1985, result.getIntExtra("year", 0));
		assertEquals(12, result.getIntExtra("month", 0));
		assertEquals(1, result.getIntExtra("day", 0));
		assertTrue(picker.isFinishing());
	}
}
