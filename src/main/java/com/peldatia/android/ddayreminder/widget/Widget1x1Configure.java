/*
 * Lets the user pick a task to show on a 1x1 home-screen widget, then hands off to
 * Widget1x1DetailConfigure for styling. onCreate takes the widget id from either the host's
 * configure intent or a "widget_index" extra; a "widget_index" launch sets fromWidget. readTask
 * fills and sorts taskList, and WidgetAdapter draws each row with a D-day countdown. A tap opens
 * the detail screen with request code 0. onActivityResult refreshes the widget and, for a
 * host-started setup, returns the widget id with RESULT_OK.
 */
package com.peldatia.android.ddayreminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.ReminderMainActivity;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.util.TaskTimeComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Activity holding the chosen task index and widget id between the row tap and the detail screen's
 * result.
 */
public class Widget1x1Configure extends SherlockActivity {

	private static final String TAG = "Widget1x1Configure";
	private ArrayList<BaseTask> taskList;
	private Context context;
	private int mAppWidgetId;
	private ListView listView;
	private WidgetAdapter widgetAdapter;
	/**
	 * Set on each row tap and read later in onActivityResult, so it is the task of the most recent
	 * tap.
	 */
	private int taskIndex;
	private boolean fromWidget;
    private TaskTimeComparator taskTimeComparator;

	public Widget1x1Configure() {
		super();
		taskList = new ArrayList<BaseTask>();
		taskTimeComparator = new TaskTimeComparator();
		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		fromWidget = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With the default result set to cancelled, backing out of a host-started setup makes the
		// host discard the new widget.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		int widget_idx = intent.getIntExtra("widget_index",-1);

		// A value of -1 means the extra is absent: the launch is the host's configure request, so
		// the id comes from EXTRA_APPWIDGET_ID.
		if(widget_idx == -1){

			Bundle extras = intent.getExtras();
			if (extras != null) {
				this.mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		} else {
			// Any other value means an existing widget reopened this screen, so setup is a
			// reconfiguration and no host result is expected.
			fromWidget = true;
			mAppWidgetId = widget_idx;
		}

		context = getApplicationContext();
		
		Log.d(TAG, "App Widget ID : "+mAppWidgetId);

		boolean isExist = readTask();
		// When no selectable task exists, the user is sent to the main screen instead of seeing an
		// empty list.
		if( isExist == false ){
			Intent mainCallIntent = new Intent(this, ReminderMainActivity.class);
			mainCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainCallIntent);
			finish();
		} else {
			setContentView(R.layout.activity_widget_new_item_configure);

			getSupportActionBar().setTitle(getString(R.string.select_a_task_for_widget));

			listView = (ListView) findViewById(R.id.widget_one_list_select);
			widgetAdapter = new WidgetAdapter(context, R.layout.list_item, taskList);
			listView.setAdapter(widgetAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 선택한 일정으로 위젯 상세 설정 화면 호출
					Intent intent = new Intent(Widget1x1Configure.this, Widget1x1DetailConfigure.class);
					// Positions follow the sorted taskList, so the task's own index is looked up
					// rather than using the row position.
					taskIndex = taskList.get(position).getIndex();
					intent.putExtra("index", taskIndex);
					intent.putExtra("widget_index",mAppWidgetId);
					intent.putExtra("from",fromWidget);
					startActivityForResult(intent, 0);
				}
			});

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Any other result falls through to moveTaskToBack and finish, leaving the result
		// cancelled.
		if(resultCode == RESULT_OK){

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			WidgetSelect1x1.updateWidget(context, appWidgetManager,
					mAppWidgetId, taskIndex);

			if(requestCode == 0){

				Intent resultValue = new Intent();
			
				// Only a host-started setup must return the id; a reconfiguration just closes.
				if(!fromWidget) { 
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							mAppWidgetId);
					setResult(RESULT_OK, resultValue);
					finish();
					return;
				}
			}
		}

		moveTaskToBack(true);
		finish();
	}

	// 디비에서 테스크 리스트 읽어오는 메소드
	private boolean readTask() {
		// Returns true only when at least one task passed the type filter, which is then sorted
		// with TaskTimeComparator.
		boolean rtnValue = false;
		BaseTask item;
		int type;
		TaskDBHandler db = TaskDBHandler.open(context);
		if (db != null) {
			Cursor cc = db.select();

			while (cc.moveToNext()) {
				item = TaskDBHandler.loadTaskFromDB(cc);
				type = item.getType();
				// Tasks whose type is 2 or 4 are left out of the selectable list.
				if (type != 2 && type != 4) {
					taskList.add(item);
				}
			}

			cc.close();
			db.close();
			if (taskList.size() != 0) { // 아이템 목록 존재
				rtnValue = true;
				Collections.sort(taskList,taskTimeComparator);
			}
		}
        return rtnValue;
	}

	/**
	 * Adapter rendering rows from the list it is given, the activity's taskList.
	 */
	private class WidgetAdapter extends ArrayAdapter<BaseTask> {
		private ArrayList<BaseTask> items = new ArrayList<BaseTask>();
		
		public WidgetAdapter(Context context, int textViewResourceId,
				ArrayList<BaseTask> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.list_item, null);
			}
			BaseTask task = items.get(position);
			
			// load information ...
			if (task == null) {
				Log.e(TAG, "item load error");
			}
			// Integer division truncates toward zero. For example, 2.5 days remaining gives 2 and
			// shows "D-2". Anything under one day either way gives 0 and shows the "today" string.
			int day = (int) (task.getRemainTime(null)/ ( 24 * 60 * 60 * 1000));
			
			String strPrefix = "D-";
			
			String strDay = null;
			if(day == 0){
				strDay = context.getResources().getString(R.string.today);
			} else if( day > 0){
				strDay = Integer.toString(day);
			} else {
				strPrefix = "D+";
				// For past dates the count is shifted by one. For example, -1.5 days truncates to
				// -1, and abs(-1-1) shows "D+2".
				strDay = Integer.toString(Math.abs(day-1));
			}
			((TextView) convertView.findViewById(R.id.item_title))
					.setText(task.getTitleWithDDay());
			((TextView) convertView.findViewById(R.id.item_event_time))
					.setText(task.getStringTargetDate());
			
			// The same type-based colour tints both the day count and its prefix.
			int pointColor = BaseTask.getListColor(context, task.getType());
			
			TextView textDay = (TextView) convertView
					.findViewById(R.id.item_remain_time);
			textDay.setText(strDay);
			textDay.setTextColor(pointColor);
			TextView textPrefix = (TextView) convertView
					.findViewById(R.id.item_time_prefix);
			textPrefix.setText(strPrefix);
			textPrefix.setTextColor(pointColor);
			((ImageView) convertView.findViewById(R.id.item_icon))
					.setImageResource(BaseTask.getListIcon(task.getType()));
		

			return convertView;
		}
	} 	
}
