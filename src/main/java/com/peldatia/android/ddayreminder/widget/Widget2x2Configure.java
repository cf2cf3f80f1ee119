/*
 * Lets the user pick which stored task a 2x2 home-screen widget shows, either when it is first
 * placed or when an existing one is reopened. onCreate takes the widget id from a "widget_index"
 * extra (a reopen) or from the launcher's EXTRA_APPWIDGET_ID, loads and sorts the eligible tasks,
 * and lists them. Tapping a row opens Widget2x2DetailConfigure. On its RESULT_OK, onActivityResult
 * redraws the widget through WidgetSelect2x2 and, for a first placement, returns the id to the
 * launcher. mAppWidgetId, fromWidget and taskIndex hold the state shared by these steps.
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

public class Widget2x2Configure extends SherlockActivity { 
	
	private static final String TAG = "Widget2x2Configure";
	
	private Context context;
	private ListView listView;
	private WidgetAdapter widgetAdapter;
	/**
	 * Shared by reference with WidgetAdapter, so a row position indexes straight into this list.
	 */
	private ArrayList<BaseTask> taskList = new ArrayList<BaseTask>();
	private TaskTimeComparator taskTimeComparator = new TaskTimeComparator();
	
	/**
	 * Stays invalid when the launcher gives no id, which makes onCreate close the screen.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private boolean fromWidget = false;
	
	private int taskIndex = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		
		Intent i = getIntent();
		// -1 marks a launch by the launcher. Any other value is the id of a widget being reopened,
		// and it sets fromWidget.
		int index = i.getIntExtra("widget_index", -1);
		
		if (index == -1) {			
			Bundle extras = i.getExtras(); 
			
			if (extras != null) { 
				mAppWidgetId = extras.getInt( 
						AppWidgetManager.EXTRA_APPWIDGET_ID,  
						AppWidgetManager.INVALID_APPWIDGET_ID); 
			} 
			// The RESULT_CANCELED set earlier is the result returned here, so the launcher drops
			// the new widget.
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { 
				finish(); 
			} // end of if (mAppWidgetId
		} else {
			fromWidget = true;
			mAppWidgetId = index;
		}
		context = getApplicationContext();
		Log.d(TAG, "App Widget ID : "+mAppWidgetId);
		
		// False means the database could not be opened or no task passed the type filter. The main
		// activity is then shown, with CLEAR_TOP removing activities above it.
		if(readTask() == false){
			
			Intent mainCallIntent = new Intent(this, ReminderMainActivity.class);
			mainCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainCallIntent);
			finish();
			
		} else {
			setContentView(R.layout.activity_widget_new_item_configure);
			getSupportActionBar().setTitle(getString(R.string.select_a_task_for_widget));
			listView = (ListView)findViewById(R.id.widget_one_list_select);
			widgetAdapter = new WidgetAdapter(context, R.layout.list_item, taskList); 
			listView.setAdapter(widgetAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
					
					Intent intent = new Intent(Widget2x2Configure.this, Widget2x2DetailConfigure.class);
					// Keeps the task's own index rather than the row position, for use when the
					// detail screen returns.
					taskIndex = taskList.get(position).getIndex();
	    			intent.putExtra("index", taskIndex);
	    			intent.putExtra("widget_index", mAppWidgetId);
	    			intent.putExtra("from", fromWidget);
					startActivityForResult(intent, 0);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled detail screen skips the update and just closes this screen below.
		if(resultCode == RESULT_OK){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
    		// Redraws the widget with the chosen task, using settings the detail screen has
    		// already saved.
    		WidgetSelect2x2.updateWidget(context, appWidgetManager, mAppWidgetId, taskIndex); 
    		if (requestCode == 0) {
    			Intent resultValue;
    			// Only a new placement must return RESULT_OK with EXTRA_APPWIDGET_ID for the
    			// launcher to keep the widget.
    			if(fromWidget == false){
					resultValue = new Intent(); 
					resultValue.putExtra( 
							AppWidgetManager.EXTRA_APPWIDGET_ID, 
							mAppWidgetId); 
					setResult( RESULT_OK, resultValue); 
					finish();
					return ;
    			} 
    		}
		} 
		// Reached on a cancel or a reopen. It moves the task to the back and then closes this
		// screen.
		moveTaskToBack(true);
		finish();
		return;
	}
	
	/**
	 * Collects every eligible task from the database, closes the cursor and handler, and sorts the
	 * result. It returns true only if at least one task was kept, and false if the handler is
	 * null.
	 */
	private boolean readTask(){
		boolean returnVal = false;
		
		TaskDBHandler taskDBHandler = TaskDBHandler.open(context);
		
		if(taskDBHandler != null){
			Cursor cc = taskDBHandler.select();
			while(cc.moveToNext()){
				BaseTask task = TaskDBHandler.loadTaskFromDB(cc);
				int taskType = task.getType();
				// task types 2 and 4 are not offered for the widget
				if(taskType != 2 && taskType != 4){
		    		taskList.add(task);
				}
			}
			cc.close();
			taskDBHandler.close();
			
			if(taskList.size() != 0){
				Collections.sort(taskList, taskTimeComparator);
				returnVal = true;
			}
		}
		
		return returnVal;
	}
	
	private class WidgetAdapter extends ArrayAdapter<BaseTask> {
		
		/**
		 * Refers to the same list as taskList, so rendered rows line up with the positions
		 * onItemClick reads.
		 */
		private ArrayList<BaseTask> items = new ArrayList<BaseTask>();
		public WidgetAdapter(Context context, int textViewResourceId, ArrayList<BaseTask> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}
		
		@Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            // Reuses a recycled row when available, and inflates list_item otherwise.
            View item = convertView; 
            if (item == null) { 
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                item = layoutInflater.inflate(R.layout.list_item, null); 
            }
            
            BaseTask task = items.get(position);
            if (task == null) { 
            	Log.e(TAG, "item load error");
            }
            TextView titleView = (TextView) item.findViewById(R.id.item_title);
            titleView.setText(task.getTitleWithDDay());
            TextView dateView = (TextView) item.findViewById(R.id.item_event_time);
            dateView.setText(task.getStringTargetDate());
            
            // Milliseconds are divided by 86,400,000 per day and truncated toward zero. For
            // example, 3.9 days left shows "D-3", and anything within one day either side of the
            // date shows the today string.
            int restDay = (int) (task.getRemainTime(null)/(24*3600*1000));
            String prefix = "D-";
            String dday = "0";
            if(restDay == 0) {
            	dday = context.getResources().getString(R.string.today);
            } else {
            	if(restDay > 0){                			
            		dday = Integer.toString(restDay);
            	} else {
            		prefix = "D+";
            		// For past dates the count is one more than the truncated days. For example,
            		// 1.5 days past gives restDay -1 and shows "D+2".
            		dday = Integer.toString(Math.abs(restDay-1));
                }
            }
            
            // The type-based colour is applied to both the count and the prefix, and the icon is
            // also chosen by type.
            int color = BaseTask.getListColor(context, task.getType());
            
            TextView dayView = (TextView) item.findViewById(R.id.item_remain_time);
            dayView.setText(dday); 
            dayView.setTextColor(color);
            
            TextView prefixtView = (TextView) item.findViewById(R.id.item_time_prefix);
            prefixtView.setText(prefix);
            prefixtView.setTextColor(color);

            
            ImageView image = (ImageView) item.findViewById(R.id.item_icon);
            image.setImageResource(BaseTask.getListIcon(task.getType()));
            
            return item; 
        }
	}
}
