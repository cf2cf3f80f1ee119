/*
 * Lets the user pick which task a 4x1 widget shows, then hands off to the detail screen for the
 * color and alpha settings. It is reached in one of two ways: as the host's configuration step,
 * with the id in EXTRA_APPWIDGET_ID, or when changing an existing widget, with the id in a
 * "widget_index" extra that also sets fromWidget. Tasks are read from the database, types 2 and 4
 * are dropped, and the rest are sorted by TaskTimeComparator. A tap starts the detail screen with
 * request code 0, and onActivityResult refreshes the widget and reports RESULT_OK when a new
 * widget is being configured.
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

public class Widget4x1Configure extends SherlockActivity
{
	static final private String TAG = "WidgetOneConfigure";
	
	private Context context;
    
    private ListView listView;
    private WidgetAdapter widgetAdapter;
    private ArrayList<BaseTask> taskList = new ArrayList<BaseTask>();
    private TaskTimeComparator taskTimeComparator = new TaskTimeComparator();
    
    /**
     * Stays INVALID_APPWIDGET_ID unless an id arrives in either form of extra.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set on each list tap and read again in onActivityResult, so the widget is updated with the
     * task chosen last.
     */
    private int taskIndex =  -1;
    private boolean fromWidget = false;

    private boolean first = true;  


	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // 처음에는 결과가 캔슬인 상태로 반환한다.
        setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		int widget = intent.getIntExtra("widget_index", -1);
		
		// -1 means there is no "widget_index" extra, so this is the host's own configuration
		// launch; a missing or invalid host id ends the activity.
		if(widget == -1 ){
	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	            mAppWidgetId = extras.getInt(
	                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        }	
	        
	        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	            finish();
	        }
		} else {
			// 아이디가 있을때는 체인지로 들어온 상황이다.
			// 업데이트를 강제로 호출하기 위해 현재 호출된 액티비티에 대해서 따로 저장한다.
			fromWidget = true;
			mAppWidgetId = widget;
		}        		
		context = getApplicationContext();
        Log.d(TAG, "App Widget ID : " + mAppWidgetId);
        
        // With no database or no selectable task there is nothing to list. The main screen is
        // brought up instead, clearing activities above it, and this activity closes.
        if(!readTask()) 
        {
            Intent mainCallIntent = new Intent(this, ReminderMainActivity.class);
            mainCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainCallIntent);        	
            finish();
        } 
        else
        {
	        setContentView(R.layout.activity_widget_new_item_configure);
	        getSupportActionBar().setTitle(getString(R.string.select_a_task_for_widget));

	        listView = (ListView) findViewById(R.id.widget_one_list_select);
	        widgetAdapter = new WidgetAdapter(context,R.layout.list_item,taskList);
	        listView.setAdapter(widgetAdapter);
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {					
					Intent intent = new Intent(Widget4x1Configure.this, Widget4x1DetailConfigure.class);
					// Uses the task's own index rather than the row position; the detail screen
					// and the saved widget settings both key on that index.
					taskIndex = taskList.get(position).getIndex();
					intent.putExtra("index", taskIndex);
					intent.putExtra("widget_index", mAppWidgetId);
					// The detail screen uses this flag to decide whether to refresh the widget
					// itself or return RESULT_OK.
					intent.putExtra("from", fromWidget);
					startActivityForResult(intent, 0);
				}
	        });
        }
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The detail screen sets RESULT_OK only when "from" was false. With fromWidget true it
		// refreshes the widget itself and leaves the default canceled result, so that path and a
		// back press both fall through to moveTaskToBack.
		if(resultCode == RESULT_OK)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			WidgetSelect4x1.updateWidget(context, appWidgetManager, mAppWidgetId, taskIndex);
			
			// Request code 0 is the one passed to startActivityForResult in the list click
			// handler.
			switch(requestCode)
			{
			case 0:
				// 성공데이터를 반환한다.
				Intent resultValue = new Intent();
				// Only the configuration of a new widget has to hand the widget id back with
				// RESULT_OK; the RESULT_CANCELED set in onCreate stands otherwise.
				if(fromWidget == false){
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					setResult(RESULT_OK, resultValue);
					finish();
					return;
				}
				break;			
			}
		}
		
		// 위젯 설정이 OK로 끝나지 않은 경우에는 moveTaskToBack(true)로 뒤로 보낸다.
		moveTaskToBack(true);
		finish();
	}
	
	@Override
    protected void onResume() 
    {
    	// first is cleared on the first resume; super.onResume is still called on every resume, as
    	// the framework requires.
    	if(first==true){
    		first = false;
    	}
		super.onResume();
    }
    
    private boolean readTask()
    {
		TaskDBHandler taskDB = TaskDBHandler.open(context);
		if(taskDB == null) { return false; }
        Cursor cc = taskDB.select();
        BaseTask task;
        int type;
        
        while(cc.moveToNext())
		{
			task = TaskDBHandler.loadTaskFromDB(cc);
			type = task.getType();
			
			// Tasks of type 2 and 4 are left out of the selectable list.
			if(type != 2 && type != 4)
			{
				taskList.add(task);
			}
		}
		cc.close();
		taskDB.close();
		
		// An empty list returns false before sorting, which sends the user to the main screen.
		if(taskList.size() == 0) { return false; }
		Collections.sort(this.taskList, taskTimeComparator);
		
		return true;
    }
    
    
	private class WidgetAdapter extends ArrayAdapter<BaseTask> 
	{
	        private ArrayList<BaseTask> items = new ArrayList<BaseTask>();
	
	        public WidgetAdapter(Context context, int textViewResourceId, ArrayList<BaseTask> items) 
	        {
	                super(context, textViewResourceId, items);
	                // Holds the same list the adapter was built on, so rows are read straight from
	                // taskList.
	                this.items = items;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	                View v = convertView;
	                // Inflates a new row only when there is no recycled view to reuse.
	                if (v == null) 
	                {
	                        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                        v = vi.inflate(R.layout.list_item, null);
	                }
	
	                BaseTask task = items.get(position);
	                if (task == null) 
	                {
	                	Log.e(TAG, "item load error");
	                } 
	                else 
	                {

		    			long remainTime = task.getRemainTime(null);
		    			// Day math matches the detail screens, 86400000 ms per day with truncation
		    			// toward zero. For example, 1.2 days shows D-1, -1.5 days gives day -1 and
		    			// shows D+2, and anything within one day shows the today string.
		    			int day = (int) (remainTime / 86400000);
		    			String prefix = "D-";
		    			String dday;      
		    			
		    			if(day == 0){
		    				dday = context.getResources().getString(R.string.today);		    			
		    		    } else if ( day > 0  ){
		    		    	dday = Integer.toString(day);  
		    		    } else {
		    		    	prefix = "D+";
		    				dday = Integer.toString(Math.abs(day-1));
		    			}  		
	
	                	
	                	TextView textTitle = (TextView)v.findViewById(R.id.item_title);
	                	textTitle.setText(task.getTitleWithDDay());

	                	TextView textDate = (TextView)v.findViewById(R.id.item_event_time);
	                	textDate.setText(task.getStringTargetDate());

	                	// One type color is shared by the day count and its prefix.
	                	int pointColor = BaseTask.getListColor(context, task.getType());
	                	
	                	TextView textDay = (TextView)v.findViewById(R.id.item_remain_time);
	                	textDay.setText(dday);
	                	textDay.setTextColor(pointColor);

	                	TextView textPrefix = (TextView)v.findViewById(R.id.item_time_prefix);
	                	textPrefix.setText(prefix);
	                	textPrefix.setTextColor(pointColor);

	                	ImageView img = (ImageView) v.findViewById(R.id.item_icon);
	                	img.setImageResource(BaseTask.getListIcon(task.getType()));

	                }	
	                return v;
	        }
	}
	
}
