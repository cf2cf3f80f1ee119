/*
 * Base for all task kinds. It holds the stored fields of one task row, declares the date and alarm
 * queries each subclass answers, and adds static helpers for day arithmetic and one-shot database
 * updates. Large negative sentinels in remainTime, nearAlarmTime and ddayFromStart mean "not
 * computed yet"; subclasses fill these caches when called with a null day. Each static database
 * helper opens its own TaskDBHandler and closes it before returning. The type number indexes the
 * color and icon tables.
 */
package com.peldatia.android.ddayreminder.task;

import android.content.Context;
import android.database.Cursor;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.lunar.DateSave;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public abstract class BaseTask {

	protected long index;
	protected int type;
	protected String title;
	protected String memo;
	protected boolean check;
	protected Context context;
	protected Locale locale;
	protected String noti_fix;
	protected DateSave startDate = new DateSave(-1, -1, -1);
	protected DateSave endDate = new DateSave(-1, -1, -1);
	/**
	 * Sentinel for "not computed"; subclasses compare against this exact value before reusing the
	 * cached result.
	 */
	protected long remainTime = -99999999999999999L;
	protected long nearAlarmTime = -99999999999999999L;
	/**
	 * Same sentinel role for the cached day count from the start date.
	 */
	protected int ddayFromStart = -9999999;
	protected String strBaseDate = "";

	// task type 0:birthday 1:d-day 2:todo 3:repeat 4:plan 5:anniversary 6:meet 7:event 8:festival
	private static final int[] listColor = { R.color.task_birth, R.color.task_dday, R.color.task_todo, R.color.task_repeat,
			R.color.task_plan, R.color.task_anniversary, R.color.task_meet, R.color.task_event, R.color.task_event };
	/**
	 * Indexed by task type, like listColor, so each table needs one entry per type in the same
	 * order; types 7 and 8 share the event color and icons.
	 */
	private static final int[] listIcon = { R.drawable.ico_task_birth, R.drawable.ico_task_dday, R.drawable.ico_task_todo,
			R.drawable.ico_task_repeat, R.drawable.ico_task_plan, R.drawable.ico_task_anniversary, R.drawable.ico_task_meet,
			R.drawable.ico_task_event, R.drawable.ico_task_event };
	private static final int[] listIconBlack = { R.drawable.ico_task_birth_black, R.drawable.ico_task_dday_black,
			R.drawable.ico_task_todo_black, R.drawable.ico_task_repeat_black, R.drawable.ico_task_plan_black,
			R.drawable.ico_task_anniversary_black, R.drawable.ico_task_meet_black, R.drawable.ico_task_event_black,
			R.drawable.ico_task_event_black };

	public BaseTask(long index, int type, String title, String memo, boolean check, Context context, String noti_fix){
		this.index = index;
		this.type = type;
		this.title = title;
		this.memo = memo;
		this.check = check;
		this.context = context;
		this.noti_fix = noti_fix;
		// The locale is read once from the context's configuration here and used later to format
		// dates.
		this.locale = context.getResources().getConfiguration().locale;
	}

	public abstract boolean needAlert();
	public abstract boolean isAlldayEvent();
	public abstract long getRemainTime(Calendar thatDay);
	public abstract long getNearAlarmTime(Calendar thatDay);
	public abstract boolean isAlarmDay(Calendar thatDay);
	public abstract String getStringTargetDate();
	public abstract boolean isRemindTask();
	public abstract boolean isOverEndTime(Calendar thatDay);
	public abstract boolean isEndTime(Calendar thatDay);
	public abstract boolean hasNoEndTime();
	public abstract String getStringBaseDate();
	public abstract int getCountDayFromStart(Calendar thatDay);
	public abstract ArrayList<Long> getAheadTime();
	public abstract String getTitleWithDDay();
	public abstract Calendar getStartTime();
	public abstract Calendar getEndTime();
	public abstract DateSave getStartDate();
	public abstract DateSave getEndDate();

	public int getIndex(){
		// The index is stored as a long but narrowed to int for intents and the database helpers.
		return (int) index;
	}

	public int getType(){
		return type;
	}

	public String getTitle(){
		return title;
	}

	public String getMemo(){
		return memo;
	}

	public boolean isCheck(){
		return check;
	}

	public void setCheck(boolean check){
		this.check = check;
	}

	public boolean getNotiFix(){
		// noti_fix is kept as text; parseBoolean returns true only for "true", ignoring case, so
		// null or any other text reads as false.
		return Boolean.parseBoolean(noti_fix);
	}

	/**
	 * lunar flag as stored: true is a solar date, false a lunar one (see DateSave).
	 */
	public boolean getLunarType(){
		return startDate.isLunar() && endDate.isLunar();
	}

	public void updateNotiFixOnDB(boolean notiFix){
		TaskDBHandler handler = new TaskDBHandler(context);
		handler.updateNotiCheck(getIndex(), notiFix);
		handler.close();
		// The in-memory value changes only after the database write.
		noti_fix = Boolean.toString(notiFix);
	}

	public long getCurrentTime(){
		return System.currentTimeMillis();
	}

	/** local midnight of that day */
	public static long getTimeWithoutHour(long time){
		// Uses the default time zone, so midnight is the device's local midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long getTimeWithoutSecond(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static boolean isSameDay(Calendar a, Calendar b){
		// Compares year and day of year, each in its own calendar's zone.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isSameDay(long a, long b){
		// Two instants are the same day when their local midnights match, for example 00:05 and
		// 23:59 on one date.
		return getTimeWithoutHour(a) == getTimeWithoutHour(b);
	}

	public static boolean isToday(long time){
		return isSameDay(time, System.currentTimeMillis());
	}

	/** the day is after today */
	public static boolean isTimeOverToday(Calendar cal){
		return getTimeWithoutHour(cal.getTimeInMillis()) > getTimeWithoutHour(System.currentTimeMillis());
	}

	public static int getDayCount(long remainTime){
		// Integer division truncates toward zero: +36 hours gives 1, and -36 hours gives -1.
		return (int) (remainTime / 86400000L);
	}

	public static BaseTask findTask(Context context, int index){
		BaseTask task = null;
		TaskDBHandler handler = new TaskDBHandler(context);
		Cursor cc = handler.select(index);
		// Returns null when no row matches or when loadTaskFromDB returns null.
		if(cc.moveToFirst())
			task = TaskDBHandler.loadTaskFromDB(cc);
		cc.close();
		handler.close();
		return task;
	}

	public static void deleteTaskFromDB(Context context, int index){
		TaskDBHandler handler = new TaskDBHandler(context);
		handler.delete(index);
		handler.close();
	}

	public static void updateCheckTrue(Context context, int index){
		TaskDBHandler handler = new TaskDBHandler(context);
		// The update overload is chosen by argument type: a boolean sets the check flag here, and
		// a long sets the remind time in updateRemindTime.
		handler.update(index, true);
		handler.close();
	}

	public static void updateCheckFalse(Context context, int index){
		TaskDBHandler handler = new TaskDBHandler(context);
		handler.update(index, false);
		handler.close();
	}

	public static void updateRemindTime(Context context, int index, long remind){
		TaskDBHandler handler = new TaskDBHandler(context);
		handler.update(index, remind);
		handler.close();
	}

	/** same as the subclasses' isRemindTask(): birthday and d-day are not */
	public static boolean isRemindTask(int type){
		// Every type other than 0 and 1 counts as a remind task, including out-of-range numbers.
		return type != 0 && type != 1;
	}

	public static int getListColor(Context context, int type){
		// Out-of-range types return -1 instead of throwing.
		return type < 0 || type >= listColor.length ? -1 : context.getResources().getColor(listColor[type]);
	}

	public static int getListIcon(int type){
		return type < 0 || type >= listIcon.length ? -1 : listIcon[type];
	}

	public static int getListIconBlack(int type){
		return listIconBlack[type];
	}

	public static String getDefaultTitle(Context context, BaseTask task){
		return task.getTitle();
	}

	/** "D-3", today or "D+2", appended to the notification title */
	public static String getRemainDayForNotification(Context context, BaseTask task){
		// A null day uses the cached remaining time from now. Examples: 5 days left gives "D-5", 0
		// gives the today string, and -2 gives "D+" plus abs(-3), which is "D+3".
		int day = getDayCount(task.getRemainTime(null));
		if(day == 0)
			return context.getString(R.string.notification_today);
		else if(day > 0)
			return "D-" + day;
		else
			return "D+" + Math.abs(day - 1);
	}
}
