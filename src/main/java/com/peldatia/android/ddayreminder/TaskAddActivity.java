/*
 * Screen for creating a reminder task or editing a stored one. The user picks one of several
 * numbered task types, enters title, memo, date or repeat rule, days-ahead reminders and flags,
 * and the result is written to the task database. onCreate reads the "mod" extra to choose the
 * mode, binds views in matchingResources, then calls setTaskType to reset the form; in edit mode
 * loadDataForModificaiton refills it. Picker activities return through onActivityResult, which
 * updates the shared fields startDate, endDate, lunarType and repeatType and refreshes the text.
 * The close button runs saveProcess, which validates, writes to the database, then closeActivity
 * clears the notification and re-registers alarms.
 */
package com.peldatia.android.ddayreminder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.peldatia.android.appcataloglibrary.Animation;
import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.lunar.DateSave;
import com.peldatia.android.ddayreminder.notification.NotificationService;
import com.peldatia.android.ddayreminder.picker.DatePicker;
import com.peldatia.android.ddayreminder.picker.EventPicker;
import com.peldatia.android.ddayreminder.picker.RepeatPicker;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.task.RepeatTask;
import com.peldatia.android.ddayreminder.util.PreferenceData;
import com.flurry.android.FlurryAgent;
import com.kirseia.util.Screen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TaskAddActivity extends SherlockActivity implements OnClickListener {

	/**
	 * Size of the days-ahead checkbox arrays. Slots 0..4 stand for 1, 3, 5, 7 and 10 days, the
	 * mapping kept by convertIndexToDay and convertDayToIndex.
	 */
	private static final int MAX_AHEAD_ITEM = 5;
	private Context context;
	private PreferenceData pref;
	private Button btnClose;

	//Task Type Selector

	private	LinearLayout layoutTaskDday, layoutTaskBirth, layoutTaskAnniversary, layoutTaskMeet, layoutTaskRepeat, layoutTaskTodo, layoutTaskEvent;
	private TextView textTaskDday, textTaskBirth, textTaskAnniversary, textTaskMeet, textTaskRepeat, textTaskTodo, textTaskEvent;
	private ImageView imgTaskDday, imgTaskBirth, imgTaskAnniversary, imgTaskMeet, imgTaskRepeat, imgTaskTodo, imgTaskEvent;
	private HorizontalScrollView layoutTaskScroll;


	private EditText editTitle;
	private EditText editMemo;
	private LinearLayout layoutTitleLine, layoutMemoLine;
	private FrameLayout layoutDateBtn;
	private Button btnDateSet;
	private TextView textDateSet;
	private EditText editTaskTargetDate;

	private FrameLayout	layoutRepeatRange;
	private Button			btnRepeatRange;
	private EditText 		editRepeatRange;

	private LinearLayout	layoutRepeatBtn;
	private ImageView		checkRepeatYearIcon, checkRepeat100Icon;
	private TextView		checkRepeatYearText, checkRepeat100Text;
	private FrameLayout		layoutCheckRepeatYear, layoutCheckRepeat100;

	// ahead of day
	private LinearLayout	layoutNotiFix;
	private	LinearLayout 	layoutAheadCheckbox;
	/**
	 * Parallel arrays with the same index. An option counts as checked only when its icon at that
	 * index is VISIBLE; checkSet and getAheadList both rely on that.
	 */
	private FrameLayout[]	checkAhead;
	private ImageView[]		checkAheadIcon;
	private TextView[]		checkAheadText;
	private ImageView 		checkNotiFixIcon;
	private FrameLayout		layoutCheckNotiFix;
	private TextView		checkNotiFixText;
	private DateSave startDate, endDate;
	private Locale locale;
	private ImageView imgDateSet;




	/**
	 * Repeat rule for type 3, handed to RepeatPicker and read back from it. For types 5 and 6 the
	 * same field holds REPEAT_100 and REPEAT_YEAR combined as bit flags.
	 */
	private int repeatType = RepeatTask.REPEAT_MONTH;
	private int repeatValue = 1;
	private int repeatExtra = 0;
	/**
	 * Database index of the task being edited, from the "index" extra. In add mode it stays 0, and
	 * closeActivity still passes it to removeNotification.
	 */
	private int taskIndex = 0;


	private int		 			taskType = 0;
	/**
	 * True once a start date or end date is known. The validators refuse to save without one, and
	 * updateDate only shows a date when these flags allow it.
	 */
	private boolean				inputStartOK = false;
	private boolean				inputEndOK = false;
	/**
	 * Set from the date picker result for a date without a year. insertBirthdayToDB turns it into
	 * year -1, and updateDate switches to the short format.
	 */
	private boolean				exceptYear = false;
	/**
	 * Passed to the date picker and read back from it and from EventPicker. When false,
	 * anniversaries drop the REPEAT_100 option, birthdays must pass startDate.isValid, and Korean
	 * locales take the alternate date text branch.
	 */
	private boolean				lunarType = true;
	private boolean				leapMonth = false;
	/**
	 * Copied from the noti-fix icon's visibility at save time and written with every task type.
	 */
	private boolean				notiFix = false;
	private static final String TAG = "AddTaskActivity";
	private boolean				modificationMode = false;
	/**
	 * Event number chosen in EventPicker, or parsed from the stored extra column in edit mode;
	 * makeDBIndex turns it into the Event-plus-number key.
	 */
	private int					eventIndex = 0;
	private BaseTask			task;


	/**
	 * Applies the theme before setContentView so the layout inflates with it. If the task named by
	 * "index" is not found in edit mode, the activity finishes and returns before any view is
	 * bound, so no later method runs with a null task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_add_task);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		context = getApplicationContext();
		pref = new PreferenceData(context);
		locale = context.getResources().getConfiguration().locale;
		modificationMode = getIntent().getBooleanExtra("mod", false);

		// In edit mode the type comes from the stored task, so the selector shows only that type.
		// In add mode it reopens on the last type saved to preferences by setTaskType.
		if (modificationMode) {
			taskIndex = getIntent().getIntExtra("index", -1);
			task = BaseTask.findTask(getApplicationContext(), taskIndex);
			if (task == null)
			{
				finish();
				Animation.run(this, Animation.SLIDE_RIGHT_TO_LEFT);
				return;
			}
			taskType = task.getType();
		} else {
			taskType = pref.getLastAddTask();
		}

		matchingResources();
		// Initial states of the year and noti-fix checkboxes. setInitUI sets both repeat
		// checkboxes to checked again when setTaskType runs next.
		checkSet(true, layoutCheckRepeatYear, checkRepeatYearIcon, checkRepeatYearText);
		checkSet(false, layoutCheckNotiFix, checkNotiFixIcon, checkNotiFixText);	//default set noti

		setTaskType(taskType);
		// Posted with a 70 ms delay so the scroll happens after the current layout pass. Offsets
		// are in dp, converted to pixels per screen; type 2 scrolls 150 dp, type 5 scrolls 50 dp,
		// and type 4 or any unlisted type keeps 0.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				int moveRange = 0;
				switch(taskType)
				{
				case 1:
					moveRange = 0;
					break;
				case 2:
					moveRange = 150;
					break;
				case 3:
					moveRange = 100;
					break;
				case 5:
					moveRange = 50;
					break;
				case 6:
					moveRange = 75;
					break;
				case 0:
					moveRange = 0;
					break;
				case 7:
					moveRange = 125;
				}
				layoutTaskScroll.scrollTo((int)Screen.convertDpToPixel(moveRange, context), 0);
			}
		}, 70);
	}

	/**
	 * Resets the whole form for a type. It stores the type as the last one added, restyles the
	 * selector, clears the title, memo and date text, hides the keyboard and picks a default
	 * startDate, then runs setInitUI, loadDataForModificaiton and updateDate in that order.
	 * loadDataForModificaiton must follow setInitUI because setInitUI puts the checkboxes back to
	 * defaults and the stored values must overwrite them.
	 */
	private void setTaskType(int type)
	{
		taskType = type;
		pref.setLastAddTask(type);
		updateSelectedTask(type);

		// A type switch forgets the previous date, so a new one must be picked. Type 3 sets the
		// flag back to true because a repeat task may start today without a picker result.
		inputStartOK = false;
		editTitle.setText("");
		editMemo.setText("");

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
		editTitle.clearFocus();
		editMemo.clearFocus();
		layoutTitleLine.setBackgroundResource(R.drawable.line_normal);
		layoutMemoLine.setBackgroundResource(R.drawable.line_normal);

		editTaskTargetDate.setText("");
		if (type == 7)
		{
			imgDateSet.setImageResource(R.drawable.ico_search_grey);
		}
		else
		{
			imgDateSet.setImageResource(R.drawable.ico_date_grey);
		}
		if(type == 0)
		{
			// Initial position handed to the date picker for birthdays. inputStartOK stays false,
			// so the user must still confirm a date.
			startDate = new DateSave(1980, 6, 15);
		}
		else if(type == 3)
		{
			inputStartOK = true;
			startDate = new DateSave();
		}
		else
		{
			startDate = new DateSave();
		}
		// Always a fresh object, so no earlier endDate carries over between types.
		endDate = new DateSave();


		setInitUI();
		loadDataForModificaiton();
		updateDate();
	}

	/**
	 * Plays the slide-out transition after the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		Animation.run(this, Animation.SLIDE_RIGHT_TO_LEFT);
	}

	/**
	 * The action-bar home button closes the screen without saving and uses the same transition as
	 * back; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean rtn = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
				Animation.run(this, Animation.SLIDE_RIGHT_TO_LEFT);
	            break;
	        default:
	            rtn = super.onOptionsItemSelected(item);
	    }
	    return rtn;
	}

	/**
	 * In edit mode every selector is hidden except the one for the current type, so the type
	 * cannot be changed. In add mode all selectors stay visible, the chosen one gets white text
	 * and an enabled icon, and the rest get the normal color with disabled icons. Types 1 and 4
	 * both fall to the default branch and highlight the dday selector.
	 */
	private void updateSelectedTask(int type)
	{
		if (modificationMode) {
			layoutTaskDday.setVisibility(View.GONE);
			layoutTaskBirth.setVisibility(View.GONE);
			layoutTaskAnniversary.setVisibility(View.GONE);
			layoutTaskMeet.setVisibility(View.GONE);
			layoutTaskRepeat.setVisibility(View.GONE);
			layoutTaskEvent.setVisibility(View.GONE);
			layoutTaskTodo.setVisibility(View.GONE);
			switch (type) {
			case 0:
				layoutTaskBirth.setVisibility(View.VISIBLE);
				break;
			case 2:
				layoutTaskTodo.setVisibility(View.VISIBLE);
				break;
			case 3:
				layoutTaskRepeat.setVisibility(View.VISIBLE);
				break;
			case 6:
				layoutTaskMeet.setVisibility(View.VISIBLE);
				break;
			case 5:
				layoutTaskAnniversary.setVisibility(View.VISIBLE);
				break;
			case 7:
				layoutTaskEvent.setVisibility(View.VISIBLE);
				break;
			default:
				layoutTaskDday.setVisibility(View.VISIBLE);
			}
		} else {
			int color = getResources().getColor(R.color.task_add_normal);
			textTaskDday.setTextColor(color);
			textTaskBirth.setTextColor(color);
			textTaskAnniversary.setTextColor(color);
			textTaskMeet.setTextColor(color);
			textTaskRepeat.setTextColor(color);
			textTaskEvent.setTextColor(color);
			textTaskTodo.setTextColor(color);

			imgTaskDday.setEnabled(false);
			imgTaskBirth.setEnabled(false);
			imgTaskAnniversary.setEnabled(false);
			imgTaskMeet.setEnabled(false);
			imgTaskRepeat.setEnabled(false);
			imgTaskEvent.setEnabled(false);
			imgTaskTodo.setEnabled(false);

			// Locale.equals compares language, country and variant. So ko_KR matches KOREA and
			// bare ko matches KOREAN, while any other locale hides the event selector.
			if (!locale.equals(Locale.KOREA) && !locale.equals(Locale.KOREAN)) {
				layoutTaskEvent.setVisibility(View.GONE);
			}

			switch (type) {
			case 0:
				textTaskBirth.setTextColor(Color.WHITE);
				imgTaskBirth.setEnabled(true);
				break;
			case 2:
				textTaskTodo.setTextColor(Color.WHITE);
				imgTaskTodo.setEnabled(true);
				break;
			case 3:
				textTaskRepeat.setTextColor(Color.WHITE);
				imgTaskRepeat.setEnabled(true);
				break;
			case 6:
				textTaskMeet.setTextColor(Color.WHITE);
				imgTaskMeet.setEnabled(true);
				break;
			case 5:
				textTaskAnniversary.setTextColor(Color.WHITE);
				imgTaskAnniversary.setEnabled(true);
				break;
			case 7:
				textTaskEvent.setTextColor(Color.WHITE);
				imgTaskEvent.setEnabled(true);
				break;
			default:
				textTaskDday.setTextColor(Color.WHITE);
				imgTaskDday.setEnabled(true);
			}
		}
	}

	/**
	 * Analytics session start in onStart is paired with the end call in onStop.
	 */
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
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Copies the stored task into the fields and widgets, and returns at once in add mode. A
	 * stored end date with year -1 is replaced so pickers always get a real date: the day after
	 * startDate when a start exists (start on the 14th gives end on the 15th), otherwise today.
	 * inputEndOK records that no end was stored.
	 */
	private void loadDataForModificaiton() {
		if (!modificationMode) return;
		editTitle.setText(task.getTitle());
		editMemo.setText(task.getMemo());

		lunarType = task.getLunarType();
		startDate = task.getStartDate();
		// Only a birthday whose stored year is -1 counts as yearless.
		exceptYear = taskType == 0 && startDate.getYear() == -1;
		endDate = task.getEndDate();
		if (!startDate.isNoDate()) inputStartOK = true;
		if (endDate.getYear() == -1)
		{
			if (inputStartOK)
			{
				Calendar cal = startDate.getSundate();
				cal.add(Calendar.DAY_OF_YEAR, 1);
				endDate = new DateSave(cal);
			}
			else
			{
				endDate = new DateSave(Calendar.getInstance());
			}
			inputEndOK = false;
		}
		else if (endDate.getYear() != -1)
		{
			inputEndOK = true;
		}
		else
		{
			endDate = new DateSave(Calendar.getInstance());
		}
		// For types 4, 2 and 1 the displayed date is read from endDate. startDate becomes the same
		// DateSave object, so a later setDate on one also changes the other.
		if(taskType == 4 || taskType == 2 || taskType == 1)
		{
			inputStartOK = true;
			startDate = endDate;
		}

		switch (taskType)
		{
		case 3:
			repeatType = ((RepeatTask)task).getRepeatType();
			repeatValue = ((RepeatTask)task).getRepeatValue();
			updateRepeat();
			break;
		case 7:
			TaskDBHandler taskDBHandler = new TaskDBHandler(context);
			String extra = taskDBHandler.getAllStringFromDB(taskIndex);	//the last column, extra, is "Event<index>"
			taskDBHandler.close();
			// (?s) lets the dot cross newlines. The value must end in ";Event" plus digits: for
			// "x;Event12", lastIndexOf plus 6 (the length of ";Event") leaves "12". Any other form
			// keeps the current eventIndex.
			if (extra.matches("(?s).*;Event\\d+"))
				eventIndex = Integer.parseInt(extra.substring(extra.lastIndexOf(";Event") + 6));
			break;
		case 5:
		case 6:
			// Both checkboxes are cleared first, then set from the flags. REPEAT_100 and
			// REPEAT_YEAR together check both; a value with neither flag leaves both unchecked.
			repeatType = ((RepeatTask)task).getRepeatType();
			checkSet(false, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);
			checkSet(false, layoutCheckRepeatYear, checkRepeatYearIcon, checkRepeatYearText);
			if (repeatType == RepeatTask.REPEAT_100) {
				checkSet(true, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);
			} else if (repeatType == RepeatTask.REPEAT_YEAR) {
				checkSet(true, layoutCheckRepeatYear, checkRepeatYearIcon, checkRepeatYearText);
			} else if (repeatType == (RepeatTask.REPEAT_100 | RepeatTask.REPEAT_YEAR)) {
				checkSet(true, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);
				checkSet(true, layoutCheckRepeatYear, checkRepeatYearIcon, checkRepeatYearText);
			}
			break;
		default:
			break;
		}

		// All five ahead options are cleared first, so only the stored ones end up checked.
		ArrayList<Long> aheadTimeList = task.getAheadTime();
		for (int i = 0; i < MAX_AHEAD_ITEM; i++) {
			checkSet(false, checkAhead[i], checkAheadIcon[i], checkAheadText[i]);
		}
		for (Long t : aheadTimeList) {
			// Stored ahead times are in milliseconds; dividing by one day, 86400000 ms, gives
			// whole days. For example 259200000 gives 3, which is index 1; counts outside 1, 3, 5,
			// 7, 10 land on index 0.
			int day = (int)(t / 86400000L);
			int index = convertDayToIndex(day);
			checkSet(true, checkAhead[index], checkAheadIcon[index], checkAheadText[index]);
		}
		updateSelectedTask(taskType);
		// Re-derives the 100 checkbox from the REPEAT_100 bit of repeatType, then the stored
		// noti-fix flag is applied last.
		updateRepeat100BtnUI();
		checkSet(task.getNotiFix(), layoutCheckNotiFix, checkNotiFixIcon, checkNotiFixText);
	}

	/**
	 * Inverse of convertIndexToDay. Because default shares the case 1 body, any unlisted day count
	 * returns index 0.
	 */
	private int convertDayToIndex(int day) {
		int index = 0;
		switch (day) {
		default:
		case 1:	index = 0;	break;
		case 3: index = 1;	break;
		case 5: index = 2;	break;
		case 7: index = 3;	break;
		case 10: index = 4;	break;
		}
		return index;
	}

	/**
	 * Index 0..4 gives 1, 3, 5, 7 or 10 days; any other index falls through default to 1 day.
	 */
	private int convertIndexToDay(int index) {
		int day = 0;
		switch (index) {
		default:
		case 0:	day = 1;	break;
		case 1: day = 3;	break;
		case 2: day = 5;	break;
		case 3: day = 7;	break;
		case 4: day = 10;	break;
		}
		return day;
	}

	/**
	 * The checked state is held only in the icon's visibility: VISIBLE means checked and INVISIBLE
	 * means unchecked, keeping the icon's space. checkToggle and the save code read it back.
	 * Background, text color and shadow change only the look.
	 */
	private void checkSet(boolean check, FrameLayout layout, ImageView icon, TextView text)
	{
		if (check) {
			layout.setBackgroundResource(R.drawable.btn_setalarm_p);
			icon.setVisibility(View.VISIBLE);
			text.setTextColor(Color.rgb(255, 255, 255));
			text.setShadowLayer(0.4f, 0f, -1f, Color.rgb(0, 0, 0));
		} else {
			layout.setBackgroundResource(R.drawable.btn_setalarm_n);
			icon.setVisibility(View.INVISIBLE);
			text.setTextColor(Color.rgb(27, 27, 27));
			text.setShadowLayer(1.0f, 0f, 1f, Color.rgb(255, 255, 255));
		}
	}

	/**
	 * Anything not VISIBLE, including GONE set by updateRepeat100BtnUI, counts as unchecked and
	 * gets checked on the next tap.
	 */
	private void checkToggle(FrameLayout layout, ImageView icon, TextView text) {
		if (icon.getVisibility() == View.VISIBLE) {
			checkSet(false, layout, icon, text);
		} else {
			checkSet(true, layout, icon, text);
		}
	}

	private void setInitUI()
	{
		layoutDateBtn.setVisibility(View.VISIBLE);
		layoutRepeatRange.setVisibility(View.INVISIBLE);
		layoutAheadCheckbox.setVisibility(View.VISIBLE);
		layoutRepeatBtn.setVisibility(View.INVISIBLE);
		editTitle.setEnabled(true);

		textDateSet.setText(getString(R.string.add_task_select_date));
		editTaskTargetDate.setHint(getString(R.string.add_task_toast_not_set_date));

		// Default ahead reminders: i % 3 == 1 holds for i = 1 and i = 4 only, so 3 days and 10
		// days start checked.
		for (int i = 0; i < MAX_AHEAD_ITEM; i++)
		{
			if (i % 3 == 1)
				checkSet(true, checkAhead[i], checkAheadIcon[i], checkAheadText[i]);
			else
				checkSet(false, checkAhead[i], checkAheadIcon[i], checkAheadText[i]);
		}

		// Both repeat checkboxes start checked; updateRepeat100BtnUI at the end then resets the
		// 100 one from repeatType.
		checkSet(true, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);
		checkSet(true, layoutCheckRepeatYear, checkRepeatYearIcon, checkRepeatYearText);

		switch(taskType)
		{
		case 1:
			editTitle.setHint(getString(R.string.add_task_hint_dday));
			break;
		case 2:
			editTitle.setHint(getString(R.string.add_task_hint_todo));
			layoutDateBtn.setVisibility(View.INVISIBLE);
			layoutAheadCheckbox.setVisibility(View.INVISIBLE);
			break;
		case 3:
			editTitle.setHint(getString(R.string.add_task_hint_repeat));
			layoutRepeatRange.setVisibility(View.VISIBLE);
			updateRepeat();
			break;
		case 6:
			editTitle.setHint(getString(R.string.add_task_hint_meet));
			layoutRepeatBtn.setVisibility(View.VISIBLE);
			break;
		case 5:
			editTitle.setHint(getString(R.string.add_task_hint_anniversary));
			layoutRepeatBtn.setVisibility(View.VISIBLE);
			break;
		case 0:
			editTitle.setHint(getString(R.string.add_task_hint_birth));
			break;
		case 4:
			editTitle.setHint(getString(R.string.add_task_hint_plan));
			layoutDateBtn.setVisibility(View.INVISIBLE);
			layoutAheadCheckbox.setVisibility(View.INVISIBLE);
			break;
		case 7:
			// The event title cannot be typed; it is filled from the EventPicker result, and
			// events default to only the 10-day ahead reminder.
			editTitle.setEnabled(false);
			editTitle.setHint(getString(R.string.add_task_hint_event));
			for (int i = 0; i < MAX_AHEAD_ITEM; i++)
			{
				if(i == 4)
					checkSet(true, checkAhead[i], checkAheadIcon[i], checkAheadText[i]);
				else
					checkSet(false, checkAhead[i], checkAheadIcon[i], checkAheadText[i]);
			}
			textDateSet.setText(getString(R.string.add_task_event_search));
			editTaskTargetDate.setHint(" ");
			break;
		default:
			Log.e(TAG,"cannot find matched type");
			break;
		}

		setTopTitle();
		updateRepeat100BtnUI();
	}

	/**
	 * Shows the 100 option and checks it only when repeatType has the REPEAT_100 bit. An
	 * anniversary with lunarType false hides all three views with GONE, and insertAnniDayToDB also
	 * leaves that bit out in that case.
	 */
	private void updateRepeat100BtnUI() {
		layoutCheckRepeat100.setVisibility(View.VISIBLE);
		checkRepeat100Icon.setVisibility(View.VISIBLE);
		checkRepeat100Text.setVisibility(View.VISIBLE);

		checkSet(false, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);

		if ((repeatType & RepeatTask.REPEAT_100) != 0)
			checkSet(true, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);

		if (taskType == 5 && lunarType == false) {
			layoutCheckRepeat100.setVisibility(View.GONE);
			checkRepeat100Icon.setVisibility(View.GONE);
			checkRepeat100Text.setVisibility(View.GONE);
		}
	}

	/**
	 * The action-bar title depends only on add or edit mode.
	 */
	private void setTopTitle()
	{
		String topTitle;
		if (modificationMode) {
			topTitle = getString(R.string.task_modify);
		} else {
			topTitle = getString(R.string.title_activity_add_task);
		}
		getSupportActionBar().setTitle(topTitle);
	}

	/**
	 * Binds every view field and registers all listeners, so it must run before any method that
	 * touches them; onCreate calls it before checkSet and setTaskType. The activity itself handles
	 * the date, repeat-range and close buttons, mAheadClickListener handles all checkbox-style
	 * toggles, and mTaskTypeClickListener handles the type selectors.
	 */
	private void matchingResources()
	{
		layoutTaskScroll = (HorizontalScrollView)findViewById(R.id.layout_task_scroll);

		btnClose = (Button)findViewById(R.id.add_task_btn_close);

		layoutTaskDday = (LinearLayout)findViewById(R.id.layout_task_dday);
		layoutTaskBirth = (LinearLayout)findViewById(R.id.layout_task_birth);
		layoutTaskAnniversary = (LinearLayout)findViewById(R.id.layout_task_anniversary);
		layoutTaskMeet = (LinearLayout)findViewById(R.id.layout_task_meet);
		layoutTaskRepeat = (LinearLayout)findViewById(R.id.layout_task_repeat);
		layoutTaskEvent = (LinearLayout)findViewById(R.id.layout_task_event);
		layoutTaskTodo = (LinearLayout)findViewById(R.id.layout_task_todo);

		textTaskDday = (TextView)findViewById(R.id.text_task_dday);
		textTaskBirth = (TextView)findViewById(R.id.text_task_birth);
		textTaskAnniversary = (TextView)findViewById(R.id.text_task_anniversary);
		textTaskMeet = (TextView)findViewById(R.id.text_task_meet);
		textTaskRepeat = (TextView)findViewById(R.id.text_task_repeat);
		textTaskEvent = (TextView)findViewById(R.id.text_task_event);
		textTaskTodo = (TextView)findViewById(R.id.text_task_todo);

		imgTaskDday = (ImageView)findViewById(R.id.img_dday);
		imgTaskBirth = (ImageView)findViewById(R.id.img_birth);
		imgTaskAnniversary = (ImageView)findViewById(R.id.img_mday);
		imgTaskMeet = (ImageView)findViewById(R.id.img_love);
		imgTaskRepeat = (ImageView)findViewById(R.id.img_repeat);
		imgTaskEvent = (ImageView)findViewById(R.id.img_event);
		imgTaskTodo = (ImageView)findViewById(R.id.img_todo);



		//main UI ------------------------------------------------------------------------------------------------------------------------------------------

		editTitle = (EditText)findViewById(R.id.add_task_edit_title);
		editMemo = (EditText)findViewById(R.id.add_task_edit_memo);
		layoutTitleLine = (LinearLayout)findViewById(R.id.line_title);
		layoutMemoLine = (LinearLayout)findViewById(R.id.line_memo);

		//task target date picker, repeat
		layoutDateBtn = (FrameLayout)findViewById(R.id.layout_date_btn);
		btnDateSet = (Button)findViewById(R.id.btn_date_set);

		imgDateSet = (ImageView)findViewById(R.id.img_date_set);

		textDateSet = (TextView)findViewById(R.id.text_date_set);
		editTaskTargetDate = (EditText)findViewById(R.id.edit_task_target_date);

		//Repeat UI **************************************************************************************************************************************************

		layoutRepeatRange = (FrameLayout)findViewById(R.id.layout_repeat_range);
		btnRepeatRange = (Button)findViewById(R.id.btn_repeat_range);
		editRepeatRange = (EditText)findViewById(R.id.edit_repeat_range);

		layoutRepeatBtn = (LinearLayout)findViewById(R.id.layout_repeat_btn);
		layoutCheckRepeat100 = (FrameLayout)findViewById(R.id.layout_repeat_100);
		layoutCheckRepeatYear = (FrameLayout)findViewById(R.id.layout_repeat_year);
		checkRepeat100Icon = (ImageView)findViewById(R.id.img_repeat_100_icon);
		checkRepeatYearIcon = (ImageView)findViewById(R.id.img_repeat_year_icon);
		checkRepeat100Text = (TextView)findViewById(R.id.text_repeat_100);
		checkRepeatYearText = (TextView)findViewById(R.id.text_repeat_year);
		checkRepeat100Text.setText(getString(R.string.task_repeat_cycle_100));
		checkRepeatYearText.setText(getString(R.string.task_repeat_cycle_year));

		//Ahead UI **************************************************************************************************************************************************

		layoutNotiFix = (LinearLayout)findViewById(R.id.layout_noti_fix);
		layoutAheadCheckbox = (LinearLayout)findViewById(R.id.add_task_layout_ahead_checkbox_style);
		checkAhead = new FrameLayout[MAX_AHEAD_ITEM];
		checkAheadIcon = new ImageView[MAX_AHEAD_ITEM];
		checkAheadText = new TextView[MAX_AHEAD_ITEM];
		// The slot order fixes the index-to-day mapping used by convertIndexToDay: slot 0 is the
		// 1-day view and slot 4 the 10-day view.
		checkAhead[0] = (FrameLayout)findViewById(R.id.add_task_checkbox_style_ahead_1);
		checkAhead[1] = (FrameLayout)findViewById(R.id.add_task_checkbox_style_ahead_3);
		checkAhead[2] = (FrameLayout)findViewById(R.id.add_task_checkbox_style_ahead_5);
		checkAhead[3] = (FrameLayout)findViewById(R.id.add_task_checkbox_style_ahead_7);
		checkAhead[4] = (FrameLayout)findViewById(R.id.add_task_checkbox_style_ahead_10);
		checkAheadIcon[0] = (ImageView)findViewById(R.id.add_task_checkbox_style_ahead_1_icon);
		checkAheadIcon[1] = (ImageView)findViewById(R.id.add_task_checkbox_style_ahead_3_icon);
		checkAheadIcon[2] = (ImageView)findViewById(R.id.add_task_checkbox_style_ahead_5_icon);
		checkAheadIcon[3] = (ImageView)findViewById(R.id.add_task_checkbox_style_ahead_7_icon);
		checkAheadIcon[4] = (ImageView)findViewById(R.id.add_task_checkbox_style_ahead_10_icon);
		checkAheadText[0] = (TextView)findViewById(R.id.add_task_checkbox_style_ahead_1_text);
		checkAheadText[1] = (TextView)findViewById(R.id.add_task_checkbox_style_ahead_3_text);
		checkAheadText[2] = (TextView)findViewById(R.id.add_task_checkbox_style_ahead_5_text);
		checkAheadText[3] = (TextView)findViewById(R.id.add_task_checkbox_style_ahead_7_text);
		checkAheadText[4] = (TextView)findViewById(R.id.add_task_checkbox_style_ahead_10_text);

		layoutCheckNotiFix = (FrameLayout)findViewById(R.id.layout_check_noti);
		checkNotiFixText = (TextView)findViewById(R.id.text_noti_on_always);
		checkNotiFixIcon = (ImageView)findViewById(R.id.img_noti_on_always);


		//click listener ************************************************************************************************************************************

		btnDateSet.setOnClickListener(this);
		btnRepeatRange.setOnClickListener(this);

		layoutCheckRepeat100.setOnClickListener(mAheadClickListener);
		layoutCheckRepeatYear.setOnClickListener(mAheadClickListener);

		layoutCheckNotiFix.setOnClickListener(mAheadClickListener);

		layoutTaskTodo.setOnClickListener(mTaskTypeClickListener);
		layoutTaskRepeat.setOnClickListener(mTaskTypeClickListener);
		layoutTaskAnniversary.setOnClickListener(mTaskTypeClickListener);
		layoutTaskMeet.setOnClickListener(mTaskTypeClickListener);
		layoutTaskDday.setOnClickListener(mTaskTypeClickListener);
		layoutTaskBirth.setOnClickListener(mTaskTypeClickListener);
		layoutTaskEvent.setOnClickListener(mTaskTypeClickListener);


		for (int i = 0; i < MAX_AHEAD_ITEM; i++)
			checkAhead[i].setOnClickListener(mAheadClickListener);

		//bottom tool bar
		btnClose.setOnClickListener(this);
		editMemo.setHint(this.getString(R.string.add_task_memo_default_hint));

		editTitle.setOnFocusChangeListener(mFocusChangeListener);
		editMemo.setOnFocusChangeListener(mFocusChangeListener);
	}

	/**
	 * A focused field's underline takes the drawable of the current taskType. Types 1, 4 and any
	 * unlisted type use the dday line, and losing focus restores the normal line. Any view other
	 * than editTitle is treated as the memo field.
	 */
	private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if(hasFocus)
			{
				int lineResource = R.drawable.line_dday;
				switch(taskType)
				{
				case 5:
					lineResource = R.drawable.line_mday;
					break;
				case 0:
					lineResource = R.drawable.line_birth;
					break;
				case 6:
					lineResource = R.drawable.line_love;
					break;
				case 3:
					lineResource = R.drawable.line_repeat;
					break;
				case 7:
					lineResource = R.drawable.line_event;
					break;
				case 2:
					lineResource = R.drawable.line_todo;
					break;
				}
				if(v.equals(editTitle))
				{
					layoutTitleLine.setBackgroundResource(lineResource);
				}
				else
				{
					layoutMemoLine.setBackgroundResource(lineResource);
				}
			}
			else
			{
				if(v.equals(editTitle))
				{
					layoutTitleLine.setBackgroundResource(R.drawable.line_normal);
				}
				else
				{
					layoutMemoLine.setBackgroundResource(R.drawable.line_normal);
				}
			}
		}
	};

	/**
	 * Dispatches by view id to checkToggle for the five ahead options, the two repeat options and
	 * noti-fix. Only the checkbox views registered in matchingResources arrive here.
	 */
	private OnClickListener mAheadClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_task_checkbox_style_ahead_1:
				checkToggle(checkAhead[0], checkAheadIcon[0], checkAheadText[0]); break;
			case R.id.add_task_checkbox_style_ahead_3:
				checkToggle(checkAhead[1], checkAheadIcon[1], checkAheadText[1]); break;
			case R.id.add_task_checkbox_style_ahead_5:
				checkToggle(checkAhead[2], checkAheadIcon[2], checkAheadText[2]); break;
			case R.id.add_task_checkbox_style_ahead_7:
				checkToggle(checkAhead[3], checkAheadIcon[3], checkAheadText[3]); break;
			case R.id.add_task_checkbox_style_ahead_10:
				checkToggle(checkAhead[4], checkAheadIcon[4], checkAheadText[4]); break;
			case R.id.layout_repeat_year:
				checkToggle(layoutCheckRepeatYear, checkRepeatYearIcon, checkRepeatYearText); break;
			case R.id.layout_repeat_100:
				checkToggle(layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text); break;

			case R.id.layout_check_noti:
				checkToggle(layoutCheckNotiFix, checkNotiFixIcon, checkNotiFixText); break;
			}
		}
	};

	private OnClickListener mTaskTypeClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.layout_task_birth:
				setTaskType(0);
				break;
			case R.id.layout_task_repeat:
				setTaskType(3);
				break;
			case R.id.layout_task_meet:
				setTaskType(6);
				break;
			case R.id.layout_task_anniversary:
				setTaskType(5);
				break;
			case R.id.layout_task_dday:
				setTaskType(1);
				break;
			case R.id.layout_task_event:
				setTaskType(7);
				break;
			case R.id.layout_task_todo:
			default:
				setTaskType(2);
				break;
			}
		}
	};

	/**
	 * Reads the title, memo, ahead list and noti-fix state from the widgets, then runs the type's
	 * validator. A failing validator has already shown its toast, and the early return keeps the
	 * activity open. Success writes through the matching helper, which updates in edit mode or
	 * inserts otherwise, before closeActivity.
	 */
	private void saveProcess()
	{
		String title = editTitle.getText().toString();
		String memo = editMemo.getText().toString();
		String aheadList = getAheadList();
		if (checkNotiFixIcon.getVisibility() == View.VISIBLE)
			notiFix = true;
		else
			notiFix = false;
		switch(taskType)
		{
		case 0:
			if(checkBirthInput(title))
				insertBirthdayToDB(title, memo, aheadList);
			else return;
			break;
		case 1:
			if(checkDDay(title))
				insertDDayToDB(title, memo, aheadList);
			else return;
			break;
		case 7:
			if (checkEvent(title))
			{
				// The quoted form is the lookup key for findEvent, and the bare form is what gets
				// written. In add mode an event already present is refused; edit mode always
				// writes.
				String index = makeDBIndex(eventIndex, true);
				String writeIndex = makeDBIndex(eventIndex, false);
				TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
				if (taskDBHandler.findEvent(index) == false || modificationMode)
				{
					insertEventToDB(title, memo, aheadList, writeIndex);
				}
				else
				{
					// 이미 저장된 행사는 넣지 않았으므로 추가 완료로 닫지 않는다.
					taskDBHandler.close();
					Toast.makeText(getApplicationContext(), getString(R.string.task_add_fail), Toast.LENGTH_SHORT).show();
					return;
				}
				taskDBHandler.close();
			}
			else return;
			break;
		case 6:
			if(checkMeet(title))
				insertMeetDayToDB(title, memo, aheadList);
			else return;
			break;
		case 5:
			if(checkAnniverary(title))
				insertAnniDayToDB(title, memo, aheadList);
			else return;
			break;
		case 4:
			if(checkPlan(title))
				insertPlanToDB(title, memo, aheadList);
			else return;
			break;
		case 2:
			if(checkTodo(title))
				insertTodoToDB(title, memo, aheadList);
			else return;
			break;
		case 3:
			if(checkRepeat(title))
				insertRepeatToDB(title, memo, aheadList);
			else return;
			break;
		}
		closeActivity(title);
	}

	/**
	 * The close button saves. The date button opens EventPicker with request 3 for events and
	 * DatePicker with request 0 for every other type. The repeat-range button opens RepeatPicker
	 * with request 2, seeded with the current rule. These request codes must match the branches in
	 * onActivityResult.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.add_task_btn_close:
			saveProcess();
			break;
		case R.id.btn_date_set:
			switch(taskType)
			{
			case 7:
				intent = new Intent(this, EventPicker.class);
				startActivityForResult(intent, 3);
				break;
			default:
				intent = new Intent(this, DatePicker.class);
				intent.putExtra("type", taskType);
				callDatePicker(intent);
				break;
			}
			break;
		case R.id.btn_repeat_range:
			intent = new Intent(this, RepeatPicker.class);
			intent.putExtra("repeat_type", repeatType);
			intent.putExtra("repeat_value", repeatValue);
			intent.putExtra("repeat_extra", repeatExtra);
			startActivityForResult(intent, 2);
			break;
		}
	}

	/**
	 * Seeds the picker with the current start date and the yearless, lunar and mode flags so it
	 * opens on the existing choice; its result comes back as request 0.
	 */
	private void callDatePicker(Intent intent)
	{
		intent.putExtra("except_year", exceptYear);
		intent.putExtra("lunar", lunarType);
		intent.putExtra("year", startDate.getYear());
		intent.putExtra("month", startDate.getMonth());
		intent.putExtra("day", startDate.getDay());
		intent.putExtra("mod", modificationMode);
		startActivityForResult(intent, 0);
	}

	/**
	 * Builds the event key from the number: eventIndex 12 gives "'Event12'" with single quotes
	 * when searchCondition is true, and "Event12" otherwise. Locale.US keeps the digits ASCII
	 * whatever the device locale.
	 */
	private String makeDBIndex(int eventIndex, boolean searchCondition)
	{
		String rtnString = null;
		String eventsIndexName = "Event";
		if (searchCondition)
			rtnString = String.format(Locale.US, "'%s%d'", eventsIndexName, eventIndex);
		else
			rtnString = String.format(Locale.US, "%s%d", eventsIndexName, eventIndex);
		return rtnString;
	}

	//check Title and date format

	private boolean checkRepeat(String title)
	{
		// Each validator shows a toast only for the first failing rule and returns false. For
		// repeat tasks: an empty title fails, then having neither a start nor an end fails, then
		// an end date set but not passing BaseTask.isTimeOverToday fails.
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_repeat_toast_no_title), Toast.LENGTH_SHORT).show();
		else if(!inputStartOK && !inputEndOK)
			Toast.makeText(getApplicationContext(), getString(R.string.add_repeat_toast_date_error), Toast.LENGTH_SHORT).show();
		else if(inputEndOK && !(BaseTask.isTimeOverToday(endDate.getSundate())))
			Toast.makeText(getApplicationContext(), getString(R.string.add_repeat_toast_end_date_error), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	/**
	 * An event needs only a non-empty title, which EventPicker fills in.
	 */
	private boolean checkEvent(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_event_task_toast_not_select), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	private boolean checkTodo(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_todo_task_toast_no_title), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	/**
	 * A plan needs only a non-empty title.
	 */
	private boolean checkPlan(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_plan_task_toast_no_title), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	/**
	 * A dday needs a non-empty title and a confirmed start date.
	 */
	private boolean checkDDay(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_dday_task_toast_no_title), Toast.LENGTH_SHORT).show();
		else if(!inputStartOK)
			Toast.makeText(getApplicationContext(), getString(R.string.add_dday_task_toast_no_date), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	/**
	 * A meet task is refused when BaseTask.isTimeOverToday returns true for its start date, after
	 * the title and date checks.
	 */
	private boolean checkMeet(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_meet_task_toast_no_title), Toast.LENGTH_SHORT).show();
		else if(!inputStartOK)
			Toast.makeText(getApplicationContext(), getString(R.string.add_meet_task_toast_no_date), Toast.LENGTH_SHORT).show();
		else if(BaseTask.isTimeOverToday(startDate.getSundate()))
			Toast.makeText(getApplicationContext(), getString(R.string.add_meet_task_toast_future_dat), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	/**
	 * An anniversary needs a title and a confirmed start date, with no check on the date itself.
	 */
	private boolean checkAnniverary(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_anniversary_task_toast_no_title), Toast.LENGTH_SHORT).show();
		else if(!inputStartOK)
			Toast.makeText(getApplicationContext(), getString(R.string.add_anniversary_task_toast_no_date), Toast.LENGTH_SHORT).show();
		else
			rtn = true;
		return rtn;
	}

	/**
	 * A birthday also fails when isTimeOverToday is true for the start. The isValid check runs
	 * only when lunarType is false and shows a fixed message instead of a string resource.
	 */
	private boolean checkBirthInput(String title)
	{
		boolean rtn = false;
		if(title.length() < 1)
			Toast.makeText(getApplicationContext(), getString(R.string.add_birth_task_toast_no_title), Toast.LENGTH_SHORT).show();
		else if(!inputStartOK)
			Toast.makeText(getApplicationContext(), getString(R.string.add_birth_task_toast_no_date), Toast.LENGTH_SHORT).show();
		else if(BaseTask.isTimeOverToday(startDate.getSundate()))
			Toast.makeText(getApplicationContext(), getString(R.string.add_birth_task_toast_future_date), Toast.LENGTH_SHORT).show();
		else if (!lunarType && !startDate.isValid()) {
			// lunar == false
			Toast.makeText(getApplicationContext(), "\uc74c\ub825 \ub0a0\uc9dc\uac00 \uc774\uc0c1\ud569\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		}
		else
			rtn = true;
		return rtn;
	}

	//array to text
	private String getAheadList()
	{
		// Joins the checked options as millisecond offsets separated by colons. With slots 1 and 4
		// checked this gives "259200000:864000000", and with none checked it gives "".
		String rtnString = "";
		for (int i = 0; i < MAX_AHEAD_ITEM; i++)
		{
			if (checkAheadIcon[i].getVisibility() == View.VISIBLE)
				rtnString += convertIndexToDay(i) * 86400000L + ":";
		}
		// Drops the trailing colon that the loop always leaves after the last item.
		if (rtnString.length() != 0) {
			rtnString = rtnString.substring(0, rtnString.length() - 1);
		}
		return rtnString;
	}

	/**
	 * Shows the add or modify message formatted with the title. It then removes the notification
	 * for taskIndex, re-registers alarms through the ReminderAlarm instance and sets the static
	 * ReminderMainActivity.updateList flag before finishing with the slide transition.
	 */
	private void closeActivity(String title)
	{
		String strToast = null;
		if(!modificationMode)
			strToast = String.format(getString(R.string.add_success_msg) , title);
		else
			strToast = String.format(getString(R.string.modify_success_msg), title);

		Toast.makeText(getApplicationContext(), strToast, Toast.LENGTH_SHORT).show();
		NotificationService noti = new NotificationService(context);
		noti.removeNotification(taskIndex);

		ReminderAlarm alarm = ReminderAlarm.getInstance(context);
		alarm.registInitAlarm();

		ReminderMainActivity.updateList = true;
		finish();
		Animation.run(this, Animation.SLIDE_RIGHT_TO_LEFT);
	}

	/**
	 * Any result other than RESULT_OK, such as a cancel, changes nothing. Request 0 is a start
	 * date, 1 an end date, 2 a repeat rule and 3 an event. Missing extras fall back to the default
	 * values given in each getXxxExtra call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
		{
			return;
		}

		if(requestCode == 0)
		{
			inputStartOK = true;
			exceptYear = data.getBooleanExtra("except_year", false);
			if(exceptYear == false)
			{
				// With a yearless date the year already in startDate is kept; year -1 is written
				// only at save time.
				startDate.setYear(data.getIntExtra("year", 2013));
			}
			startDate.setMonth(data.getIntExtra("month", 8));
			startDate.setDay(data.getIntExtra("day", 15));
			lunarType = data.getBooleanExtra("lunar", true);

			// Keeps endDate from being earlier than startDate by copying the start into it. The
			// two may be the same object after loadDataForModificaiton.
			if (startDate.compare(endDate) > 0)
			{
				endDate.setDate(startDate);
			}
			updateRepeat100BtnUI();
		}
		else if(requestCode == 1)
		{
			inputEndOK = true;
			endDate = new DateSave(data.getIntExtra("year", 2013),
				data.getIntExtra("month", 8),
				data.getIntExtra("day", 15));
		}
		else if (requestCode == 2)
		{
			repeatType = data.getIntExtra("repeat_type", RepeatTask.REPEAT_DAY);
			repeatValue = data.getIntExtra("repeat_value", 1);
			repeatExtra = data.getIntExtra("repeat_extra", 0);
		}
		else if (requestCode == 3)
		{
			// EventPicker fills the title, memo, event number, start time in milliseconds, lunar
			// flag and week; a null title or memo leaves the field as it was.
			String name = data.getStringExtra("title");
			String memo = data.getStringExtra("memo");
			eventIndex = data.getIntExtra("event_index", -1);

			int weeks = data.getIntExtra("weeks", 0);

			if (name != null)
				editTitle.setText(name);
			if (memo != null)
				editMemo.setText(memo);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(data.getLongExtra("start_date", -1));
			lunarType = data.getBooleanExtra("lunar", true);
			startDate = new DateSave(cal);
			startDate.setLunar(lunarType);
			startDate.setWeek(weeks);
			// An event has no end date, so all parts are set to -1.
			endDate = new DateSave(-1, -1, -1);
			inputStartOK = true;
		}
		// A repeat result only refreshes the repeat text; every other result refreshes the date
		// text.
		if (requestCode == 2)
		{
			updateRepeat();
		}
		else
		{
			updateDate();
		}
	}

	/**
	 * Chooses the format string by repeatType and fills in repeatValue; for example REPEAT_WEEK
	 * with value 2 formats task_repeat_week with 2. Any other type, including combined flags, uses
	 * the day string. For anniversaries the 100 checkbox also follows lunarType.
	 */
	private void updateRepeat() {
		String repeatTypeString;
		switch (repeatType) {
		default:
			repeatTypeString = String.format(getString(R.string.task_repeat_day), repeatValue);
			break;
		case RepeatTask.REPEAT_WEEK:
			repeatTypeString = String.format(getString(R.string.task_repeat_week), repeatValue);
			break;
		case RepeatTask.REPEAT_MONTH:
			repeatTypeString = String.format(getString(R.string.task_repeat_month), repeatValue);
			break;
		case RepeatTask.REPEAT_YEAR:
			repeatTypeString = String.format(getString(R.string.task_repeat_year), repeatValue);
			break;
		}

		if( taskType == 5)
		{
			if(!lunarType)
				checkSet(false, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);
			else
				checkSet(true, layoutCheckRepeat100, checkRepeat100Icon, checkRepeat100Text);
		}
		editRepeatRange.setText(repeatTypeString);
	}


	/**
	 * Writes the target-date text from startDate and the input flags; nothing is written while no
	 * date is confirmed.
	 */
	private void updateDate()
	{
		SimpleDateFormat fmt = new SimpleDateFormat(getString(R.string.add_date_string), locale);
		String strSet = null;

		// A repeat task shows the today string when its start is today or when only an end is set;
		// otherwise it shows the formatted start.
		if (taskType == 3) {
			if (inputStartOK || inputEndOK)
			{
				if (inputStartOK) {
					if (BaseTask.isToday(startDate.getSundate().getTimeInMillis()))
					{
						editTaskTargetDate.setText(getString(R.string.add_repeat_today));
					}
					else
					{
						strSet = fmt.format(startDate.getSundate().getTime());
						editTaskTargetDate.setText(strSet);
					}
				} else {
					editTaskTargetDate.setText(getString(R.string.add_repeat_today));
				}
			}
			return;
		} else {
			if (inputStartOK) {
				// Events and yearless dates use the short format, or, when startDate has a nonzero
				// week, a month, ordinal day and weekday name taken from R.array.weekdays at that
				// week index.
				if (taskType != 7 && exceptYear == false)
					strSet = fmt.format(startDate.getSundate().getTime());
				else
				{
					if (startDate.getWeek() == 0)
					{
						SimpleDateFormat fmtShort = new SimpleDateFormat(getString(R.string.add_date_short_string), locale);
						strSet = fmtShort.format(startDate.getSundate().getTime());
					}
					else
					{
						String[] weekdayArray = getResources().getStringArray(R.array.weekdays);
						strSet = String.format(locale, getString(R.string.detail_repeat_weekday_date),
								startDate.getMonth(), CommonData.getOrdinal(startDate.getDay(), locale), weekdayArray[startDate.getWeek()]);
					}
				}

				// Korean locales with lunarType false replace the text with the raw year, month
				// and day numbers plus a fixed prefix; other locales use strSet as is.
				if (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
					if (lunarType) {
						editTaskTargetDate.setText(String.format("%s", strSet));
					} else {
						strSet = String.format("%d\ub144 %d\uc6d4 %d\uc77c", startDate.getYear(), startDate.getMonth(), startDate.getDay());
						editTaskTargetDate.setText(String.format("(\uc74c\ub825) %s", strSet));
					}
				} else {
					editTaskTargetDate.setText(strSet);
				}
			}
		}

	}

	//check input and DB insert

	private void insertBirthdayToDB(String title, String memo, String aheadList)
	{
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		// A yearless birthday is stored with year -1.
		if(exceptYear)
			startDate.setYear(-1);
		String strDate = null;
		strDate = startDate.getDateString();

		if (modificationMode) {
			taskDBHandler.updateBirthday(taskIndex, title, memo, strDate, lunarType, leapMonth, aheadList, notiFix);
		} else {
			taskDBHandler.insertBirthday(title, memo, strDate, lunarType, leapMonth, aheadList, notiFix);
			// Only in add mode, certain month and day pairs show an extra toast after the insert,
			// chosen by locale.
			if(startDate.getMonth() == 2 && startDate.getDay() == 29 )
			{
				Toast.makeText(context, getString(R.string.msg_special_day_2_9), Toast.LENGTH_SHORT).show();
			}
			else
			{
				int month = startDate.getMonth();
				int day = startDate.getDay();
				if(locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN))
				{
					if (month == 10 && day == 10) {
						Toast.makeText(context, "\ubbf8\uc2a4\uc5d0\uc774 \uc218\uc9c0\ub791 \uac19\uc740 \ub0a0 \uc0dd\uc77c\uc774\ub124\uc694~ \u2606", Toast.LENGTH_SHORT).show();
					} else if (month == 3 && day == 9) {
						Toast.makeText(context, "\uc18c\uc2dc \ud0dc\uc5f0\uc774\ub791 \uac19\uc740 \ub0a0 \uc0dd\uc77c\uc774\ub124\uc694~ \u2606", Toast.LENGTH_SHORT).show();
					} else if (month == 9 && day == 5) {
						Toast.makeText(context, "\uae40\uc5f0\uc544\uc640 \uac19\uc740 \ub0a0 \uc0dd\uc77c\uc774\ub124\uc694~ \u2606", Toast.LENGTH_SHORT).show();
					} else if (month == 5 && day == 16) {
						Toast.makeText(context, "\uc544\uc774\uc720\ub791 \uac19\uc740 \ub0a0 \uc0dd\uc77c\uc774\ub124\uc694~ \u2606", Toast.LENGTH_SHORT).show();
					} else if (month == 7 && day == 18) {
						Toast.makeText(context, "\uc0e4\uc774\ub2c8 \ud0dc\ubbfc\uc774\ub791 \uac19\uc740 \ub0a0 \uc0dd\uc77c\uc774\ub124\uc694~ \u2606", Toast.LENGTH_SHORT).show();
					} else if (month == 12 && day == 9) {
						Toast.makeText(context, "\uc0e4\uc774\ub2c8 \ubbfc\ud638\ub791 \uac19\uc740 \ub0a0 \uc0dd\uc77c\uc774\ub124\uc694~ \u2606", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					if (month == 12 && day == 31)
					{
						Toast.makeText(context, "Oh ! It's same birthday as Psy.", Toast.LENGTH_SHORT).show();
					}
				}


			}
		}

		taskDBHandler.close();
	}

	private void insertAnniDayToDB(String title, String memo, String aheadList)
	{
		// The local repeatType shadows the field, so the flags come only from the checkbox icons.
		// REPEAT_100 also requires lunarType true, and both checked gives REPEAT_100 |
		// REPEAT_YEAR.
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		int repeatType = 0;

		if (checkRepeat100Icon.getVisibility() == View.VISIBLE && lunarType) {
			repeatType |= RepeatTask.REPEAT_100;
		}
		if (checkRepeatYearIcon.getVisibility() == View.VISIBLE) {
			repeatType |= RepeatTask.REPEAT_YEAR;
		}
		if (modificationMode) {
			taskDBHandler.updateAnni(taskIndex, title, memo, startDate.getDateString(), lunarType, leapMonth, aheadList, repeatType, notiFix);
		} else {
			taskDBHandler.insertAnni(title, memo, startDate.getDateString(), lunarType, leapMonth, aheadList, repeatType, notiFix);
		}

		taskDBHandler.close();
	}

	private void insertMeetDayToDB(String title, String memo, String aheadList)
	{
		// Same flag building as for anniversaries but without the lunarType condition; add mode
		// also shows a fixed message.
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		int repeatType = 0;
		if (checkRepeat100Icon.getVisibility() == View.VISIBLE) {
			repeatType |= RepeatTask.REPEAT_100;
		}
		if (checkRepeatYearIcon.getVisibility() == View.VISIBLE) {
			repeatType |= RepeatTask.REPEAT_YEAR;
		}
		if (modificationMode) {
			taskDBHandler.updateMeet(taskIndex, title, memo, startDate.getDateString(), aheadList, repeatType, notiFix);
		} else {
			taskDBHandler.insertMeet(title, memo, startDate.getDateString(), aheadList, repeatType, notiFix);
			Toast.makeText(context, getString(R.string.msg_special_meet), Toast.LENGTH_SHORT).show();
		}


		taskDBHandler.close();
	}

	private void insertDDayToDB(String title, String memo, String aheadList)
	{
		// Writes the start date string along with the lunar and leap-month flags, updating by
		// taskIndex in edit mode.
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		if (modificationMode) {
			taskDBHandler.updateDDay(taskIndex, title, memo, startDate.getDateString(), aheadList, lunarType, leapMonth, notiFix);
		} else {
			taskDBHandler.insertDDay(title, memo, startDate.getDateString(), aheadList, lunarType, leapMonth, notiFix);
		}
		taskDBHandler.close();
	}

	private void insertPlanToDB(String title, String memo, String aheadList)
	{
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		if (modificationMode) {
			startDate = new DateSave(-1, -1, -1);
			taskDBHandler.updatePlan(taskIndex, title, memo, startDate.getDateString(), "true", "", notiFix);
		} else {
			startDate = new DateSave(-1, -1, -1);
			taskDBHandler.insertPlan(title, memo, startDate.getDateString(), "true", "", notiFix);
		}
		taskDBHandler.close();
	}

	private void insertEventToDB(String title, String memo, String aheadList, String writeIndex)
	{
		// writeIndex is the unquoted event key from makeDBIndex, stored with the event.
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());

		if (modificationMode) {
			taskDBHandler.updateEvent(taskIndex, title, memo, startDate.getDateString(), lunarType, aheadList, writeIndex, notiFix);
		} else {
			taskDBHandler.insertEvent(title, memo, startDate.getDateString(), lunarType, aheadList, writeIndex, notiFix);
		}
		taskDBHandler.close();
	}

	private void insertTodoToDB(String title, String memo, String aheadList)
	{
		// Same shape as the plan write: all -1 date, "true" and an empty string in place of the
		// ahead list.
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		if (modificationMode) {
			startDate = new DateSave(-1, -1, -1);
			taskDBHandler.updateTodo(taskIndex, title, memo, startDate.getDateString(), "true", "", notiFix);
		} else {
			startDate = new DateSave(-1, -1, -1);
			taskDBHandler.insertTodo(title, memo, startDate.getDateString(), "true", "", notiFix);
		}
		taskDBHandler.close();
	}

	private void insertRepeatToDB(String title, String memo, String aheadList)
	{
		TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());
		Calendar cur = Calendar.getInstance();
		String strStartDate, strEndDate;

		// Without a confirmed start, the start string is built from the current calendar fields
		// joined by colons.
		if(inputStartOK == false)
		{
			strStartDate = String.format("%d:%d:%d", cur.get(Calendar.YEAR), cur.get(Calendar.MONTH), cur.get(Calendar.DAY_OF_YEAR));
		}
		else
		{
			strStartDate = startDate.getDateString();
		}
		// Repeat tasks are always stored with an open end; the repeat type and value come from the
		// fields set by RepeatPicker or loadDataForModificaiton.
		strEndDate = "-1:-1:-1";

		if (modificationMode) {
			taskDBHandler.updateRepeat(taskIndex, title, memo, strStartDate, strEndDate, true, lunarType, leapMonth, aheadList, repeatType, repeatValue, notiFix);
		} else {
			taskDBHandler.insertRepeat(title, memo, strStartDate, strEndDate, true, lunarType, leapMonth, aheadList, repeatType, repeatValue, notiFix);
		}

		taskDBHandler.close();
	}
}
