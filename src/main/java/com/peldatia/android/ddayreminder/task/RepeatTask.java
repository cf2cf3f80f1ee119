/*
 * Models a task that can repeat daily, weekly, on chosen weekdays, monthly, yearly, every 100 or
 * 1000 days, or on a combined yearly/100-day schedule. It is built from stored start and end date
 * strings, a remind time and an ahead-alarm list. The constructor parses the dates and then
 * computes nextTgtTime through getComingTgtTime. That method chooses the start, remind or end
 * time, or steps through repetitions with findNextRepeatTime and getNextRepeatTime.
 * getNextRepeatTime also records in comingEventType which kind of event comes next, which the
 * title builders read. The remain-time, alarm and day-count methods compare values after
 * getTimeWithoutHour and cache results in base-class fields that use sentinel values.
 */
package com.peldatia.android.ddayreminder.task;

import android.content.Context;
import android.util.Log;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.lunar.DateSave;
import com.peldatia.android.ddayreminder.lunar.LunarDatetimeFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RepeatTask extends BaseTask {
	private final static String TAG = null;
	
	public final static int REPEAT_NONE = 0;
	public final static int REPEAT_END = 0xF000;
	
	/**
	 * These are bit values, so REPEAT_YEAR | REPEAT_100 (0x0060) forms the separate combined case
	 * handled in getNextRepeatTime.
	 */
	public final static int REPEAT_DAY = 0x0002;
	public final static int REPEAT_WEEK = 0x0008;
	public final static int REPEAT_WEEK_DAYS = 0x0004;
	public final static int REPEAT_MONTH = 0x0010;
	public final static int REPEAT_YEAR = 0x0040;
	public final static int REPEAT_100 = 0x0020;
	public final static int REPEAT_1000 = 0x0080;

	/**
	 * Weekday flags run from Monday at bit 0 to Sunday at bit 6. With REPEAT_WEEK_DAYS they are
	 * ORed into repeatVal.
	 */
	public final static int DAY_MON = 0x00001;
	public final static int DAY_TUE = 0x00002;
	public final static int DAY_WED = 0x00004;
	public final static int DAY_THU = 0x00008;
	public final static int DAY_FRI = 0x00010;
	public final static int DAY_SAT = 0x00020;
	public final static int DAY_SUN = 0x00040;
	
	private Calendar startTime = Calendar.getInstance();
	private Calendar endTime = Calendar.getInstance();
	private Calendar remindTime = Calendar.getInstance();

	private Calendar nextTgtTime = Calendar.getInstance();
	private ArrayList<Long> aheadAlertTime = new ArrayList<Long>();
	private boolean allDay = false;
	private int repeatType = -1;
	private int repeatVal = -1;
	private boolean lunarType=false;
	private boolean leapMonth=false;
	/**
	 * Set by every getNextRepeatTime call. It stays 0 when no repeat step has run, so the title
	 * builders then fall to their ordinary branch.
	 */
	private int comingEventType = 0;

	public RepeatTask(long index, int type, String title, String memo, String start_db, String end_db, String allDay,
			long remindTime, String aheadAlarmList, int repeatType, int repeatVal, 
			String check, boolean lunar, boolean leap, String extra, Context cont, String noti_fix){
		super(index, type, title, memo, Boolean.parseBoolean(check), cont, noti_fix);
		setStartDateStringFromDB(start_db, lunar, leap);
		setEndDateStringFromDB(end_db, lunar, leap);
		if(lunar){ startTime = startDate.getSundate(); }
		else {startTime = startDate.getSundate();};
		// Requires end_db to split into three parts, since endDate is used directly here.
		endDate.setType(DateSave.END_TYPE);
		endTime = endDate.getSundate();
		this.remindTime.setTimeInMillis(remindTime);
		this.lunarType = lunar;
		this.leapMonth = leap;
		this.allDay = Boolean.parseBoolean(allDay);
		setAheadAlarmTimeList(aheadAlarmList);
		this.repeatType = repeatType;
		this.repeatVal = repeatVal;
		
		// Must come last, because getComingTgtTime reads every field set above.
		nextTgtTime = getComingTgtTime();
	}

	private boolean setStartDateStringFromDB(String bd, boolean lunar, boolean leap){
		String[] tmp = bd.split(":");
		int weekDays = 0;
		if(tmp.length == 3){
			// A day part ending in a lowercase letter carries a three-character weekday code. That
			// code is converted by DateSave.convertStringToNumber and stripped off before parsing
			// the number.
			if(tmp[2].matches(".*[a-z]")){
				weekDays = DateSave.convertStringToNumber(tmp[2].substring(tmp[2].length()-3));
				tmp[2] = tmp[2].substring(0, tmp[2].length()-3);
			}
			startDate = new DateSave(Integer.parseInt(tmp[0]),Integer.parseInt(tmp[1]),Integer.parseInt(tmp[2]), lunar, leap, weekDays);
		}
		else
			startDate = null;
		return true;
	}

	private boolean setEndDateStringFromDB(String bd, boolean lunar, boolean leap){
		String[] tmp = bd.split(":");
		if(tmp.length == 3){
			endDate = new DateSave(Integer.parseInt(tmp[0]),Integer.parseInt(tmp[1]),Integer.parseInt(tmp[2]), lunar, leap, 0);
		}
		else
			endDate = null;
		return true;
	}

	public int getRepeatType(){
		return repeatType;
	}

	public String getTitleMeet(){
		int val;
		String result;
		if(comingEventType == REPEAT_100){
			// The start day counts as day 1, so a gap of 99 days gives (99 + 100) / 100 * 100 =
			// 100, and a gap of 199 days gives 200.
			val = (int) (Math.floor(((((getTimeWithoutHour(nextTgtTime.getTimeInMillis()) - getTimeWithoutHour(startTime.getTimeInMillis())) / 86400000L + 100) / 100)) * 100));
			result = String.format(context.getString(R.string.task_meet_day), title, val);
		}
		else if(comingEventType == REPEAT_YEAR){
			val = nextTgtTime.get(Calendar.YEAR) - startTime.get(Calendar.YEAR);
			if(val == 1)
				result = String.format(context.getString(R.string.task_meet_year), title , val);
			else
				result = String.format(context.getString(R.string.task_meet_years), title , val);
		}
		else{
			result = String.format(context.getString(R.string.task_meet_ordinary), title);
		}
		return result;
	}
	
	public String getTitleAnni(){
		int val;
		String result;
		if(comingEventType == REPEAT_100){
			val = (int) (Math.floor(((((getTimeWithoutHour(nextTgtTime.getTimeInMillis()) - getTimeWithoutHour(startTime.getTimeInMillis())) / 86400000L + 100) / 100)) * 100));
			result = String.format(context.getString(R.string.task_anniversary_day), title, val);
		}
		else if(comingEventType == REPEAT_YEAR){
			val = nextTgtTime.get(Calendar.YEAR) - startTime.get(Calendar.YEAR);
			result = String.format(context.getString(R.string.task_anniversary_year), title , val);
		}
		else{
			result = title;
		}
		return result;
	}
	
	private Calendar getComingTgtTime(){
		// Sentinels for "not set" and "no end". For all-day tasks they pass through
		// getTimeWithoutHour too, so they still match truncated values.
		long nothing = -99999999999999999L; //didn't set
		long end = 99999999999999999L; //no end
		
		Calendar cur = Calendar.getInstance();//now
		long curMillis = cur.getTimeInMillis();
		
		//	일정 시작일				
		long startMillis = 0l;
		if(!lunarType)
			startMillis = startDate.getSundate().getTimeInMillis();
		else
			startMillis = startDate.getSundate().getTimeInMillis();
		
		long endMillis = endTime.getTimeInMillis();
		long remindMillis =remindTime.getTimeInMillis();

		
		if(allDay){
			curMillis = BaseTask.getTimeWithoutHour(curMillis);
			startMillis = BaseTask.getTimeWithoutHour(startMillis);
			endMillis = BaseTask.getTimeWithoutHour(endMillis);
			remindMillis = BaseTask.getTimeWithoutHour(remindMillis);
			end = BaseTask.getTimeWithoutHour(end);
			nothing = BaseTask.getTimeWithoutHour(nothing);
		}
		
		// curTime is not after startTime
		if(curMillis <= startMillis){
			// This shares the startTime object rather than copying it, so the truncation at the
			// bottom also changes startTime. The remind and end branches do the same with their
			// fields.
			nextTgtTime = startTime;
		}
		else{
			if (remindMillis != nothing){
				nextTgtTime = remindTime;
			}
			else{
				if(curMillis < endMillis){
					if(repeatType == REPEAT_NONE){
						if(endMillis == end){
							nextTgtTime = startTime;
						}
						else{
							nextTgtTime = endTime;
						}
					}
					else{
						if(repeatType == REPEAT_NONE || startMillis != nothing)
							nextTgtTime = findNextRepeatTime(cur, startMillis, endMillis);
						else
							Log.e(TAG, "impossible case, repeatType must set with start Time");
					}
				}
				else{
					nextTgtTime = endTime;
				}
			}
		}

		long withoutSecond = getTimeWithoutSecond(nextTgtTime.getTimeInMillis());
		nextTgtTime.setTimeInMillis(withoutSecond);
		return nextTgtTime;
		
	}
	
	private Calendar findNextRepeatTime(Calendar curCalendar, long startMillis, long endMillis){
		Calendar cal = Calendar.getInstance();//now
		// The loop steps until a candidate is on or after today, or it passes endMillis. The last
		// candidate is returned even if it lies past the end. For example, with a daily step of 2
		// and today five days after the start, it goes +2, +4, +6 and returns +6.
		long lastMillis = getTimeWithoutHour(startMillis);
		long curMillis = getTimeWithoutHour(curCalendar.getTimeInMillis());
		long gapMillis = startMillis - curMillis;
		
		while(lastMillis <= endMillis){
			if(gapMillis >= 0) break;

			lastMillis = getNextRepeatTime(lastMillis);
			gapMillis = lastMillis - curMillis;
		}
		
		cal.setTimeInMillis(lastMillis);
		return cal;
	}

	private long getNextRepeatTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Defaults to the plain repeat type; only the combined case overrides it.
		comingEventType = repeatType;

		switch(repeatType){
		case REPEAT_DAY:
			cal.add(Calendar.DAY_OF_YEAR, repeatVal);
			break;
		case REPEAT_WEEK :
			cal.add(Calendar.WEEK_OF_YEAR, repeatVal);
			break;
		case REPEAT_WEEK_DAYS://repeatVal holds the DAY_MON..DAY_SUN flags
			for(int i = 0; i < 7; i++){
				cal.add(Calendar.DAY_OF_YEAR, 1);
				// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 maps Monday to
				// 0 and Sunday to 6, matching the DAY_ flag bits. The loop advances at most seven
				// days.
				if((repeatVal & (DAY_MON << ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))) != 0) break;
			}
			break;
		case REPEAT_MONTH:
			cal.add(Calendar.MONTH, repeatVal);
			break;
		case REPEAT_100:
			// The first step from the start day adds 99 to reach day 100. Later steps add 100
			// each.
			cal.add(Calendar.DAY_OF_YEAR, time == getTimeWithoutHour(startTime.getTimeInMillis()) ? 99 : 100);//the start day is day 1
			break;
		case REPEAT_YEAR:
			if(!lunarType){
				cal = LunarDatetimeFactory.getNextLunarDayFromSolarDay(cal, leapMonth);
			}
			else{
				// This moves the year of the stored startDate itself, so each call advances it one
				// more year.
				if(startDate.getWeek() != 0){
					int year = startDate.getYear();
					startDate.setYear(year+1);
					cal = startDate.getSundate();
				}
				else
					cal.add(Calendar.YEAR, repeatVal);
			}
			break;
		case REPEAT_YEAR | REPEAT_100:
			Calendar dayCal = (Calendar) this.startTime.clone();
			// Finds the first 100k-th day strictly after time: start + 99, + 199, and so on.
			for(dayCal.add(Calendar.DAY_OF_YEAR, 99); getTimeWithoutHour(dayCal.getTimeInMillis()) <= time; dayCal.add(Calendar.DAY_OF_YEAR, 100));
			long limitTime = getTimeWithoutHour(dayCal.getTimeInMillis());//next 100*k-th day from the start day (day 1)
			
			Calendar tmpCal = Calendar.getInstance();
			// The anniversary in time's year, taken from a fresh calendar. If it is not after
			// time, the next year's anniversary is used.
			tmpCal.set(cal.get(Calendar.YEAR), this.startTime.get(Calendar.MONTH), this.startTime.get(Calendar.DAY_OF_MONTH));
			long anniversaryTime = getTimeWithoutHour(tmpCal.getTimeInMillis());
			if(anniversaryTime - time <= 0){
				tmpCal.add(Calendar.YEAR, 1);
				anniversaryTime = getTimeWithoutHour(tmpCal.getTimeInMillis());
			}
			
			// For example, with a start of Jan 1 and time of Mar 1, the 100th day (Apr 10) comes
			// before next Jan 1, so it wins. A tie goes to the anniversary.
			if(limitTime < anniversaryTime){//100days comes before anniversary
				cal.setTimeInMillis(limitTime);
				comingEventType = REPEAT_100;
			}
			else{
				cal.setTimeInMillis(anniversaryTime);
				comingEventType = REPEAT_YEAR;
			}
			break;
		case REPEAT_1000:
			cal.add(Calendar.DAY_OF_YEAR, 1000);
			break;
		}
		return cal.getTimeInMillis();
	}

	private void setAheadAlarmTimeList(String aheadAlarmList){
		if(aheadAlarmList.length() != 0){
			String tmp[] = aheadAlarmList.split(":");
			for(String t : tmp){
				long time = Long.parseLong(t);
				aheadAlertTime.add(time);
			}
		}
	}

	@Override
	public String getStringTargetDate(){
		String targetDate;
		// A zero instant is shown as an empty date.
		if(nextTgtTime.getTimeInMillis() == 0l){
			targetDate = "";
		}
		else{
			SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.add_date_string), locale);
			targetDate = fmt.format(nextTgtTime.getTime());
		}
		return targetDate;
	}


	@Override
	public long getRemainTime(Calendar thatDay) {  
		long tgtTime;
		long nextTime;
		long remindMillis;
		
		// Unlike an explicit day, a null day can return the cache. Both paths store into
		// remainTime, so a result for an explicit day is what a later null call returns.
		if(thatDay == null){
			tgtTime = getCurrentTime();
			if(remainTime != -99999999999999999L)
				return remainTime;
		}
		else{
			tgtTime = thatDay.getTimeInMillis();
		}
		nextTime = nextTgtTime.getTimeInMillis();
		remindMillis = remindTime.getTimeInMillis();
		// The later of the next target and a set remind time is used. For example, a remind time
		// two days after the target moves the countdown to that day.
		if(remindMillis != -99999999999999999L)
			if(remindMillis > nextTime)
				nextTime = remindMillis;
		
		//cut time, compare by day only.
		tgtTime = getTimeWithoutHour(tgtTime);
		nextTime = getTimeWithoutHour(nextTime);

		if(nextTime == tgtTime)
			remainTime = 0L;
		else
			remainTime = nextTime - tgtTime;

		return remainTime;
	}
	

	@Override
	public long getNearAlarmTime(Calendar thatDay) {
		long tgtTime;
		long nextTime = getTimeWithoutHour(nextTgtTime.getTimeInMillis());
		long alarmTime = nextTime;

		// This always checks against the current-time remaining value, not thatDay.
		if (getRemainTime(null) < 0L)
			return -1L;
		
		//cut time, compare by day only.
		if(thatDay == null){
			tgtTime = getTimeWithoutHour(getCurrentTime());
			if(nearAlarmTime != -99999999999999999L)
				return nearAlarmTime;
		}
		else{
			tgtTime = getTimeWithoutHour(thatDay.getTimeInMillis());
		}
		
		for(Long t : aheadAlertTime){
			long temp = nextTime - t;
			if (temp < 0L)
				continue;
			else if (temp-tgtTime < 0L)
				continue;
			else if (temp < alarmTime)
				alarmTime = temp;
		}

		// Stored for explicit days as well, so later null calls return this value.
		nearAlarmTime = alarmTime;
		return nearAlarmTime;
	}

	
	@Override
	public boolean isAlarmDay(Calendar thatDay) {
		if(thatDay == null)
			thatDay = Calendar.getInstance();
		return isSameDay(nextTgtTime, thatDay);
	}

	@Override
	public boolean needAlert() {
		// Returns false for checked all-day tasks and for non-repeating tasks whose end is the "no
		// end" sentinel. Every other case returns true.
		if (check && allDay)
			return false;
		else if(endTime.getTimeInMillis() == 99999999999999999L && repeatType == REPEAT_NONE)
			return false;
		else if (allDay && remindTime.getTimeInMillis() == -99999999999999999L && (allDay || endTime.getTimeInMillis() != 99999999999999999L || nextTgtTime.getTimeInMillis() != 99999999999999999L))
			return true;
		else
			return true;
	}

	@Override
	public boolean isAlldayEvent(){
		return allDay;
	}
	
	@Override
	public boolean isRemindTask() {
		return true;
	}

	@Override
	public boolean isOverEndTime(Calendar thatDay) {
		boolean result = false;
		// An end of 0 means no end. Only a non-repeating task then counts as over.
		if(endTime.getTimeInMillis() == 0L){
			if(repeatType == REPEAT_NONE)
				result = true;
		}
		else{
			Calendar cal;
			if(thatDay == null)
				cal = Calendar.getInstance();
			else
				cal = thatDay;
			// All-day tasks compare truncated days; others compare exact instants. Reaching the
			// end counts as over.
			if(allDay){
				if(BaseTask.getTimeWithoutHour(endTime.getTimeInMillis()) <= BaseTask.getTimeWithoutHour(cal.getTimeInMillis()))
					result = true;
			}
			else{
				if(endTime.getTimeInMillis() <= cal.getTimeInMillis())
					result = true;
			}
		}
		return result;
	}

	@Override
	public boolean isEndTime(Calendar thatDay) {

		long endT = endTime.getTimeInMillis();
		long nearT;
		if(allDay){
			endT = getTimeWithoutHour(endT);			
		}
		
		// getNearAlarmTime returns truncated days or -1, which is why the end is truncated for
		// all-day tasks before comparing.
		nearT = getNearAlarmTime(thatDay);
		return nearT == endT || nearT == remindTime.getTimeInMillis();
	}


	@Override
	public boolean hasNoEndTime() {
		return (endTime.getTimeInMillis() == 0L && repeatType == REPEAT_NONE); 
	}
	
	@Override
	public String getStringBaseDate(){
		String strBaseDate;
		// An empty cached string means not built yet. Once built, it is never rebuilt.
		if(this.strBaseDate.length() != 0)
			strBaseDate = this.strBaseDate;
		else{
			SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.add_date_string), locale);
			
			// Tasks of type 7, 3 or 8 show their next target date instead of the start date.
			if(type==7 ||type==3 || type==8 ){
				this.strBaseDate = fmt.format(nextTgtTime.getTime());
			}
			else{
				if(startTime.getTimeInMillis() != 0L){
					String lunar = "";
					if(!startDate.isLunar())
						lunar = " (음력)";
						this.strBaseDate = String.format(locale, context.getString(R.string.task_birth_full_date), startDate.getYear(), startDate.getMonth(), startDate.getDay());
						this.strBaseDate += lunar;
				}
				else
					this.strBaseDate = fmt.format(nextTgtTime.getTime());
			}
			strBaseDate = this.strBaseDate;
		}
		return strBaseDate;
	}
	
	
	@Override
	public int getCountDayFromStart(Calendar thatDay) {
		int count;
		// A zero start instant yields -1 without caching.
		if(startTime.getTimeInMillis() == 0L)
			count = -1;
		else if(this.ddayFromStart != -9999999)
			count = ddayFromStart;
		else{
			long fromTime;
			long sTime;
			long rtnTime;
			
			if(thatDay == null)
				fromTime = getCurrentTime();
			else
				fromTime = thatDay.getTimeInMillis();
			fromTime = getTimeWithoutHour(fromTime);
			
			if(type==7 || type==3 || type==8){
				sTime = getTimeWithoutHour(nextTgtTime.getTimeInMillis());
			}
			else{
				sTime = getTimeWithoutHour(startTime.getTimeInMillis()); 
			}
				
			rtnTime = fromTime - sTime;
			// The start day is day 1 and the day before is -1, so the count never yields 0. For
			// example, a gap of 0 gives 1, and a gap of -1 day gives -1.
			if(rtnTime >= 0L)
				ddayFromStart = (int)(rtnTime/86400000L)+1;
			else
				ddayFromStart = (int)(rtnTime/86400000L);
			count = ddayFromStart;
		}
		
		return count;
	}

	@Override
	public ArrayList<Long> getAheadTime() {
		return aheadAlertTime;
	}
	
	public int getRepeatValue(){
		return repeatVal;
	}
	
	@Override
	public String getTitleWithDDay(){		
		// Type 5 uses the anniversary wording and type 6 the meeting wording. Others show the bare
		// title.
		return type==5? getTitleAnni(): type==6? getTitleMeet():title;
	}
	
	@Override
	public Calendar getStartTime() {
		return startTime;
	}

	@Override
	public Calendar getEndTime() {
		return endTime;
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
