/*
 * Shows the tasks loaded from the task database in a list, opens a detail screen for a tapped row,
 * and offers two menu items: add a task, and delete checked tasks of type 2 or 4 when any exist.
 * loadList rebuilds both the list and completeTodoCount, then invalidates the options menu so
 * onCreateOptionsMenu can add or leave out the delete item. Other code uses the static fields to
 * request a reload on the next onResume (updateList) or a menu refresh (updateTodoDelMenu through
 * current). Deleting broadcasts an alarm-delete for each removed task, registers the alarms again,
 * and reloads.
 */
package com.peldatia.android.ddayreminder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.alarm.TaskAlarmBroadcastReceiver;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.util.TaskListAdapter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class ReminderMainActivity extends SherlockActivity {
	/**
	 * Set by other code to request a reload; onResume reads it and resets it.
	 */
	public static boolean updateList = false;
	/**
	 * Number of checked type 2 or 4 tasks found by the last loadList; the delete item is added to
	 * the menu only when this is above zero.
	 */
	public static int completeTodoCount = 0;
	/**
	 * Latest instance, used by updateTodoDelMenu; onDestroy clears it only if it still points
	 * here, so destroying an older instance does not drop a newer one.
	 */
	private static ReminderMainActivity current;
	private ArrayList<BaseTask> taskList = new ArrayList<BaseTask>();
	private TaskListAdapter adapter;
	private ListView listView;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_reminder_main);
		context = getApplicationContext();
		current = this;
		listView = (ListView) findViewById(R.id.main_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ReminderMainActivity.this, TaskDetailActivity.class);
				// Passes the task's database index, not the row position, so the detail screen can
				// look the task up itself.
				intent.putExtra("index", adapter.getItem(position).getIndex());
				startActivity(intent);
				Animation.run(ReminderMainActivity.this, Animation.SLIDE_LEFT_TO_RIGHT);
			}
		});
		ReminderAlarm.getInstance(context).registInitAlarm();
		loadList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before loading, so a request made while the load runs triggers another
		// reload on the next resume.
		if (updateList) {
			updateList = false;
			loadList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (current == this) {
			current = null;
		}
	}

	private void loadList() {
		taskList.clear();
		// Reset together with the list so the count matches exactly the rows read below.
		completeTodoCount = 0;
		TaskDBHandler taskDBHandler = new TaskDBHandler(context);
		Cursor c = taskDBHandler.select();
		while (c.moveToNext()) {
			// Rows for which loadTaskFromDB returns null are neither listed nor counted.
			BaseTask task = TaskDBHandler.loadTaskFromDB(c);
			if (task != null) {
				taskList.add(task);
				if ((task.getType() == 2 || task.getType() == 4) && task.isCheck()) {
					completeTodoCount++;
				}
			}
		}
		c.close();
		taskDBHandler.close();
		adapter = new TaskListAdapter(this, taskList);
		listView.setAdapter(adapter);
		// Rebuilds the menu so the delete item follows the new completeTodoCount.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Lets code outside the activity refresh the menu; it does nothing when no instance is alive.
	 */
	public static void updateTodoDelMenu() {
		if (current != null) {
			current.supportInvalidateOptionsMenu();
		}
	}

	private void deleteCompletedTodo() {
		TaskDBHandler taskDBHandler = new TaskDBHandler(context);
		for (BaseTask task : taskList) {
			// Same test as in loadList, run over the in-memory list, so only tasks seen by the
			// last load are deleted.
			if ((task.getType() == 2 || task.getType() == 4) && task.isCheck()) {
				taskDBHandler.delete(task.getIndex());
				// Each deleted task gets an alarm-delete broadcast that carries its index.
				Intent intent = new Intent(context, TaskAlarmBroadcastReceiver.class);
				intent.setAction(TaskAlarmBroadcastReceiver.ACTION_ALARM_DEL);
				intent.putExtra("index", task.getIndex());
				context.sendBroadcast(intent);
			}
		}
		taskDBHandler.close();
		// Alarms are registered again after the deletions, then loadList recounts the tasks and
		// refreshes the menu.
		ReminderAlarm.getInstance(context).registInitAlarm();
		loadList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (completeTodoCount > 0) {
			menu.add(getString(R.string.delete_completed))
					.setIcon(R.drawable.selector_btn_del)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		menu.add(getString(R.string.title_activity_add_task))
				.setIcon(android.R.drawable.ic_menu_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title text, so these strings must stay the same ones used in
		// onCreateOptionsMenu.
		if (item.getTitle().equals(getString(R.string.title_activity_add_task))) {
			startActivity(new Intent(this, TaskAddActivity.class));
			Animation.run(this, Animation.SLIDE_LEFT_TO_RIGHT);
		} else if (item.getTitle().equals(getString(R.string.delete_completed))) {
			deleteCompletedTodo();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
