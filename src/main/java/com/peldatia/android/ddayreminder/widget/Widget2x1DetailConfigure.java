/*
 * Second setup step for a 2x1 widget: it previews the chosen task's D-day and lets the user pick a
 * white or black background and its opacity. onCreate reads the task index, widget id and reopen
 * flag, binds the views, fills the preview and saved settings, and then applies the colour. The
 * white/black rows and the seek bar change the shared bgColor and alpha fields, which are written
 * to SharedPreferences under keys built from "WIDGET_2x1" plus the widget id. On completion a
 * first placement returns RESULT_OK with the id, while a reopened widget is redrawn here directly.
 */
package com.peldatia.android.ddayreminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class Widget2x1DetailConfigure extends SherlockActivity implements View.OnClickListener {

	private static final String TAG = "Widget2x1DetailConfigure";
	
	private Context context;
	private LinearLayout layoutBg;
	private ImageView imgBg;
	private ImageView imgToday;
	private TextView textTitle;
	private TextView textPrefix;
	private TextView textDay;
	private Button btnComplete;
	private SeekBar seekBar;
	private CheckBox checkColorWhite;
	private CheckBox checkColorBlack;
	private TextView textWhite;
	private TextView textBlack;
	private LinearLayout layoutWhite;
	private LinearLayout layoutBlack;
	
	private int widgetId;
	private int taskIndex;
	private boolean fromWidget = false;
	
	/**
	 * 0 selects the white look and 1 the black one. updateColor treats any other value as white.
	 */
	private int bgColor = 0;
	/**
	 * Passed to ImageView.setAlpha, whose int form runs from 0 (clear) to 255 (opaque). 255 is the
	 * value used when nothing has been saved.
	 */
	private int alpha = 255;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_widget_detail_2x1_configure);
		context = getApplicationContext();
		// Order matters here: loadWidget needs the intent values and the bound views, and
		// updateColor needs the bgColor that loadWidget reads.
		loadIntentVar();
		matchingResources();
		loadWidget();
		updateColor();
	}
	
	private void matchingResources(){

		layoutBg = (LinearLayout) findViewById(R.id.layout_bg);
		imgBg = (ImageView) findViewById(R.id.layout_widget_bg);
		imgToday = (ImageView) findViewById(R.id.img_today);
		textTitle = (TextView) findViewById(R.id.widget_text_title);
		textPrefix = (TextView) findViewById(R.id.widget_text_prefix);
		textDay = (TextView) findViewById(R.id.widget_text_dday);
		btnComplete = (Button) findViewById(R.id.btn_complete);
		
		seekBar = (SeekBar) findViewById(R.id.seek_alpha);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each seek bar move updates only the preview right away. Nothing is saved until
				// the complete button is pressed.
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

		// Both colour rows and the button share onClick, which dispatches on the view id.
		layoutWhite.setOnClickListener(this);
		layoutBlack.setOnClickListener(this);
		btnComplete.setOnClickListener(this);
	}
	
	private void loadIntentVar(){
		
		Intent i = getIntent();
		// Missing extras fall back to -1 for both ids and false for the reopen flag.
		taskIndex = i.getIntExtra("index", -1);
		widgetId = i.getIntExtra("widget_index", -1);
		fromWidget = i.getBooleanExtra("from", false);
	}
	
	private void loadWidget(){
		BaseTask task = BaseTask.findTask(context, taskIndex);
		
		// Same whole-day truncation as the task list, except that 0 shows "Day" and reveals the
		// today image.
		int restDay = (int) (task.getRemainTime(null)/(24*3600*1000));
    	String prefix = "D-";
    	String dday = "0";
    	String dTitle = task.getTitleWithDDay();
    	
    	if(restDay == 0) {
    		dday="Day";
    		imgToday.setVisibility(View.VISIBLE);
    	} else {
    		imgToday.setVisibility(View.GONE);
    		if(restDay > 0){          			
    			dday = Integer.toString(restDay);
    		} else {
    			prefix = "D+";
    			// Past dates show one more than the truncated day count. For example, 2.2 days
    			// past gives restDay -2 and shows "D+3".
    			dday = Integer.toString(Math.abs(restDay-1));
            }
        }
    	textPrefix.setTextColor(BaseTask.getListColor(context, task.getType()));
    	textDay.setTextColor(BaseTask.getListColor(context, task.getType()));
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        
		// Keys are per widget, so widget id 12 reads "WIDGET_2x112widget_alpha". A new widget gets
		// the defaults of 255 and 0.
		alpha = prefs.getInt("WIDGET_2x1"+Integer.toString(widgetId)+"widget_alpha", 255);
		bgColor = prefs.getInt("WIDGET_2x1"+Integer.toString(widgetId)+"widget_color", 0);
    	
    	textTitle.setText(dTitle);
    	textPrefix.setText(prefix);
    	textDay.setText(dday);
    	
    	// Applies the loaded alpha to the preview, then moves the seek bar to the same value.
    	updateAlpha();
    	seekBar.setProgress(alpha);
	}
	
	private void updateColor(){
		
    	// The default branch covers 0 and any value other than 1.
    	switch (bgColor) {
		default:
			checkColorWhite.setChecked( true );
			checkColorBlack.setChecked( false );
	    	layoutBg.setBackgroundResource(R.drawable.bg_detail);
	    	imgBg.setImageResource(R.drawable.bg_widget1x1);
		break;
		case 1:
			checkColorWhite.setChecked( false );
			checkColorBlack.setChecked( true );
			layoutBg.setBackgroundResource(R.drawable.bg_detailgrey);
			imgBg.setImageResource(R.drawable.bg_widgetblack1x1);
		break;
		}
    	
	}
	
	private void updateAlpha(){
		
		imgBg.setAlpha(alpha);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.layout_white:
			// Redraws only when the choice actually changes.
			if(bgColor != 0){
				bgColor = 0;
				updateColor();
			}
		break;
		case R.id.layout_black:
			if(bgColor != 1){
				bgColor = 1;
				updateColor();
			}
		break;
		case R.id.btn_complete:
			
			SharedPreferences prefs = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
            
            // The task index goes under the bare per-widget key, and alpha and colour go under
            // suffixed keys. commit writes them synchronously, so they are stored before the
            // widget is redrawn or the screen closes.
            editor.putInt("WIDGET_2x1"+Integer.toString(widgetId), taskIndex);
            editor.putInt("WIDGET_2x1"+Integer.toString(widgetId)+"widget_alpha", alpha);
            editor.putInt("WIDGET_2x1"+Integer.toString(widgetId)+"widget_color", bgColor);
            editor.commit();
            
			// A first placement passes the id back to Widget2x1Configure, whose onActivityResult
			// redraws the widget and reports the id to the launcher. A reopen redraws the widget
			// here and sets no result, so the list screen receives RESULT_CANCELED and simply
			// closes.
			if(fromWidget == false){
				Intent resultValue = new Intent(); 
				resultValue.putExtra( 
						AppWidgetManager.EXTRA_APPWIDGET_ID, 
						widgetId); 
				setResult( RESULT_OK, resultValue); 
				
			} else {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context); 
	    		WidgetSelect2x1.updateWidget(context, appWidgetManager, widgetId, taskIndex); 
			}
			finish();
			
		break;
		}
	}
}
