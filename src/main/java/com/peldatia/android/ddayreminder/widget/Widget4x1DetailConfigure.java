/*
 * Previews a task in the 4x1 widget layout and lets the user choose a white or black background
 * and its alpha before saving. onCreate reads the task index, the widget id and the "from" flag,
 * binds the views, and fills the preview from the task and the saved settings. Only then does it
 * apply the color, because updateColor relies on the bgColor that loadWidget loads. On completion
 * the task index, alpha and color are stored under "WIDGET_ONE" plus the widget id, and the widget
 * is either refreshed here or its id is returned with RESULT_OK.
 */
package com.peldatia.android.ddayreminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.task.BaseTask;

public class Widget4x1DetailConfigure extends SherlockActivity implements View.OnClickListener {

	static final private String TAG = Widget4x1DetailConfigure.class.getSimpleName();

	private Context context;

	private int widgetId;
	private int taskIndex;
	
	/**
	 * True means an existing widget is being changed, so it is refreshed here instead of a result
	 * being returned.
	 */
	private boolean fromWidget = false;
	
	/**
	 * 0 is white and 1 is black; updateColor draws any other value as white.
	 */
	private int bgColor = 0;
	private int alpha = 255;
	
	private LinearLayout layoutBg;
	private ImageView imgBg;

	private ImageView imgIcon;
	private TextView textTitle;
	private TextView textEventTime;
	private TextView textPrefix;
	private TextView textRemain;
	
	private Button btnComplete;
	private SeekBar seekBar;


	private CheckBox checkColorWhite;
	private CheckBox checkColorBlack;
	private TextView textWhite;
	private TextView textBlack;

	private LinearLayout layoutWhite;
	private LinearLayout layoutBlack;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_detail_4x1_configure);
		context = getApplicationContext();
		loadIntentVar();
		matchingResources();		
		loadWidget();
		updateColor();
	}

	private void matchingResources() {
		layoutBg = (LinearLayout) findViewById(R.id.layout_bg);
		imgBg = (ImageView)findViewById(R.id.layout_widget_bg);
		imgIcon = (ImageView)findViewById(R.id.item_icon);
		textTitle = (TextView)findViewById(R.id.item_title);
		textEventTime = (TextView)findViewById(R.id.item_event_time);
		textPrefix = (TextView)findViewById(R.id.item_time_prefix);
		textRemain = (TextView)findViewById(R.id.item_remain_time);
		btnComplete = (Button)findViewById(R.id.btn_complete);
		
		seekBar = (SeekBar) findViewById(R.id.seek_alpha);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the saved alpha in step with the slider and repaints the preview.
				alpha = progress;
				updateAlpha();
			}	
		});
		
		checkColorWhite = (CheckBox) findViewById(R.id.check_bgcolor_white);
		checkColorBlack = (CheckBox) findViewById(R.id.check_bgcolor_black);
		textWhite = (TextView) findViewById(R.id.text_bgcolor_white);
		textBlack = (TextView) findViewById(R.id.text_bgcolor_black);

		layoutWhite = (LinearLayout) findViewById(R.id.layout_white);
		layoutBlack = (LinearLayout) findViewById(R.id.layout_black);

		layoutWhite.setOnClickListener(this);
		layoutBlack.setOnClickListener(this);

		btnComplete.setOnClickListener(this);
	}


	private void loadIntentVar()
	{
		Intent intent = getIntent();
		// A missing extra falls back to -1, which flows unchanged into the task lookup and the
		// preference keys.
		taskIndex = intent.getIntExtra("index", -1);
		widgetId = intent.getIntExtra("widget_index", -1);
		fromWidget = intent.getBooleanExtra("from", false);
	}

	private void loadWidget() 
	{
		// 위젯에 등록된 일정을 데이터에서 읽는다.
		BaseTask task = BaseTask.findTask(context, taskIndex);

		// 디데이를 계산한다.
		long remainTime = task.getRemainTime(null);
		// Counts whole days by truncating division. For example, 3.9 days gives 3 (D-3), -0.5 days
		// gives 0 (the today string), and -2.2 days gives -2, shown as D+3 because abs(-2-1) is 3.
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
		
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // The defaults, alpha 255 and a white background, apply when this widget id has no saved
        // settings.
        alpha = pref.getInt("WIDGET_ONE"+Integer.toString(widgetId)+"widget_alpha", 255);
        bgColor = pref.getInt("WIDGET_ONE"+Integer.toString(widgetId)+"widget_color", 0);

		String title = task.getTitleWithDDay();
		String date = task.getStringTargetDate();

		// 타입별로 아이콘을 바꿔준다.		 	
		int taskType = task.getType();
		// The icon is the standard one for the type whatever the background; updateColor changes
		// only the text colors and the background images.
		int resID = BaseTask.getListIcon(taskType);
		imgIcon.setVisibility(View.VISIBLE);		
		imgIcon.setImageResource(resID);


		// 일정 제목과 디데이를 표시한다.

		textEventTime.setText(date);
		textTitle.setText(title);
		textRemain.setText(dday);
		textPrefix.setText(prefix);
		textRemain.setTextColor(BaseTask.getListColor(this.context,task.getType()));
		textPrefix.setTextColor(BaseTask.getListColor(this.context,task.getType()));        				

		
		// Applies the alpha directly, then syncs the slider; a listener call from setProgress only
		// reassigns the same value.
		updateAlpha();
		seekBar.setProgress(alpha);
	}

    

	private void updateAlpha()
	{
		imgBg.setAlpha(alpha);
	}


	private void updateColor()
	{
		switch(bgColor)
		{
			case(1):
				checkColorWhite.setChecked(false);
				checkColorBlack.setChecked(true);
				textEventTime.setTextColor(Color.rgb(192, 192, 192));
				textTitle.setTextColor(Color.rgb(224, 224, 224));
				layoutBg.setBackgroundResource(R.drawable.bg_detailgrey);
				imgBg.setImageResource(R.drawable.bg_widgetblack4x1);
				break;
			default:
				checkColorWhite.setChecked(true);
				checkColorBlack.setChecked(false);
				textEventTime.setTextColor(Color.rgb(49, 51, 57));
				textTitle.setTextColor(Color.rgb(16, 16, 16));
				layoutBg.setBackgroundResource(R.drawable.bg_detail);
				imgBg.setImageResource(R.drawable.bg_widget4x1);
				break;
		}
	}



	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.layout_white:
			// No redraw happens when the chosen color is already active.
			if(bgColor != 0)
			{
				bgColor = 0;
				updateColor();
			}
			break;
		case R.id.layout_black:
			if(bgColor != 1)
			{
				bgColor = 1;
				updateColor();
			}
			break;
		case R.id.btn_complete:
			SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			
			// Stores the task index under the bare key and the alpha and color under suffixed
			// keys, all per widget id. commit finishes the write before the widget is refreshed or
			// the result is returned.
			editor.putInt("WIDGET_ONE"+Integer.toString(widgetId), taskIndex);
			editor.putInt("WIDGET_ONE"+Integer.toString(widgetId)+"widget_alpha", alpha);
			editor.putInt("WIDGET_ONE"+Integer.toString(widgetId)+"widget_color", bgColor);
			editor.commit();
			
			// Changing an existing widget refreshes it here with no result set, so the caller sees
			// the default canceled result. A new widget instead gets RESULT_OK carrying its id.
			if(fromWidget == true)
			{
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				WidgetSelect4x1.updateWidget(context, appWidgetManager, widgetId, taskIndex);
			}
			else
			{
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, resultValue);
			}

			finish();					
			break;
		}
	}
}
