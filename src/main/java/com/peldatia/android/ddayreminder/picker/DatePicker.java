/*
 * Activity that lets the user pick a date, either by typing or stepping year, month and day, or by
 * counting days from today, and hands the result back to its caller. onCreate reads the task type
 * and flags from the launching intent, binds the views and ends in updatePickerType, which creates
 * the shared date if needed and refreshes the editors, the date label and the option rows. The
 * date step buttons, the label, the option rows and save/cancel are given this activity as their
 * listener, and onClick adjusts date, cuts it to the month's length and to minDate/maxDate, then
 * redraws. The calculator listeners instead rebuild date from today's calendar and a day count.
 * Save returns year, month, day, lunar and except_year with RESULT_OK.
 */
package com.peldatia.android.ddayreminder.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.lunar.DateSave;
import com.peldatia.android.ddayreminder.util.RepeatListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePicker extends Activity implements OnClickListener{
	private static final String TAG = "DatePicker";
	private static final int TYPE_DATE_PICKER = 0;
	private static final int TYPE_DATE_CALCULATOR = 1;
	private static final int TYPE_BEFORE = 0;
	private static final int TYPE_AFTER = 1;
	/**
	 * Defaults to 0, TYPE_DATE_PICKER, so the activity opens in direct selection until the toggle
	 * button switches it.
	 */
	private int pickerType;
	private boolean exceptYear = false;
	/**
	 * Passed to DateSave.setLunar and returned as the "lunar" extra; onClick steps with Calendar
	 * arithmetic while it is true and with manual wrapping while it is false.
	 */
	private boolean lunarType = true;
	/**
	 * Shared date being edited; it can stay null until updateExceptYear creates it from the intent
	 * extras, so any method reading it must run after that.
	 */
	private DateSave date;
	/**
	 * Bounds applied only in onClick; setDefaultDate replaces them and may narrow maxDate per task
	 * type.
	 */
	private DateSave minDate = new DateSave(1900, 1, 1);
	private DateSave maxDate = new DateSave(2030, 12, 31);
	private Intent intent;
	private Locale locale;
	/**
	 * Defaults to 0, TYPE_BEFORE, so the first calculator view uses the D+ rule in
	 * updateCalculatedDate.
	 */
	private int calculateType;
	/**
	 * Value of the required "type" extra; types 0, 1 and 5 keep the caller's lunar flag and year
	 * options, types 1, 4, 5 and 6 get the mode toggle, and types 0 and 6 get a tighter maxDate in
	 * setDefaultDate.
	 */
	private int taskType;

	private ImageButton btnSetPickerType;
	private LinearLayout layoutPicker;
	private LinearLayout layoutCalculator;
	
	private TextView textDate;
	private TextView textPrefixDate;
	private ImageButton btnYearPlus;
	private ImageButton btnYearMinus;
	private ImageButton btnMonthPlus;
	private ImageButton btnMonthMinus;
	private ImageButton btnDayPlus;
	private ImageButton btnDayMinus;
	private EditText editYear;
	private EditText editMonth;
	private EditText editDay;
	private Button btnCancel;
	private Button btnSave;
	private LinearLayout layoutYearOption;
	private LinearLayout layoutYear;
	private LinearLayout layoutLunar;
	private LinearLayout btnFullYear;
	private LinearLayout btnExceptYear;
	private CheckBox checkFullYear;
	private CheckBox checkExceptYear;
	private ImageView lunarCheck;
	private Context context;
	
	private TextView textToday;
	private EditText editTextCount;
	private ImageButton btnPlus;
	private ImageButton btnMinus;
	private Button btnDayBeforeAfter;
	private View lineTopType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_date_picker);
		context = getApplicationContext();
		locale = context.getResources().getConfiguration().locale;
		
		// Intent 데이터 및 UI 설정
		intent = getIntent();
		taskType = intent.getIntExtra("type", -1);
		// A missing "type" extra reads as -1; the activity shows an error toast and finishes
		// before binding any view, since all later setup branches on this value.
		if(taskType == -1){
			Toast.makeText(context, getString(R.string.date_picker_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Views must be bound before setPickerUI and updatePickerType touch them.
		matchingResources();
		setPickerUI();
		// Read before setDefaultDate, which depends on it for task type 0.
		exceptYear = intent.getBooleanExtra("except_year", false);
		lunarType = intent.getBooleanExtra("lunar", true);
		
		// Only task types 0, 1 and 5 honour the caller's lunar flag; all others force it to true.
		switch(taskType){
		case 0:
		case 1:
		case 5:
			break;
		default:
			lunarType = true;
		}
	
		// Without the "data" flag, setDefaultDate narrows the bounds per task type; with it, the
		// 1900-01-01 to 2030-12-31 bounds from the field initialisers stay.
		boolean dataExist = intent.getBooleanExtra("data", false); 
		if(!dataExist){
			setDefaultDate();
		}
	
		// Runs the full refresh, which also creates date from the year, month and day extras if
		// setDefaultDate did not.
		updatePickerType();
	}
	
	/**
	 * Shows the year-option row for task types 0, 1 and 5 and, only under a Korean locale, the
	 * lunar toggle; this is the only place that toggle's click listener is registered. updateLunar
	 * runs after this in updatePickerType and can hide the year-option row again.
	 */
	private void setLunarNYearUI(){
		switch(taskType){
		case 0:
		case 1:
		case 5:
			layoutYearOption.setVisibility(View.VISIBLE);
			if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
				layoutLunar.setVisibility(View.VISIBLE);
				layoutLunar.setOnClickListener(this);
			}else{
				layoutLunar.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			layoutLunar.setVisibility(View.INVISIBLE);
			layoutYearOption.setVisibility(View.GONE);
		}
	}

	/**
	 * Only task types 1, 4, 5 and 6 can switch between direct selection and the day-count
	 * calculator; the others hide the toggle and its divider line.
	 */
	private void setPickerUI(){
		
		switch(taskType) {
		case 1:
		case 4:
		case 5:
		case 6:
			btnSetPickerType.setVisibility(View.VISIBLE);
			lineTopType.setVisibility(View.VISIBLE);
			break;
		default:
			btnSetPickerType.setVisibility(View.GONE);
			lineTopType.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Creates date on first use from the year, month and day extras (each -1 when absent), then
	 * pushes lunarType into it and syncs the two year-mode checkboxes. With exceptYear set the
	 * year is pinned to 2000 and the year row hidden, so only month and day are picked inside that
	 * fixed year.
	 */
	private void updateExceptYear() {
		if (date == null) {
			date = new DateSave(intent.getIntExtra("year", -1),
					intent.getIntExtra("month", -1),
					intent.getIntExtra("day", -1),
					lunarType, false, 0);
		}
		date.setLunar(lunarType);
		
		if(exceptYear){
			date.setYear(2000);
			checkExceptYear.setChecked(true);
			checkFullYear.setChecked(false);
			layoutYear.setVisibility(View.GONE);
		}else{
			checkExceptYear.setChecked(false);
			checkFullYear.setChecked(true);
			layoutYear.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Copies date into the three editors; callers run it after changing date so the fields show
	 * the new value.
	 */
	private void setDataToEditor() {
		editYear.setText(Integer.toString(date.getYear()));
		editMonth.setText(Integer.toString(date.getMonth()));
		editDay.setText(Integer.toString(date.getDay()));
	}
	
	private void matchingResources(){
		btnSetPickerType = (ImageButton)findViewById(R.id.btn_set_picker_type);
		layoutPicker = (LinearLayout)findViewById(R.id.layout_date_picker);
		layoutCalculator = (LinearLayout)findViewById(R.id.layout_date_calculator);
		textDate = (TextView)findViewById(R.id.date_pick_text_date);
		textPrefixDate = (TextView)findViewById(R.id.date_pick_text_d_date);
		btnYearPlus = (ImageButton)findViewById(R.id.date_pick_btn_year_plus);
		btnYearMinus = (ImageButton)findViewById(R.id.date_pick_btn_year_minus);
		btnMonthPlus = (ImageButton)findViewById(R.id.date_pick_btn_month_plus);
		btnMonthMinus = (ImageButton)findViewById(R.id.date_pick_btn_month_minus);
		btnDayPlus = (ImageButton)findViewById(R.id.date_pick_btn_day_plus);
		btnDayMinus = (ImageButton)findViewById(R.id.date_pick_btn_day_minus);
		editYear = (EditText)findViewById(R.id.date_pick_edit_year);
		editMonth = (EditText)findViewById(R.id.date_pick_edit_month);
		editDay = (EditText)findViewById(R.id.date_pick_edit_day);
		btnCancel = (Button)findViewById(R.id.date_pick_btn_cancel);
		btnSave = (Button)findViewById(R.id.date_pick_btn_save);
		layoutYearOption = (LinearLayout)findViewById(R.id.layout_year_option);
		layoutYear = (LinearLayout)findViewById(R.id.date_pick_layout_year);
		layoutLunar = (LinearLayout)findViewById(R.id.layout_lunar);
		lunarCheck = (ImageView)findViewById(R.id.img_check_lunar);
		btnFullYear = (LinearLayout)findViewById(R.id.btn_full_year);
		btnExceptYear = (LinearLayout)findViewById(R.id.btn_except_year);
		checkFullYear = (CheckBox)findViewById(R.id.check_full_date);
		checkExceptYear = (CheckBox)findViewById(R.id.check_except_year);
		textToday = (TextView)findViewById(R.id.text_target_today_date);
		editTextCount = (EditText)findViewById(R.id.edit_text_count);
		btnPlus = (ImageButton)findViewById(R.id.btn_plus);
		btnMinus = (ImageButton)findViewById(R.id.btn_minus);
		btnDayBeforeAfter = (Button)findViewById(R.id.btn_day_before_or_after);
		lineTopType = findViewById(R.id.line_top_type);
		
		btnDayBeforeAfter.setOnClickListener(listenerCalculator);
		btnSetPickerType.setOnClickListener(listenerCalculator);
		btnFullYear.setOnClickListener(this);
		btnExceptYear.setOnClickListener(this);
		checkExceptYear.setOnClickListener(this);
		checkFullYear.setOnClickListener(this);
		// Holding a button repeats through RepeatListener; the day-count buttons go to
		// listenerTouchCalculator and the date step buttons to this activity's onClick.
		btnPlus.setOnTouchListener(new RepeatListener(500, 120, listenerTouchCalculator));
		btnMinus.setOnTouchListener(new RepeatListener(500, 120, listenerTouchCalculator));
		btnYearPlus.setOnTouchListener(new RepeatListener(500, 120, this));
		btnYearMinus.setOnTouchListener(new RepeatListener(500, 120, this));
		btnMonthPlus.setOnTouchListener(new RepeatListener(500, 120, this));
		btnMonthMinus.setOnTouchListener(new RepeatListener(500, 120, this));
		btnDayPlus.setOnTouchListener(new RepeatListener(500, 120, this));
		btnDayMinus.setOnTouchListener(new RepeatListener(500, 120, this));
		// Tapping the date label resets date to today in onClick.
		textDate.setOnClickListener(this);
		
		// 에러 처리용 액션 리스너 등록
		editTextCount.setOnEditorActionListener(mEditorActionListener);
		editYear.setOnEditorActionListener(mEditorActionListener);
		editMonth.setOnEditorActionListener(mEditorActionListener);
		editDay.setOnEditorActionListener(mEditorActionListener);
		
		// 버튼 처리용 리스너 등록
		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);
	}

	// 날짜 계산 부분
	private OnClickListener listenerCalculator = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			/** 직접선택 <-> 날짜계산 */
			case R.id.btn_set_picker_type:
				if(pickerType == TYPE_DATE_CALCULATOR){
					pickerType = TYPE_DATE_PICKER;
				}else{
					pickerType = TYPE_DATE_CALCULATOR;
				}
				updatePickerType();
				break;
			case R.id.btn_day_before_or_after:
				if(calculateType == TYPE_BEFORE){
					calculateType = TYPE_AFTER;
				}else{
					calculateType = TYPE_BEFORE;
				}
				
				String strCount = editTextCount.getText().toString(); 
				int count = 0;
				if(strCount.length() != 0){
					count = Integer.parseInt(strCount);
				}
				// Recomputed before updateDate so the label shows the new direction; updateDate
				// recomputes once more from the field that updateCalculatedDate has just
				// rewritten.
				updateCalculatedDate(count);
				updateDate();
				updateCalculateType();
				break;
			}
		}
	};

	/**
	 * D+ stands for TYPE_BEFORE and D- for TYPE_AFTER, matching the prefix updateDate writes.
	 */
	private void updateCalculateType(){
		if(calculateType == TYPE_BEFORE){
			btnDayBeforeAfter.setText("D+");
		}else{
			btnDayBeforeAfter.setText("D-");
		}
	}

	// 날짜 계산
	private void updateCalculatedDate(int count){
		// Writes the count back so field and date agree. For TYPE_BEFORE the offset is 1 - count,
		// so count 1 gives today, 10 gives nine days ago and 0 gives tomorrow; for TYPE_AFTER the
		// count is added as is, so 10 gives ten days ahead.
		editTextCount.setText(Integer.toString(count));
		if (calculateType == TYPE_BEFORE) {
			count = -1 * count + 1;
		}
		// Starts from the current time on each call, so the result follows the real date, not the
		// previous value of date.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, count);
		date.setDate(cal);
	}
	
	/**
	 * When lunarType is false the check mark shows and except-year is cleared and hidden; when
	 * true the year-option row shows only for task type 0. Ends in updateExceptYear so date
	 * carries the new flag.
	 */
	private void updateLunar(){
		if (lunarType) {
			lunarCheck.setVisibility(View.INVISIBLE);
			if (taskType == 0) {
				layoutYearOption.setVisibility(View.VISIBLE);
			} else {
				layoutYearOption.setVisibility(View.GONE);
			}
		} else {
			lunarCheck.setVisibility(View.VISIBLE);
			exceptYear = false;
			layoutYearOption.setVisibility(View.GONE);
		}
		
		updateExceptYear();
	}

	// 날짜 계산 +/- 버튼 처리
	private OnClickListener listenerTouchCalculator = new OnClickListener(){
		@Override
		public void onClick(View v) {
			btnPlus.clearFocus();
			btnMinus.clearFocus();
			
			int count = 1;
			String strCount = editTextCount.getText().toString();
			if(strCount.length() != 0){
				count = Integer.parseInt(strCount);
			}
			
			switch(v.getId()){
			case R.id.btn_plus:
				count++;
				break;
			case R.id.btn_minus:
				count--;
				break;
			}
			
			if(count < 1){
				count = 1;
			}
			
			updateCalculatedDate(count);
			updateDate();
		}
	};
	
	/** 키보드 다음/완료 키 처리 부분 */
	private OnEditorActionListener mEditorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				switch(v.getId()){
				case R.id.date_pick_edit_year:
					editMonth.requestFocus();
					break;
				case R.id.date_pick_edit_month:
					editDay.requestFocus();
					break;
				}
				processEditText(v);
			} else if (actionId == EditorInfo.IME_ACTION_DONE) {
				processEditText(v);
			}
			return false;
		}
		
		// In calculator mode it only recomputes from the count. Otherwise it keeps the old year,
		// month and day, applies the edited field, and restores all three with a toast if DateSave
		// rejects the result or the value is 0; an empty field leaves tmp at 0 and so also counts
		// as wrong.
		private void processEditText(TextView v){
			if(pickerType == TYPE_DATE_CALCULATOR){
				String strCount = editTextCount.getText().toString(); 
				int count = 0;
				if(strCount.length() != 0){
					count = Integer.parseInt(strCount);
				}
				updateCalculatedDate(count);
			}else{
				int year = date.getYear();
				int month = date.getMonth();
				int day = date.getDay();
				
				String readTmp = v.getText().toString();
				int tmp = 0;
				if(readTmp.length() != 0){
					tmp = Integer.parseInt(readTmp);
					
					switch (v.getId()) {
					case R.id.date_pick_edit_year:
						date.setYear(tmp);
						break;
					case R.id.date_pick_edit_month:
						date.setMonth(tmp);
						break;
					case R.id.date_pick_edit_day:
						date.setDay(tmp);
						break;
					}
				}
				
				if(!date.isValid() || tmp == 0){
					Toast.makeText(context, getString(R.string.date_picker_date_wrong), Toast.LENGTH_SHORT).show();
					date.setYear(year);
					date.setMonth(month);
					date.setDay(day);
					setDataToEditor();
				}
				
				// Reads all three editors back into date, refilling empty ones and clamping month
				// to 1..12, so values typed in the other fields are taken too.
				setEditTextToData();
			}
			updateDate();
		}
	};
	
	/**
	 * In calculator mode date is first rebuilt from the count field and the D+/D- prefix shown
	 * with the raw field text. The label format then depends on state: except-year uses the short
	 * pattern and lunar dates the full pattern, both through getSundate, while other dates fill
	 * the birth-date template from the stored year, month and day.
	 */
	private void updateDate() {
		// 결과를 보여줌
		if (pickerType == TYPE_DATE_CALCULATOR) {
			String tmpString = editTextCount.getText().toString();
			if(tmpString.length() == 0){
				updateCalculatedDate(0);
			}else{
				updateCalculatedDate(Integer.parseInt(tmpString));
			}
			
			if(calculateType == TYPE_BEFORE){
				textPrefixDate.setText("D+" + tmpString + " : ");
			}else{
				textPrefixDate.setText("D-" + tmpString + " : ");
			}
			
			textPrefixDate.setVisibility(View.VISIBLE);
		} else {
			textPrefixDate.setVisibility(View.GONE);
		}

		String dateText;
		
		if (exceptYear) {
			SimpleDateFormat fmt = new SimpleDateFormat(
					getString(R.string.add_date_short_string), locale);
			dateText = fmt.format(date.getSundate().getTime());
		} else if (date.isLunar()) {
			SimpleDateFormat fmt = new SimpleDateFormat(
					getString(R.string.task_full_date), locale);
			dateText = fmt.format(date.getSundate().getTime());
		} else {
			dateText = String.format(locale,
					getString(R.string.task_birth_full_date), date.getYear(),
					date.getMonth(), date.getDay());
		}
		
		// Under a Korean locale a fixed Korean prefix is added whenever date.isLunar() is false.
		if((locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) && !date.isLunar()){
			dateText = "음력 " + dateText; 
		}
		textDate.setText(dateText);
	}

	// 디폴트 설정
	private void setDefaultDate() {
		// Resets both bounds, then narrows maxDate: task type 0 caps at today, or with exceptYear
		// at 2000-12-31 and builds date in year 2000 from the month and day extras (7 and 15 when
		// absent); type 6 caps at today. In other cases date stays null until updateExceptYear.
		minDate = new DateSave(1900, 1, 1);
		maxDate = new DateSave(2030, 12, 31);
		
		Calendar cur = Calendar.getInstance();
		switch(taskType){
		case 0:
			if (exceptYear) {
				maxDate = new DateSave(2000, 12, 31);
				date = new DateSave(2000, intent.getIntExtra("month", 7), intent.getIntExtra("day", 15));
			} else {
				maxDate = new DateSave(cur);
			}
			break;
		case 6:
			maxDate = new DateSave(cur);
			break;
		}
		
	}

	/**
	 * Shared handler for the date step buttons, the date label, the year-mode and lunar rows,
	 * cancel and save.
	 */
	@Override
	public void onClick(View v) {
		DateSave tmpDate = new DateSave();
		int year = date.getYear();
		int month = date.getMonth();

		// In direct selection the editors are read into date first, so a value typed but not
		// confirmed is the base for the step.
		if (pickerType == TYPE_DATE_PICKER) {
			tmpDate.setDate(date);
			setEditTextToData();
		}

		// Taken from getSundate before the switch; the branches for lunarType true step it with
		// Calendar arithmetic, which handles month lengths and year rollover, and copy it back
		// through setDateFromCalendar.
		Calendar cal = date.getSundate();
		Log.d(TAG, String.format("1 - %d . %d . %d",date.getYear(), date.getMonth(), date.getDay()));

		switch (v.getId()) {
		case R.id.layout_lunar:
			lunarType = !lunarType;
			updateLunar();
			break;
		case R.id.date_pick_text_date:
			date.setToday();
			break;
		case R.id.date_pick_btn_cancel:
			// Cancel and save return at once, skipping the clamping and redraw below.
			setResult(RESULT_CANCELED);
			finish();
			return;
		case R.id.date_pick_btn_save:
			// This local Intent shadows the field; the result carries date's year, month and day
			// plus both flags.
			Intent intent = new Intent();
			intent.putExtra("year", date.getYear());
			intent.putExtra("month", date.getMonth());
			intent.putExtra("day", date.getDay());
			intent.putExtra("lunar", lunarType);
			intent.putExtra("except_year", exceptYear);
			setResult(RESULT_OK, intent);
			finish();
			return;
		case R.id.btn_full_year:
		case R.id.check_full_date:
			exceptYear = false;
			break;
		case R.id.btn_except_year:
		case R.id.check_except_year:
			exceptYear = true;
			break;
		case R.id.date_pick_btn_year_plus:
			if (lunarType) {
				cal.add(Calendar.YEAR, 1);
				setDateFromCalendar(cal);
			} else {
				year = date.getYear() + 1;
				date.setYear(year);
			}
			break;
		case R.id.date_pick_btn_year_minus:
			if (lunarType) {
				cal.add(Calendar.YEAR, -1);
				setDateFromCalendar(cal);
			} else {
				year = date.getYear() - 1;
				date.setYear(year);
			}
			break;
		case R.id.date_pick_btn_month_plus:
			if (lunarType) {
				cal.add(Calendar.MONTH, 1);
				setDateFromCalendar(cal);
			} else {
				// Without exceptYear, stepping past December rolls into January of the next year;
				// with it the year stays fixed.
				month = date.getMonth() + 1;
				if (month > 12) {
					month = 1;
					if (!exceptYear) {
						year++;
						date.setYear(year);
					}
				}
				date.setMonth(month);
			}
			break;
		case R.id.date_pick_btn_month_minus:
			if (lunarType) {
				cal.add(Calendar.MONTH, -1);
				setDateFromCalendar(cal);
			} else {
				month = date.getMonth() - 1;
				if (month < 1) {
					month = 12;
					if (!exceptYear) {
						year--;
						date.setYear(year);
					}
				}
				date.setMonth(month);
			}
			break;
		case R.id.date_pick_btn_day_plus:
			if (lunarType) {
				cal.add(Calendar.DATE, 1);
				setDateFromCalendar(cal);
			} else {
				// Past the month's last day the step moves to day 1 of the next month, rolling the
				// year after December; with exceptYear set, updateExceptYear later puts the year
				// back to 2000.
				int day = date.getDay() + 1;
				int maxDay = date.getMaxDay();
				if (day > maxDay) {
					day = 1;
					month = date.getMonth() + 1;
					if (month > 12) {
						month = 1;
						year = date.getYear() + 1;
						date.setYear(year);
					}
					date.setMonth(month);
				}
				date.setDay(day);
			}
			break;
		case R.id.date_pick_btn_day_minus:
			if (lunarType) {
				cal.add(Calendar.DATE, -1);
				setDateFromCalendar(cal);
			} else {
				int day = date.getDay() - 1;
				if (day < 1) {
					// The month is set before getMaxDay is read, so stepping back from day 1 lands
					// on the last day of the previous month, e.g. from March 1 to the last day of
					// February in that year.
					month = date.getMonth() - 1;
					if (month < 1) {
						month = 12;
						year = date.getYear() - 1;
						date.setYear(year);
					}
					date.setMonth(month);
					day = date.getMaxDay();
				}
				date.setDay(day);
			}
			break;
		}

		// Steps that change month or year can leave an impossible day, such as 31 after moving
		// from January to February; it is cut to the month's last day.
		if (date.getMaxDay() < date.getDay()) {
			date.setDay(date.getMaxDay());
		}

		SimpleDateFormat fmt = new SimpleDateFormat(
				getString(R.string.event_picker_ymd), locale);
		// A date outside the bounds is pulled back to minDate or maxDate with a toast naming that
		// bound; this is the only place the bounds are enforced.
		if (date.compare(minDate) < 0) {
			date.setDate(minDate);
			String strDate = fmt.format(minDate.getSundate().getTime());
			strDate = String.format(locale, getString(R.string.date_picker_cannot_set_past), strDate);
			Toast.makeText(context, strDate, Toast.LENGTH_SHORT).show();
		} else if (date.compare(maxDate) > 0) {
			date.setDate(maxDate);
			String strDate = fmt.format(maxDate.getSundate().getTime());
			strDate = String.format(locale, getString(R.string.date_picker_cannot_set_future), strDate);
			Toast.makeText(context, strDate, Toast.LENGTH_SHORT).show();
		}

		Log.d(TAG, String.format("3 - %d . %d . %d",date.getYear(), date.getMonth(), date.getDay()));
		// Refresh order is editors, label, then year-mode checkboxes; in direct selection the
		// editors are read back once more so date matches what they show.
		setDataToEditor();

		updateDate();
		updateExceptYear();
		if (pickerType == TYPE_DATE_PICKER) {
			setEditTextToData();
		}
	}

	// Picker Type Layout + Except Year + EditText + TextDate + Lunar
	private void updatePickerType() {

		// Calculator mode forces lunarType true and exceptYear false, swaps the layouts, shows
		// today's date and hides the lunar toggle; direct mode restores the picker layout and
		// option rows.
		if (pickerType == TYPE_DATE_CALCULATOR) { // TYPE = 날짜계산이될때 호출
			btnSetPickerType.setBackgroundResource(R.drawable.selector_btn_setday_by_picker);
			lunarType = true;
			exceptYear = false;
			layoutPicker.setVisibility(View.GONE);
			layoutCalculator.setVisibility(View.VISIBLE);
			Calendar calendar = Calendar.getInstance();

			SimpleDateFormat fmt = new SimpleDateFormat(
					getString(R.string.task_full_date), locale);
			textToday.setText(getString(R.string.date_picker_today) + fmt.format(calendar.getTimeInMillis()));
			
			updateCalculateType();
			layoutLunar.setVisibility(View.GONE);
		} else { // TYPE = 날짜 직접 선택이 될때 호출
			btnSetPickerType.setBackgroundResource(R.drawable.selector_btn_setday_by_calculate);
			layoutPicker.setVisibility(View.VISIBLE);
			layoutCalculator.setVisibility(View.GONE);
			setLunarNYearUI();
		}
		// updateExceptYear must come first because it creates date when still null; updateLunar
		// runs last and has the final say on the year-option row.
		updateExceptYear();
		setDataToEditor();
		updateDate();
		updateLunar();
	}

	private void setDateFromCalendar(Calendar cal) {
		date.setYear(cal.get(Calendar.YEAR));
		// Calendar months are zero-based, hence the +1 when copying into date.
		date.setMonth(cal.get(Calendar.MONTH) + 1);
		date.setDay(cal.get(Calendar.DATE));
		
		Log.d(TAG, String.format("2 - %d . %d . %d",date.getYear(), date.getMonth(), date.getDay()));
	}

	/**
	 * Reads each editor into date, or refills it from date when empty. Month is clamped to 1..12
	 * and day only raised to at least 1; a day past the month's end is cut later in onClick, and
	 * the year is taken as typed.
	 */
	private void setEditTextToData() {
		String strTmp = editYear.getText().toString();
		if (strTmp.length() == 0) {
			editYear.setText(Integer.toString(date.getYear()));
		} else {
			date.setYear(Integer.parseInt(strTmp));
		}

		strTmp = editMonth.getText().toString();
		if (strTmp.length() == 0) {
			editMonth.setText(Integer.toString(date.getMonth()));
		} else {
			int tmp = Integer.parseInt(strTmp);
			if (tmp <= 0) {
				tmp = 1;
			} else if (tmp > 12) {
				tmp = 12;
			}
			date.setMonth(tmp);
		}

		strTmp = editDay.getText().toString();
		if (strTmp.length() == 0) {
			editDay.setText(Integer.toString(date.getDay()));
		} else {
			int tmp = Integer.parseInt(strTmp);
			if (tmp <= 0) {
				tmp = 1;
			}
			date.setDay(tmp);
		}
	}
}
