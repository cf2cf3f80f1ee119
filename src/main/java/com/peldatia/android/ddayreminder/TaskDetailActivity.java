/*
 * Shows one stored reminder task in detail and lets the user delete, edit or share it from the
 * options menu. onCreate loads the task by its "index" extra and binds the views once, and
 * onResume then refreshes every section from the task. When the edit screen was opened, onResume
 * first reloads the task from storage so the changes appear on return. onPause reads the
 * notification-pin checkbox back and, when it differs from the task's stored flag, saves the flag
 * and shows or removes the ongoing notification. Several paths set ReminderMainActivity.updateList
 * so the main list reloads.
 */
package com.peldatia.android.ddayreminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.alarm.TaskAlarmBroadcastReceiver;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.lunar.DateSave;
import com.peldatia.android.ddayreminder.notification.NotificationService;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.task.RepeatTask;
import com.peldatia.android.ddayreminder.util.StringCompressor;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TaskDetailActivity extends SherlockActivity {
	private static final String TAG = "TaskDetailActivity";
	private BaseTask task;
	/**
	 * Kept apart from task so that the reload after editing, the notification calls and the delete
	 * all use the same index even after task is replaced.
	 */
	private int taskIndex;
	private int taskType;
	/**
	 * Set when the edit screen is launched; the next onResume reloads the task and clears it.
	 */
	private boolean updateCheck = false;
	private ImageView imgIcon;
	private CheckBox checkNotiFix;
	private TextView textPrefix;
	private TextView textTitle;
	private TextView textTargetDate;
	private TextView textTargetString;
	private LinearLayout layoutExtraDate;
	private TextView textExtraTargetString;
	private TextView textExtraTargetDate;
	private TextView textExtraTargetDDay;
	private LinearLayout layoutMemo;
	private TextView textMemo;
	private Locale locale;
	/**
	 * -1 means the activity was not opened from a widget; widgetType is read only when an id was
	 * passed.
	 */
	private int appWidgetId = -1;
	private int widgetType = -1;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_task_detail);
		context = getApplicationContext();
		locale = context.getResources().getConfiguration().locale;
		Intent intent = getIntent();
		int index = intent.getIntExtra("index", -1);
		appWidgetId = intent.getIntExtra("widget_index", -1);
		if (appWidgetId != -1) {
			widgetType = intent.getIntExtra("widget_type", -1);
		}
		// A missing "index" extra gives -1; when no task matches, the activity toasts and
		// finishes, so onResume, which needs a non-null task, is not reached.
		task = BaseTask.findTask(context, index);
		if (task == null) {
			Toast.makeText(context, getResources().getString(R.string.detail_read_error), Toast.LENGTH_SHORT).show();
			finish();
			Animation.run(TaskDetailActivity.this, Animation.SLIDE_RIGHT_TO_LEFT);
		} else {
			taskIndex = task.getIndex();
			taskType = task.getType();
			// Views must be bound here, before onResume fills them.
			matchingResources();
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			imgIcon.setImageResource(BaseTask.getListIcon(taskType));
		}
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings an existing main activity to the front and closes the activities above
		// it, instead of stacking a new copy.
		Intent intent = new Intent(this, ReminderMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		super.onBackPressed();
		Animation.run(TaskDetailActivity.this, Animation.SLIDE_RIGHT_TO_LEFT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				// The items are added by title without ids, so they are told apart by comparing
				// titles with the same string resources.
				if (item.getTitle().equals(getString(R.string.modify))) {
					// Makes onResume reload the task when the user returns from the edit screen.
					updateCheck = true;
					ReminderMainActivity.updateList = true;
					Intent intent = new Intent(this, TaskAddActivity.class);
					intent.putExtra("mod", true);
					intent.putExtra("index", task.getIndex());
					startActivity(intent);
					Animation.run(TaskDetailActivity.this, Animation.SLIDE_LEFT_TO_RIGHT);
				} else if (item.getTitle().equals(getString(R.string.delete))) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.detail_del_warn))
							.setPositiveButton(getString(R.string.positive_answer),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										deleteTask();
									}
								})
							.setNegativeButton(getString(R.string.cancel_answer), null);
					alert.show();
				} else if (item.getTitle().equals(getString(R.string.share))) {
					TaskDBHandler taskDBHandler = new TaskDBHandler(context);
					String taskString = taskDBHandler.getAllStringFromDB(task.getIndex());
					taskDBHandler.close();
					try {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						// Base64.DEFAULT 의 줄바꿈을 지워 링크가 끊기지 않게 한다.
						intent.putExtra(Intent.EXTRA_TEXT, "dodol://reminder/" + StringCompressor.encodeSMSMessage(taskString).replace("\n", ""));
						startActivity(Intent.createChooser(intent, getString(R.string.share)));
					} catch (IOException e) {
						Log.e(TAG, "encoding error");
					}
				}
				// Every item except home also reaches the superclass handler, and its return value
				// becomes the result.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delete and modify get the numeric shortcuts D and M; share has none.
		menu.add(getString(R.string.delete))
				.setNumericShortcut('D')
				.setIcon(R.drawable.selector_btn_del)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(getString(R.string.modify))
				.setNumericShortcut('M')
				.setIcon(R.drawable.selector_btn_modify)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(getString(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	private void matchingResources() {
		imgIcon = (ImageView) findViewById(R.id.detail_icon);
		textPrefix = (TextView) findViewById(R.id.text_day_prefix);
		textTitle = (TextView) findViewById(R.id.detail_text_title);
		textTargetDate = (TextView) findViewById(R.id.detail_text_target_date);
		textTargetString = (TextView) findViewById(R.id.detail_text_target_string);
		layoutExtraDate = (LinearLayout) findViewById(R.id.detail_layout_extra_date);
		textExtraTargetString = (TextView) findViewById(R.id.detail_text_extra_target_string);
		textExtraTargetDate = (TextView) findViewById(R.id.detail_text_extra_target_date);
		textExtraTargetDDay = (TextView) findViewById(R.id.detail_text_extra_target_d);
		layoutMemo = (LinearLayout) findViewById(R.id.detail_layout_memo);
		textMemo = (TextView) findViewById(R.id.detail_text_memo);
		checkNotiFix = (CheckBox) findViewById(R.id.check_noti_fix);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (updateCheck) {
			task = BaseTask.findTask(context, taskIndex);
			updateCheck = false;
		}
		// For every type except 2, each resume runs removeCheckItem, which marks the task checked
		// and resets its remind time.
		if (task.getType() != 2) {
			removeCheckItem();
		}
		// Fills the main date and count first, then the extra date row, the memo and the pin
		// checkbox.
		setDefaultInfo();
		setExtraDateInfo();
		setMemoInfo();
		setNotiFix();
	}

	private void setNotiFix() {
		checkNotiFix.setChecked(task.getNotiFix());
	}

	@Override
	protected void onPause() {
		super.onPause();
		boolean notiFix = checkNotiFix.isChecked();
		// Storage and the notification change only when the checkbox differs from the stored flag,
		// so pausing without a change writes nothing.
		if (task.getNotiFix() != notiFix) {
			task.updateNotiFixOnDB(notiFix);
			if (notiFix) {
				NotificationService notiService = new NotificationService(context);
				// The pinned notification text is the title with its D-day label plus the
				// remaining days, with the target date as the second line.
				notiService.showNotification(task.getTitleWithDDay() + " " + BaseTask.getRemainDayForNotification(context, task),
						task.getStringTargetDate(), task.getIndex(), task.getType(), NotificationService.NOTIFICATION_CHECK);
			} else {
				NotificationService notiService = new NotificationService(context);
				notiService.removeNotification(taskIndex);
			}
		}
	}

	private void setMemoInfo() {
		String memo = task.getMemo();
		// getMemo is used with no null check, so the task must return an empty string when there
		// is no memo; an empty memo hides the whole memo area.
		if (memo.length() == 0) {
			layoutMemo.setVisibility(View.GONE);
		} else {
			layoutMemo.setVisibility(View.VISIBLE);
		}
		setStringToUI(memo, textMemo);
	}

	/**
	 * Fills the secondary date row according to the task type, and each branch decides which of
	 * its three text views and the row itself stay visible.
	 */
	private void setExtraDateInfo() {
		String appendStr = "";
		setStringToUI(task.getStringBaseDate(), textExtraTargetDate);
		// appendStr is still empty here, so this label is the default title alone.
		setStringToUI(BaseTask.getDefaultTitle(context, task) + appendStr, textExtraTargetString);
		if (taskType == 0) {
			// 탄생일 입력이 없다면, 탄생일 영역을 제거한다.
			if (task.getCountDayFromStart(null) == -1) {
				layoutExtraDate.setVisibility(View.GONE);
			} else {
				textExtraTargetDDay.setVisibility(View.VISIBLE);
				textExtraTargetDDay.setText(String.format(getString(R.string.detail_extra_birth), task.getCountDayFromStart(null)));
				layoutExtraDate.setVisibility(View.VISIBLE);
			}
		} else if (taskType == 5 || taskType == 6) {
			setDetailExtraAreaText();
			textExtraTargetDDay.setVisibility(View.VISIBLE);
			layoutExtraDate.setVisibility(View.VISIBLE);
		} else if (taskType == 7) {
			DateSave startDate = task.getStartDate();
			// A non-zero week means a rule such as the nth weekday of a month: the weekday name is
			// taken from the weekdays array at that index and the day number is written as an
			// ordinal.
			if (startDate != null && startDate.getWeek() != 0) {
				String[] weekArray = getResources().getStringArray(R.array.weekdays);
				String strWeekDay = weekArray[startDate.getWeek()];
				appendStr = getString(R.string.every_year)
						+ String.format(locale, getString(R.string.detail_repeat_weekday_date),
								startDate.getMonth(), CommonData.getOrdinal(startDate.getDay(), locale), strWeekDay);
			} else if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
				// Korean locales use one of two fixed month-and-day formats, chosen by
				// getLunarType.
				if (!task.getLunarType()) {
					appendStr = String.format("\ub9e4\ub144 %d\uc6d4 %d\uc77c (\uc74c\ub825)", startDate.getMonth(), startDate.getDay());
				} else {
					appendStr = String.format("\ub9e4\ub144 %d\uc6d4 %d\uc77c", startDate.getMonth(), startDate.getDay());
				}
			} else {
				appendStr = String.format(getString(R.string.every_year_month_day), startDate.getMonth(), startDate.getDay());
			}
			// For yearly tasks only the composed repeat text stays visible.
			textExtraTargetString.setVisibility(View.GONE);
			textExtraTargetDate.setVisibility(View.GONE);
			textExtraTargetDDay.setText(appendStr);
			textExtraTargetDDay.setVisibility(View.VISIBLE);
			layoutExtraDate.setVisibility(View.VISIBLE);
		} else if (taskType == 3) {
			RepeatTask tmpRepeat = (RepeatTask) task;
			// The repeat text appears only for real repeats; REPEAT_NONE leaves the row's
			// visibility as it was.
			if (tmpRepeat.getRepeatType() != RepeatTask.REPEAT_NONE) {
				textExtraTargetString.setVisibility(View.GONE);
				textExtraTargetDate.setVisibility(View.GONE);
				SimpleDateFormat fmtRepeat = new SimpleDateFormat(getString(R.string.event_picker_ymd), locale);
				// A start time equal to the -99999999999999999L sentinel leaves out the "from"
				// prefix, so only the interval is shown.
				String strStart = tmpRepeat.getStartTime().getTimeInMillis() == -99999999999999999L ?
						"" : String.format(getString(R.string.detail_repeat_from), fmtRepeat.format(tmpRepeat.getStartTime().getTime()));
				String strEnd = "";
				switch(tmpRepeat.getRepeatType()) {
					case RepeatTask.REPEAT_WEEK:
						// For example, a weekly repeat with value 2 formats the week-unit string
						// with 2; unknown repeat types fall back to the day unit.
						strEnd = String.format(getString(R.string.task_repeat_week_unit), tmpRepeat.getRepeatValue());
						break;
					case RepeatTask.REPEAT_MONTH:
						strEnd = String.format(getString(R.string.task_repeat_month_unit), tmpRepeat.getRepeatValue());
						break;
					case RepeatTask.REPEAT_YEAR:
						strEnd = String.format(getString(R.string.task_repeat_year_unit), tmpRepeat.getRepeatValue());
						break;
					default:
						strEnd = String.format(getString(R.string.task_repeat_day_unit), tmpRepeat.getRepeatValue());
						break;
				}
				textExtraTargetDDay.setText(strStart + strEnd);
				textExtraTargetDDay.setVisibility(View.VISIBLE);
				layoutExtraDate.setVisibility(View.VISIBLE);
			}
		} else if (1 == taskType && !task.getLunarType()) {
			textExtraTargetDDay.setVisibility(View.GONE);
			textExtraTargetString.setVisibility(View.GONE);
			textExtraTargetDate.setVisibility(View.VISIBLE);
			layoutExtraDate.setVisibility(View.VISIBLE);
		} else {
			layoutExtraDate.setVisibility(View.GONE);
		}
	}

	private void setDetailExtraAreaText() {
		// Zero shows the "today" text. For example, 12 formats the plus string with 12, and -5
		// formats the minus string with 5.
		int tmpDay = task.getCountDayFromStart(null);
		if (tmpDay == 0) {
			textExtraTargetDDay.setText(getString(R.string.notification_today));
		} else if (tmpDay > 0) {
			textExtraTargetDDay.setText(String.format(getString(R.string.detail_extra_d_plus), tmpDay));
		} else {
			textExtraTargetDDay.setText(String.format(getString(R.string.detail_extra_d_minus), Math.abs(tmpDay)));
		}
	}

	private void setDefaultInfo() {
		// Type 1 shows its target date and the other types show their base date; the switch below
		// replaces it with the target date for types 0, 5 and 6.
		if (taskType == 1) {
			setStringToUI(task.getStringTargetDate(), textTargetDate);
		} else {
			setStringToUI(task.getStringBaseDate(), textTargetDate);
		}
		// A positive count is shown as "D-" and the number, and zero as the "today" text with the
		// "D-" prefix. A negative count is lowered by one and shown under "D+", so -3 becomes -4
		// and displays "D+4".
		int dayCount = BaseTask.getDayCount(task.getRemainTime(null));
		String strDay;
		textPrefix.setText("D-");
		if (dayCount == 0) {
			strDay = getString(R.string.detail_extra_today);
		} else if (dayCount > 0) {
			strDay = Integer.toString(dayCount);
		} else {
			dayCount = dayCount - 1;
			strDay = Integer.toString(Math.abs(dayCount));
			textPrefix.setText("D+");
		}
		textTargetString.setVisibility(View.VISIBLE);
		switch (taskType) {
			case 0:
				setStringToUI(task.getStringTargetDate(), textTargetDate);
				setStringToUI(task.getTitleWithDDay(), textTitle);
				break;
			case 1:
			case 2:
			case 4:
				setStringToUI(BaseTask.getDefaultTitle(context, task), textTitle);
				if (taskType == 2 || taskType == 4) {
					if (task.hasNoEndTime()) {
						strDay = "Todo";
						textPrefix.setText("");
					}
				}
				break;
			case 3:
			case 7:
			case 8:
				setStringToUI(task.getTitleWithDDay(), textTitle);
				break;
			case 5:
			case 6:
				setStringToUI(task.getTitleWithDDay(), textTitle);
				setStringToUI(task.getStringTargetDate(), textTargetDate);
		}
		textTargetString.setText(strDay);
		// The count and its prefix take the list color of the task type.
		int pointColor = BaseTask.getListColor(context, taskType);
		textTargetString.setTextColor(pointColor);
		textPrefix.setTextColor(pointColor);
	}

	private void setStringToUI(String text, TextView view) {
		if (view != null) {
			// Null or empty text makes the view INVISIBLE, which keeps its layout space, rather
			// than GONE; a null view is ignored.
			if (text != null && text.length() != 0) {
				view.setVisibility(View.VISIBLE);
				view.setText(text);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void removeCheckItem() {
		// A pinned notification is kept and any other is removed.
		if (!task.getNotiFix()) {
			new NotificationService(context).removeNotification(taskIndex);
		}
		ReminderMainActivity.updateList = true;
		// Writes the same sentinel used as "no time" elsewhere in this screen, then marks the task
		// checked and re-registers the alarms so the change takes effect.
		BaseTask.updateRemindTime(context, taskIndex, -99999999999999999L);
		BaseTask.updateCheckTrue(context, taskIndex);
		ReminderAlarm.getInstance(context).registInitAlarm();
	}

	private void deleteTask() {
		TaskDBHandler taskDBHandler = new TaskDBHandler(context);
		taskDBHandler.delete(taskIndex);
		taskDBHandler.close();
		// The ACTION_DEL broadcast carries the deleted index to the alarm receiver.
		Intent intent = new Intent(context, TaskAlarmBroadcastReceiver.class);
		intent.setAction("com.peldatia.android.ddayreminder.ACTION_DEL");
		intent.putExtra("index", taskIndex);
		context.sendBroadcast(intent);
		// The title comes from the in-memory task, which stays usable after its row is deleted.
		String taskTitle = task.getTitle();
		ReminderAlarm.getInstance(context).registInitAlarm();
		Toast.makeText(context, String.format(getString(R.string.detail_del_success), taskTitle), Toast.LENGTH_SHORT).show();
		ReminderMainActivity.updateList = true;
		finish();
		Animation.run(TaskDetailActivity.this, Animation.SLIDE_RIGHT_TO_LEFT);
	}
}
