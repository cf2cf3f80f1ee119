/*
 * Sets the appearance of one 1x1 widget: its background colour (white or black) and transparency,
 * shown live on a preview. loadIntentVar must run before loadWidget, which needs taskIndex and
 * widgetId. matchingResources must run before it because loadWidget writes to the views.
 * updateColor runs last so it sees the stored bgColor. Pressing the complete button saves the task
 * index, alpha and colour in shared preferences under keys prefixed "WIDGET_TINY" plus the widget
 * id. It then either refreshes the widget directly or returns RESULT_OK with the id to the caller.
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

public class Widget1x1DetailConfigure extends SherlockActivity implements View.OnClickListener {

	private static final String TAG = "Widget1x1DetailConfigure";
	private int widgetId;
	private ImageView imgBg, imgToday;
	private LinearLayout layoutBg, layoutBlack, layoutWhite;
	private TextView textTitle, textRemain, textWhite, textBlack;
	private Button btnComplete;
	private SeekBar seekBar;
	private CheckBox checkColorWhite, checkColorBlack;
	private Context context;
	/**
	 * bgColor is 0 for white or 1 for black; alpha is the preview background's alpha, defaulting
	 * to 255.
	 */
	private int bgColor, alpha;
	private boolean fromWidget;
	private int taskIndex;
	
	public Widget1x1DetailConfigure() {
		super();
		fromWidget = false;
		bgColor = 0;
		alpha = 255;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//액티비티 설정
		setContentView(R.layout.activity_widget_detail_1x1_configure);

		context = getApplicationContext();
		
		// 인텐트 확인
		loadIntentVar();
		
		matchingResources();

		loadWidget();

		//이미지 업데이트
		updateColor();
	}

	private void matchingResources() {
	
		layoutBg = (LinearLayout) findViewById(R.id.layout_bg);
		imgBg = (ImageView) findViewById(R.id.layout_widget_bg);
		imgToday = (ImageView) findViewById(R.id.img_today);
		textTitle = (TextView) findViewById(R.id.widget_text_title);
		textRemain = (TextView) findViewById(R.id.widget_text_dday);
		btnComplete = (Button) findViewById(R.id.btn_complete);
		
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
				// Each move applies the new alpha to the preview at once; nothing is saved until
				// complete is pressed.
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
	
	/**
	 * 인텐트로 받은 위젯 아이디, 디데이 아이디
	 */
	private void loadIntentVar() {

		Intent intent = getIntent();
		taskIndex = intent.getIntExtra("index", -1);
		widgetId = intent.getIntExtra("widget_index", -1);
		fromWidget = intent.getBooleanExtra("from", false);
	}

	/**
	 * 미리보기에 보여질 정보 업데이트
	 */
	private void loadWidget() {

		// Fills the preview's title and day text for the chosen task and loads this widget's
		// stored alpha and colour.
		BaseTask dday = BaseTask.findTask(context, taskIndex);
		String strDay;
		String strTitle;
		// 86400000 is milliseconds per day; truncation makes anything under one day either way
		// count as D-Day, and past dates are shifted by one as in the list screen.
		int day = (int) (dday.getRemainTime(null) / 86400000L);
		if (day == 0) {
			strTitle = "D-Day";
			strDay = "";
			imgToday.setVisibility(View.VISIBLE);
		} else {
			imgToday.setVisibility(View.GONE);
			if (day > 0) {
				strTitle = "D-day";
				strDay = Integer.toString(day);
			} else {
				strTitle = "D+day";
				strDay = Integer.toString(Math.abs(day - 1));
			}
		}
		textRemain.setTextColor(BaseTask.getListColor(context, dday.getType()));
		
		// 프리퍼런스 읽어오기
		SharedPreferences settings = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
		// Keys are per widget, so each widget keeps its own style; unset keys give alpha 255 and a
		// white background.
		alpha = settings.getInt("WIDGET_TINY" + Integer.toString(widgetId) + "widget_alpha",255);
		bgColor = settings.getInt("WIDGET_TINY" + Integer.toString(widgetId) + "widget_color",0);
		
		textTitle.setText(strTitle);
		textRemain.setText(strDay);

		updateAlpha();
		// setProgress can fire onProgressChanged, which reassigns alpha from the bar's resulting
		// progress and reapplies it.
		seekBar.setProgress(alpha);

	}
	
	/**
	 * 배경색에 따라 이미지 업데이트
	 */
	private void updateColor() {
		
		// Any value other than 1 is treated as white, so an unexpected stored colour shows the
		// white style.
		switch(bgColor){
		default: 
			checkColorWhite.setChecked(true);
			checkColorBlack.setChecked(false);
			layoutBg.setBackgroundResource(R.drawable.bg_detail);
			imgBg.setImageResource(R.drawable.bg_widget1x1);
			break;
		case 1:
			checkColorWhite.setChecked(false);
			checkColorBlack.setChecked(true);
			layoutBg.setBackgroundResource(R.drawable.bg_detailgrey);
			imgBg.setImageResource(R.drawable.bg_widgetblack1x1);
		}
	}
	
	private void updateAlpha() {
		
		imgBg.setAlpha(alpha);
	}
	
	@Override 
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.layout_white:
			// Redraws only when the selection actually changes.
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
			SharedPreferences settings = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The bare key holds the task index shown on the widget; the suffixed keys hold its
			// style.
			editor.putInt("WIDGET_TINY" + Integer.toString(widgetId), taskIndex);
			editor.putInt("WIDGET_TINY" + Integer.toString(widgetId) + "widget_alpha", alpha);
			editor.putInt("WIDGET_TINY" + Integer.toString(widgetId) + "widget_color", bgColor);
			editor.commit();
			
			// For a reconfiguration the widget is redrawn here; for a new widget the caller
			// redraws it after receiving RESULT_OK.
			if(fromWidget){
				
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				WidgetSelect1x1.updateWidget(context, appWidgetManager,
						widgetId, taskIndex);
				
			} else {
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
				setResult(RESULT_OK, resultValue);
			}
			finish();
			break;
		}
		
	}
}
