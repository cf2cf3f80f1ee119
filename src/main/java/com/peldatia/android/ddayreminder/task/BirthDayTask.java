/*
 * Birthday task. It parses the stored start date, "y:m:d" or yearless "m:d", into a DateSave and
 * derives the next occurrence, comingCalendar, at local midnight; the base queries are answered
 * from that date. Alarm lead times arrive as colon-separated millisecond offsets before the
 * occurrence. Remaining time, nearest alarm and day count are cached on the first call with a null
 * day and reused afterward. Calls with a given day compute fresh values and leave the caches
 * alone. Birthdays are all-day events, are never remind tasks, and never end.
 */
package com.peldatia.android.ddayreminder.task;

import android.content.Context;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.lunar.DateSave;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BirthDayTask extends BaseTask {

	private Calendar birthCalendar = Calendar.getInstance();
	private Calendar comingCalendar = Calendar.getInstance();
	private ArrayList<Long> aheadAlertDayList = new ArrayList<Long>();

	/**
	 * @param start "y:m:d", or "m:d" when the year is unknown.
	 */
	public BirthDayTask(long index, int type, String title, String memo, String start, String ahead,
			boolean lunar, boolean leap, String check, Context context, String noti_fix){
		super(index, type, title, memo, Boolean.parseBoolean(check), context, noti_fix);
		setDateStringFromDB(start, lunar, leap);
		setAheadAlarmDayList(ahead);
	}

	private void setDateStringFromDB(String start, boolean lunar, boolean leap){
		String[] tmp = start.split(":");
		if(tmp.length == 3){
			// Three parts mean the year is known, so birthCalendar becomes the solar birth date
			// from DateSave.
			startDate = new DateSave(Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]), lunar, leap, 0);
			birthCalendar = startDate.getSundate();
		}
		else{
			startDate = new DateSave(-1, Integer.parseInt(tmp[0]), Integer.parseInt(tmp[1]), lunar, leap, 0);
			// With no year, the birth time is set to the sentinel; hasYear returning false keeps
			// the day count and base date from using it.
			birthCalendar.setTimeInMillis(-99999999999999999L);
		}
		endDate = new DateSave(-1, -1, -1);
		//next birthday, today included.
		comingCalendar = startDate.getComingSunDate();
		// Truncated to local midnight so differences from other midnights come out as whole days.
		comingCalendar.setTimeInMillis(getTimeWithoutHour(comingCalendar.getTimeInMillis()));
	}

	/**
	 * aheadAlertDayList set.
	 * @param aheadAlarmDayList format:"time1:time2:.."
	 */
	private void setAheadAlarmDayList(String aheadAlarmDayList){
		// An empty string leaves the list empty; a non-numeric part throws NumberFormatException.
		if(aheadAlarmDayList.length() != 0){
			String tmp[] = aheadAlarmDayList.split(":");
			for(String t : tmp){
				this.aheadAlertDayList.add(Long.parseLong(t));
			}
		}
	}

	private boolean hasYear(){
		return startDate.getYear() != -1;
	}

	@Override
	public boolean needAlert() {
		return (!check);
	}

	@Override
	public boolean isAlldayEvent() {
		return true;
	}

	@Override
	public long getRemainTime(Calendar thatDay) {
		long tgtTime;
		if(thatDay == null){
			// The cached value is reused only for "now" queries.
			if(remainTime != -99999999999999999L)
				return remainTime;
			tgtTime = getCurrentTime();
		}
		else{
			tgtTime = thatDay.getTimeInMillis();
		}
		// A result for a given day is not cached, so querying another day never overwrites the
		// value for today.
		if(thatDay != null)
			return comingCalendar.getTimeInMillis() - getTimeWithoutHour(tgtTime);
		// Example: a birthday 3 days away gives 3 × 86400000, which getDayCount turns into 3.
		remainTime = comingCalendar.getTimeInMillis() - getTimeWithoutHour(tgtTime);
		return remainTime;
	}

	@Override
	public long getNearAlarmTime(Calendar thatDay) {
		long tgtTime;
		// Starts at the occurrence itself, so if no lead time qualifies, the alarm falls at
		// birthday midnight.
		long alarmTime = comingCalendar.getTimeInMillis();

		if(thatDay != null){
			tgtTime = getTimeWithoutHour(thatDay.getTimeInMillis());
		}
		else{
			if(nearAlarmTime != -99999999999999999L)
				return nearAlarmTime;
			tgtTime = getTimeWithoutHour(getCurrentTime());
		}

		for(Long day : aheadAlertDayList){
			long temp = comingCalendar.getTimeInMillis() - day;
			// Keeps the earliest lead alarm that is not before the target day's midnight. Example:
			// with leads of 1 and 3 days and a target 2 days before the birthday, the 3-day alarm
			// is already past and the 1-day alarm is chosen.
			if (temp - tgtTime >= 0L && temp < alarmTime)
				alarmTime = temp;
		}

		if(thatDay != null)
			return alarmTime;
		nearAlarmTime = alarmTime;
		return nearAlarmTime;
	}

	@Override
	public boolean isAlarmDay(Calendar thatDay) {
		if(thatDay == null)
			thatDay = Calendar.getInstance();
		// A null day means today.
		return isSameDay(comingCalendar, thatDay);
	}

	@Override
	public String getStringTargetDate() {
		SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.add_date_string), locale);
		return fmt.format(comingCalendar.getTime());
	}

	@Override
	public boolean isRemindTask() {
		return false;
	}

	@Override
	public boolean isOverEndTime(Calendar thatDay) {
		return false;
	}

	@Override
	public boolean isEndTime(Calendar thatDay) {
		// A null day gives false here, unlike isAlarmDay, which treats null as today.
		if (thatDay == null)
			return false;
		else
			return isSameDay(thatDay, comingCalendar);
	}

	@Override
	public boolean hasNoEndTime() {
		return false;
	}

	/**
	 * birth date, "" when the year is unknown.
	 */
	@Override
	public String getStringBaseDate() {
		String rtnString = "";
		if(!hasYear()){
			rtnString = "";
		}
		else if(!startDate.isLunar()){
			rtnString = String.format(locale, context.getString(R.string.task_birth_full_date), startDate.getYear(), startDate.getMonth(), startDate.getDay());
			rtnString += " (음력)";
		}
		else{
			SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.add_date_string), locale);
			rtnString = fmt.format(birthCalendar.getTime());
		}
		return rtnString;
	}

	/**
	 * days since birth, the birth day being day 1. -1 when the year is unknown.
	 */
	@Override
	public int getCountDayFromStart(Calendar thatDay) {
		if(!hasYear())
			return -1;
		if(thatDay == null && ddayFromStart != -9999999)
			return ddayFromStart;
		long fromTime = (thatDay == null) ? getCurrentTime() : thatDay.getTimeInMillis();
		// The birth day counts as day 1: born on the 1st and counted on the 3rd gives 2 + 1 = 3.
		// Math.round absorbs an hour's daylight-saving shift between the two midnights.
		int count = (int) Math.round((getTimeWithoutHour(fromTime) - getTimeWithoutHour(birthCalendar.getTimeInMillis())) / 86400000.0) + 1;
		if(thatDay == null)
			ddayFromStart = count;
		return count;
	}

	@Override
	public ArrayList<Long> getAheadTime() {
		// Returns the task's own list, so a caller's changes affect later alarm calculations.
		return aheadAlertDayList;
	}

	@Override
	public String getTitleWithDDay() {
		return getTitle();
	}

	@Override
	public Calendar getStartTime() {
		return birthCalendar;
	}

	@Override
	public Calendar getEndTime() {
		return comingCalendar;
	}

	@Override
	public DateSave getStartDate() {
		return startDate;
	}

	@Override
	public DateSave getEndDate() {
		return endDate;
	}
}
