/*
 * Renders each row of TaskListAdapter for four tasks from the database and checks both the order
 * the adapter puts them in and the day-count text each row shows.
 */
package com.peldatia.android.ddayreminder.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TaskListAdapterTest {

	/**
	 * Today plus offset days as "year:month:day", month from 1, unpadded.
	 */
	private static String dday(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, offset);
		return String.format(Locale.US, "%d:%d:%d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
	}

	private static String row(TaskListAdapter adapter, int position) {
		View v = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		TextView prefix = (TextView) v.findViewById(R.id.item_time_prefix);
		TextView remain = (TextView) v.findViewById(R.id.item_remain_time);
		String count = v.findViewById(R.id.item_layout_day).getVisibility() == View.VISIBLE ? prefix.getText() + "" + remain.getText() : "todo";
		return ((TextView) v.findViewById(R.id.item_title)).getText() + " " + count;
	}

	@Test
	public void groupsAndDayCounts() {
		Context context = RuntimeEnvironment.getApplication();
		TaskDBHandler db = new TaskDBHandler(context);
		db.insertDDay("tomorrow", "", dday(1), "", true, false, false);
		db.insertDDay("today", "", dday(0), "", true, false, false);
		db.insertTodo("todo", "", "", "true", "", false);
		db.insertDDay("yesterday", "", dday(-1), "", true, false, false);
		ArrayList<BaseTask> list = new ArrayList<BaseTask>();
		Cursor cc = db.select();
		while (cc.moveToNext())
			list.add(TaskDBHandler.loadTaskFromDB(cc));
		cc.close();

		// passed, todo without date, today, coming; a passed D-Day counts its own day as D+1
		TaskListAdapter adapter = new TaskListAdapter(context, list);
		assertEquals(4, adapter.getCount());
		assertEquals("yesterday D+2", row(adapter, 0));
		assertEquals("todo todo", row(adapter, 1));
		assertEquals("today D-Day", row(adapter, 2));
		assertEquals("tomorrow D-1", row(adapter, 3));
	}
}
