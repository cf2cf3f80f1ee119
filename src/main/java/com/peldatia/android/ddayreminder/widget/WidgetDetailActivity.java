/*
 * Shows one task's D-day details when a widget is tapped, reading the task index, widget id and
 * widget type from the launching intent. For the two list widget types it also loads a filtered,
 * sorted task list capped at that widget's MAX_LIST_ITEM, so the prev and next buttons can step
 * through it. When a list position is set, it overrides the intent's index in loadDetail.
 * matchingResources binds the views before the list load and loadDetail touch them. The edit
 * button opens the configure screen for the launching widget type, the run button opens the main
 * screen, and both then close this activity.
 */
package com.peldatia.android.ddayreminder.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.ReminderMainActivity;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.util.TaskTimeComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 위젯에서 작업 선택해서 디테일 화면에 표시
 */
public class WidgetDetailActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = WidgetDetailActivity.class.getSimpleName();

	private Context context;
	private TextView textDay;
	private TextView textPrefix;
	private TextView textTargetDate;
	private TextView textTitle;
	private ImageView btnEdit;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView btnRun;
	private ImageView imgIcon;
	private BaseTask task;
	/**
	 * Task index from the intent's "index" extra, or -1; it is replaced by the list entry's index
	 * whenever currentTaskIndex is set.
	 */
	private int taskIndex;
	/**
	 * Stays 0 when no widget id came with the intent, which sends the edit path to the 1x1 detail
	 * configure screen.
	 */
	private int widgetType;
	private int appWidgetId;
	private ArrayList<BaseTask> taskList = new ArrayList<BaseTask>();
	/**
	 * Position in taskList; -1 means no list is in use or it came out empty, so loadDetail falls
	 * back to taskIndex.
	 */
	private int currentTaskIndex = -1;
	private int maxListSize = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_detail);
		context = getApplicationContext();
		Intent intent = getIntent();
		taskIndex = intent.getIntExtra("index", -1);
		appWidgetId = intent.getIntExtra("widget_index", -1);
		// The widget type is read only when a widget id came along; without one, list loading is
		// skipped.
		if(appWidgetId != -1){
			widgetType = intent.getIntExtra("widget_type", -1);
		}
		matchingResources();
		// 5: 4x2 list widget, 6: 4x4 list widget
		if(widgetType == 5 || widgetType == 6){
			if(widgetType == 5){
				maxListSize = WidgetSelectList4x2.MAX_LIST_ITEM;
			}else if(widgetType == 6){
				maxListSize = WidgetSelectList4x4.MAX_LIST_ITEM;
			}else{
				Toast.makeText(context, getString(R.string.err_msg_something_wrong), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// The prev and next buttons are shown only when the loaded list has two or more tasks
			// to cycle through.
			loadTaskList(maxListSize);
			if(taskList.size() > 1){
				btnPrev.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
			}
		}
		loadDetail();
	}

	/**
	 * Rebuilds taskList from the database, keeping tasks whose type is not 2 and whose remaining
	 * time is zero or more. It sorts them with TaskTimeComparator and trims the list to count
	 * entries. If the cursor is null, the list and currentTaskIndex are left as they were.
	 */
	private void loadTaskList(int count){
		TaskDBHandler handler = TaskDBHandler.open(context);
		Cursor cursor = handler.select();
		if(cursor != null){
			TaskTimeComparator comparator = new TaskTimeComparator();
			taskList.clear();
			while (cursor.moveToNext()) {
				BaseTask task = TaskDBHandler.loadTaskFromDB(cursor);
				if(task.getType() != 2 && task.getRemainTime(null) >= 0L){
					taskList.add(task);
				}
			}
			cursor.close();
			handler.close();
			Collections.sort(taskList, comparator);
			// With nothing left, currentTaskIndex goes back to -1 so loadDetail uses the intent's
			// index.
			if(taskList.size() == 0){
				currentTaskIndex = -1;
				return;
			}
			int removeCnt = taskList.size() - count;
			if(removeCnt > 0){
				int size = taskList.size();
				// Removes from the end so earlier indices stay valid; with 7 tasks and count 5,
				// indices 6 and 5 go and 0 to 4 remain.
				for(int i = size - 1 ; i >= 0 ; i--){
					if(i >= (count)){
						taskList.remove(i);
					}
				}
			}
			currentTaskIndex = 0;
		}
	}

	/**
	 * Fills the detail views for the current task. A task that can no longer be found closes the
	 * activity, and an index of -1 blanks the day and prefix.
	 */
	private void loadDetail(){
		if(currentTaskIndex!=-1){
			taskIndex = taskList.get(currentTaskIndex).getIndex();
		}
		if (taskIndex != -1) {    // Selected task.
			task = BaseTask.findTask(context, taskIndex);
			if (task == null) {    // 위젯이 다시 그려지기 전에 지워진 일정
				finish();
				return;
			}
			String day = null, prefix = "D-";
			textTargetDate.setText(task.getStringTargetDate());
			textTitle.setText(task.getTitleWithDDay());
			// Milliseconds divided by one day, truncated toward zero by integer division.
			int nDday = (int) (task.getRemainTime(null) / 86400000L);
			if(nDday == 0){        // D-day
				day = context.getResources().getString(R.string.today);
			}else if(nDday > 0){    // D- 3
				day = Integer.toString(nDday);
			}else{                // D+ 3
				prefix = "D+";
				// Past days are shifted by one before dropping the sign: 25 hours past gives
				// -90000000 / 86400000 = -1, then -2, shown as D+2. Less than a full day past
				// truncates to 0 and shows as today.
				nDday -= 1;
				day = Integer.toString(Math.abs(nDday));
			}
			int type = task.getType();
			imgIcon.setImageResource(BaseTask.getListIcon(type));
			textDay.setText(day);
			textPrefix.setText(prefix);
			textPrefix.setTextColor(BaseTask.getListColor(context, type));
			textDay.setTextColor(BaseTask.getListColor(context, type));
		} else {
			imgIcon.setImageResource(-1);
			textDay.setText("");
			textPrefix.setText("");
		}
	}

	private void matchingResources(){
		textTargetDate = (TextView) findViewById(R.id.text_target_date);
		textDay = (TextView) findViewById(R.id.text_day);
		textPrefix = (TextView) findViewById(R.id.text_prefix);
		textTitle = (TextView) findViewById(R.id.detail_text_title);
		btnRun = (ImageView) findViewById(R.id.btn_run);
		btnEdit = (ImageView) findViewById(R.id.btn_edit);
		imgIcon = (ImageView) findViewById(R.id.detail_icon);
		btnPrev = (ImageButton) findViewById(R.id.btn_prev);
		btnNext = (ImageButton) findViewById(R.id.btn_next);

		btnPrev.setOnClickListener(taskChangeListener);
		btnNext.setOnClickListener(taskChangeListener);
		btnEdit.setOnClickListener(this);
		btnRun.setOnClickListener(this);
	}

	/**
	 * Steps currentTaskIndex through taskList with wraparound at both ends, then redraws. With 3
	 * tasks, prev from 0 goes to 2 and next from 2 goes to 0.
	 */
	private View.OnClickListener taskChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_prev:
					currentTaskIndex = currentTaskIndex - 1;
					if(currentTaskIndex < 0){
						currentTaskIndex = taskList.size() - 1;
					}
					break;
				case R.id.btn_next:
					currentTaskIndex = currentTaskIndex + 1;
					if(currentTaskIndex >= taskList.size()){
						currentTaskIndex = 0;
					}
					break;
			}
			Log.d(TAG, "currentTaskIndex : " + currentTaskIndex);
			loadDetail();
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			default:
				// Widget type 2, sent by the 1x1 widget, and any unlisted type fall through to the
				// 1x1 detail configure screen.
				switch (widgetType) {
					case 1:
						intent = new Intent(this, Widget4x1DetailConfigure.class);
						break;
					case 4:
						intent = new Intent(this, Widget2x2DetailConfigure.class);
						break;
					case 5:
						intent = new Intent(this, Widget4x2ListDetailConfigure.class);
						break;
					case 3:
						intent = new Intent(this, Widget2x1DetailConfigure.class);
						break;
					case 6:
						intent = new Intent(this, Widget4x4ListDetailConfigure.class);
						break;
					default:
						intent = new Intent(this, Widget1x1DetailConfigure.class);
						break;
				}
				// taskIndex is whatever loadDetail last showed, so the edit follows the list
				// position the user stepped to.
				intent.putExtra("index", taskIndex);
				intent.putExtra("from", true);
				intent.putExtra("widget_index", appWidgetId);
				break;
			case R.id.btn_run:
				intent = new Intent(this, ReminderMainActivity.class);
		}

		startActivity(intent);
		// The detail screen finishes after either launch, so going back does not return to it.
		finish();
	}
}
