/*
 * Models a single-date countdown task whose target day comes from a stored "y:m:d" string,
 * optionally lunar, plus a colon-separated list of ahead-alert offsets. getRemainTime measures the
 * gap from the current time or a given day to the target, comparing the values after both pass
 * through getTimeWithoutHour, and caches the current-time result in remainTime. getNearAlarmTime
 * calls getRemainTime(null) first to drop past targets, then picks the earliest offset alarm not
 * before the reference day, with the same caching. getCountDayFromStart turns the remaining time
 * into a day count. The task has no end time: getEndTime returns a calendar at the sentinel
 * instant and isOverEndTime is always false.
 */
package com.peldatia.android.ddayreminder.task;

import android.content.Context;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.lunar.DateSave;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DDayTask extends BaseTask{
	
	/**
	 * Solar calendar of the target day, filled by setDateStringFromDB. It stays at the
	 * construction instant when the stored string does not split into three parts.
	 */
	private Calendar ddayCalendar;
	/**
	 * Each entry is subtracted from the target's millisecond value in getNearAlarmTime, so each is
	 * an offset in milliseconds before the target.
	 */
	private ArrayList<Long> aheadAlertDayList = new ArrayList<Long>();

	public DDayTask(long index, int type, String title,
			String memo, String dday, String aheadAlarmList, String check, Context context, boolean lunar, boolean leap, String noti_fix){
		super(index, type, title, memo, Boolean.parseBoolean(check), context, noti_fix);
		setDateStringFromDB(dday, lunar, leap);
		setAheadAlarmDayList(aheadAlarmList);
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
	public long getRemainTime(Calendar thatDay){
		
		long tgtTime;
		long ddayTime;
		
		// With no day given, a non-sentinel cached remainTime is returned at once. An explicit day
		// resets the cache to the sentinel, so the next null call recomputes.
		if(thatDay == null){
			tgtTime = getCurrentTime();
			if(remainTime != -99999999999999999L)
				return remainTime;
		}
		else{
			tgtTime = thatDay.getTimeInMillis();
			remainTime = -99999999999999999L;
		}
		ddayTime = ddayCalendar.getTimeInMillis();
		
		//cut time, compare by day only.
		tgtTime = getTimeWithoutHour(tgtTime);
		ddayTime = getTimeWithoutHour(ddayTime);

		// A result for an explicit day is returned without being stored.
		if(thatDay != null)
			return ddayTime - tgtTime;
		if(ddayTime == tgtTime){
			remainTime = 0L;
		}
		else
			remainTime = ddayTime - tgtTime;

		return remainTime;
	}

	@Override
	public long getNearAlarmTime(Calendar thatDay) {
		long tgtTime;
		long alarmTime = getTimeWithoutHour(ddayCalendar.getTimeInMillis());

		// A target already in the past has no alarm and yields -1.
		if (getRemainTime(null) < 0L)
			return -1L;

		//cut time, compare by day only.
		if(thatDay!= null){
			tgtTime = getTimeWithoutHour(thatDay.getTimeInMillis());
		}
		else{
			if(nearAlarmTime != -99999999999999999L)
				return nearAlarmTime;
			tgtTime = getTimeWithoutHour(getCurrentTime());
		}
		
		// alarmTime starts at the target day, so it is the result when no offset qualifies. For
		// example, with offsets of one and three days and a reference day two days before the
		// target, the three-day alarm falls before the reference and is skipped, so the one-day
		// alarm wins.
		for(Long day : aheadAlertDayList){
			long temp = getTimeWithoutHour(ddayCalendar.getTimeInMillis()) - day;
			if (temp < 0L)
				continue;
			else if (temp-tgtTime < 0L)
				continue;
			else if (temp < alarmTime)
				alarmTime = temp;
		}

		if(thatDay != null)
			return alarmTime;
		// Only the current-time result is cached.
		nearAlarmTime = alarmTime;
		return nearAlarmTime;
	}

	@Override
	public boolean isAlarmDay(Calendar thatDay) {
		if(thatDay == null)
			thatDay = Calendar.getInstance();
		return isSameDay(ddayCalendar, thatDay);
	}

	@Override
	public String getStringTargetDate() {
		SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.add_date_string), locale);
		return fmt.format(ddayCalendar.getTime());
	}

	private boolean setDateStringFromDB(String dday_db, boolean lunar, boolean leap){
		boolean result = false;
		ddayCalendar = Calendar.getInstance();

		// Expects "year:month:day". Any other shape leaves endDate and startDate as they were and
		// returns false.
		String[] tmp = dday_db.split(":");

		if(tmp.length == 3){
			endDate = new DateSave(Integer.parseInt(tmp[0]),Integer.parseInt(tmp[1]),Integer.parseInt(tmp[2]), lunar, leap, 0);
			ddayCalendar = endDate.getSundate();
			// The start date is a placeholder of -1 fields, because a countdown has only the
			// target date.
			startDate = new DateSave(-1, -1, -1);
			result = true;			
		}
		return result;
	}
	
	/**
	 * aheadAlertDayList set.
	 * @param aheadAlarmDayList format:"time1:time2:.."
	 */
	private void setAheadAlarmDayList(String aheadAlarmDayList){
		// An empty list adds nothing. A token that is not a number throws NumberFormatException.
		if(aheadAlarmDayList.length() != 0){
			String tmp[] = aheadAlarmDayList.split(":");
			for(String t : tmp){
				this.aheadAlertDayList.add(Long.parseLong(t));
			}
		}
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
		if (thatDay == null)
			return false;
		else
			return isSameDay(thatDay, ddayCalendar);
	}

	@Override
	public boolean hasNoEndTime() {
		return false;
	}

	@Override
	public String getStringBaseDate() {
		String rtnString;
		if(!endDate.isLunar()){
			String lunar = " (음력)";
			rtnString = String.format(locale,context.getString(R.string.task_birth_full_date), endDate.getYear(), endDate.getMonth(), endDate.getDay());
			rtnString += lunar;
		}
		else{
			SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.add_date_string), locale);
			rtnString = fmt.format(ddayCalendar.getTime());
		}
		return rtnString;
		
	}

	@Override
	public int getCountDayFromStart(Calendar thatDay) {
		// -9999999 marks "not computed". Once a count is stored, later calls return it whatever
		// day they pass.
		if(ddayFromStart != -9999999){
			return ddayFromStart;
		}
		else{
			//should same with a remaining days.
			ddayFromStart = (int) (getRemainTime(thatDay)/86400000L);
			
			// Past targets become a positive count shifted by one. For example, a remaining time
			// of -3 days gives -3, then abs(-4) = 4.
			if(ddayFromStart < 0){
				ddayFromStart = Math.abs(ddayFromStart -1);
			}
			return ddayFromStart;
		}
	}

	@Override
	public ArrayList<Long> getAheadTime() {
		return aheadAlertDayList;
	}

	
	@Override
	public String getTitleWithDDay(){
		return getTitle();
	}

	@Override
	public Calendar getStartTime() {
		return ddayCalendar;
	}

	@Override
	public Calendar getEndTime() {
		Calendar cal = Calendar.getInstance();
		// A fixed sentinel instant stands in for "no end time".
		cal.setTimeInMillis(-99999999999999999L);
		return cal;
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
