/*
 * Holds a date as year, 1-based month and day, plus hour, minute, a weekday code and two flags,
 * and turns it into a java.util.Calendar for scheduling. When isLunar is false the date is
 * resolved through LunarDatetimeFactory; when it is true, plain Calendar arithmetic is used. A
 * year and month of -1 mark an open-ended date. A nonzero week makes day act as a week-of-month
 * ordinal that is combined with a weekday. getDateString and convertStringToNumber give the text
 * form of the date and of the weekday code.
 */
package com.peldatia.android.ddayreminder.lunar;

import com.peldatia.android.ddayreminder.task.BaseTask;

import java.util.Calendar;
import java.util.Locale;

public class DateSave {

	
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int min = 0;
    private boolean isLunar = true;
    private boolean isLeap = false;
    public static final boolean START_TYPE = true;
    public static final boolean END_TYPE = false;
    /**
     * Index 0 means no weekday. Indices 1 to 7 are the codes stored in week and appended by
     * getDateString, and they also index weekInt.
     */
    public static final String[] weekString = {"", "mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    /**
     * 0:None, 1:Mon, 2:Tue, 3:Wed, 4:Thu, 5:Fri, 6:Sat, 7:Sun
     */
    private static final int[] weekInt = {0, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
    private int week = 0;
    
    /**
     * Chooses which extreme getSundate returns for an open-ended date; set it through setType with
     * START_TYPE or END_TYPE.
     */
    private boolean isStartType = true;

    
    /**
     * Calendar.MONTH is zero-based, hence the +1; each conversion back to a Calendar subtracts 1
     * again.
     */
    public DateSave() {
        Calendar cal = Calendar.getInstance();
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DATE);
        this.week = 0;
        this.isLunar = true;
        this.isLeap = false;
    }

    public DateSave(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.week = 0;
        this.isLunar = true;
        this.isLeap = false;
    }

    public DateSave(int year, int month, int day, int week) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.week = week;
        this.isLunar = true;
        this.isLeap = false;
    }

    public DateSave(int year, int month, int day, boolean isLunar, boolean isLeap, int week) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = 0;
        this.min = 0;
        this.week = week;
        this.isLunar = isLunar;
        this.isLeap = isLeap;
    }
    
    /**
     * Copies the date and both flags, but week stays 0 and hour and minute stay 0, unlike
     * setDate(DateSave), which copies every field.
     */
    public DateSave(DateSave s) {
        this.year = s.getYear();
        this.month = s.getMonth();
        this.day = s.getDay();
        this.week = 0;
        this.isLunar = s.isLunar();
        this.isLeap = s.isLeap();
    }

    public DateSave(Calendar cal) {
        this(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    public DateSave(int year, int month, int day, int hour, int min, boolean isLunar, boolean isLeap, int week) {
        this(year, month, day, isLunar, isLeap, week);
        this.hour = hour;
        this.min = min;
    }

    /**
     * @return mm:dd or yyyy:mm:dd
     */
    public String getDateString() {
        String rtn;

        // Example: year -1, month 3, day 5 gives "3:5", and year 2020 gives "2020:3:5". With week
        // 2, either form gets "tue" appended, as in "3:5tue".
        if (year == -1 && month != -1) {
            rtn = String.format(Locale.US, "%d:%d", month, day);
        } else {
            rtn = String.format(Locale.US, "%d:%d:%d", year, month, day);
        }
        if(this.week != 0){
            rtn = String.format(Locale.US, "%s%s", rtn, weekString[this.week]);
        }

        return rtn;
    }
    public void setWeek(int week){
        this.week = week;
    }
    public int getWeek(){
        return this.week;
    }

    public void setDate(Calendar cal) {
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DATE);
    }
    
    public void setToday() {
        Calendar cal = Calendar.getInstance();
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH) + 1;
        this.day = cal.get(Calendar.DATE);
    }
    
    public void setType(boolean v){
    	isStartType = v;
    }

    public boolean isLeap() {
        return this.isLeap;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
    	
        // day is set to 1 first because getMaxDay builds a Calendar from the current day, and a
        // stale day such as 31 in a 30-day month would roll into the next month. Example: February
        // 2021 with day 31 is clamped to 28. When isLunar is false, no clamping happens.
        if(this.isLunar){
            this.day = 1;
            if(day > getMaxDay()){
            	day = getMaxDay();
            }
            
        }
        this.day = day;
    }

 

    public boolean isLunar() {
        return isLunar;
    }

    public void setLunar(boolean isLunar) {
        this.isLunar = isLunar;
    }

    /**
     * Compares only year, month and day. It returns -1 when this date is earlier than ds, 1 when
     * later and 0 when equal; time, week and flags are ignored. Example: 2020-5-1 against 2020-6-1
     * gives -1.
     */
    public int compare(DateSave ds) {
    	int rtn = -1;
        if (ds.getYear() > this.year) {
        	rtn = -1;
        } else if (ds.getYear() < this.year) {
            rtn = 1;
        } else {    //같은 년도
        	
            if (ds.getMonth() > this.month) {
            	rtn = -1;
            } else if (ds.getMonth() < this.month) {
            	rtn = 1;
            } else {    //같은 달
            	
                if (ds.getDay() > this.day) {
                	rtn = -1;
                } else if (ds.getDay() < this.day) {
                	rtn = 1;
                } else {    //같은 날
                	rtn = 0;
                }
            }
        }
        return rtn;
    }

    public void setDate(DateSave ds) {
        this.year = ds.getYear();
        this.month = ds.getMonth();
        this.day = ds.getDay();
        this.isLunar = ds.isLunar();
        this.isLeap = ds.isLeap();
        this.hour = ds.hour;
        this.min = ds.min;
        this.week = ds.week;
    }

    public int getMaxDay() {
        // Counts down from 30 until LunarDatetimeFactory accepts the day with leap set to false,
        // and returns that day as the month's last.
        if (!isLunar) {
			int i = 30;
			while (!LunarDatetimeFactory.validate(year, month, i, false)) {
				i--;
			}
			return i;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.set(this.year, this.month - 1, this.day);
            return cal.getActualMaximum(Calendar.DATE);
        }
    }
    
    public boolean isValid(){
    	if(isLunar){
    		return true;
    	}
    	return LunarDatetimeFactory.validate(year, month, day, isLeap);
    }

    public boolean isLeapMonth(){
    	return LunarDatetimeFactory.isLeapMonth(this.year, this.month);
    }
    
    /**
     * Ignores the stored year. It builds the date in the current year and, if that falls before
     * the value BaseTask.getTimeWithoutHour gives for now, rebuilds it in the following year, so
     * the result is the next occurrence.
     */
    public Calendar getComingSunDate(){
    	Calendar cal = Calendar.getInstance();
    	int year = cal.get(Calendar.YEAR);
        if (!this.isLunar) {
            cal = LunarDatetimeFactory.getLunarDay(year, this.month, this.day, this.isLeap);
        } else {
        	cal.set(year, this.month - 1, this.day, hour, min);
             if(this.week != 0){
            	 // When week is set, day picks the week of the month as day + 1, capped at the
            	 // month's last week, and weekInt supplies the weekday. Example: day 1 with week 2
            	 // gives the Tuesday of the second week.
            	 cal.set(Calendar.WEEK_OF_MONTH, Math.min(this.day + 1, cal.getActualMaximum(Calendar.WEEK_OF_MONTH)));
            	 cal.set(Calendar.DAY_OF_WEEK, weekInt[this.week]);
             }
        }
        if(cal.getTimeInMillis() < BaseTask.getTimeWithoutHour(System.currentTimeMillis())){
            if (!this.isLunar) {
                cal = LunarDatetimeFactory.getLunarDay(year+1, this.month, this.day, this.isLeap);
            } else {
            	cal.set(year + 1, this.month - 1, this.day, hour, min);
                 if(this.week != 0){
                	 int max = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
                	 int d = this.day;
                	 if(max > this.day + 1){
                		 d ++;
                	 }else {
						d = max;
					}
                	 cal.set(Calendar.DAY_OF_WEEK, weekInt[this.week]);
                	 cal.set(Calendar.WEEK_OF_MONTH, d);
                 }
            }
        }
    	
    	return cal;
    }
    
    
    public boolean isNoDate(){
    	return this.year == -1 && this.month == -1 && this.day == -1;
    }
    
    public Calendar getSundate(){
    	Calendar cal = Calendar.getInstance();
    	int borrowYear = this.year;
    	// Year and month both -1 mean no bound: a start date becomes a time far in the past and an
    	// end date a time far in the future.
    	if (this.year == -1 && this.month == -1) {
    		if(isStartType){
    			cal.setTimeInMillis(-99999999999999999l);
    		}else {
    			cal.setTimeInMillis(99999999999999999l);
			}
        }else if (!this.isLunar) {
			cal = LunarDatetimeFactory.getLunarDay(borrowYear, this.month, this.day, this.isLeap);
        } else {
            if (this.year == -1) {
            	cal.set(borrowYear, this.month - 1, this.day, hour, min);
            } else {
            	cal.set(this.year, this.month - 1, this.day, hour, min);
            }
            // Calendar.getInstance carries the current seconds and milliseconds. Clearing them
            // makes two conversions of the same date give the same millis. The
            // LunarDatetimeFactory branch returns that factory's Calendar unchanged.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if(this.week != 0){
            	int max = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
            	int d = this.day;
            	// Example: day 1 in a month with 5 weeks gives week 2, while day 4 or any larger
            	// day gives 5, the last week.
            	if(max > this.day + 1){
            		d ++;
            	}else {
					d = max;
				}
           	 	cal.set(Calendar.WEEK_OF_MONTH, d);
           	 	cal.set(Calendar.DAY_OF_WEEK, weekInt[this.week]);
            }
        }
    	return cal;
    }
    
    /**
     * Maps "mon" through "sun" to 1 through 7 by their position in weekString; an empty or
     * unrecognised string gives 0.
     */
    public static final int convertStringToNumber(String s){
    	int rtn = 0;
    	if(s.length() == 0){ return rtn;}
    	for(String temp : weekString){
    		if(temp.equals(s)){
    			return rtn;
    		}
    		rtn ++;
    	}
    	return 0;
    }
}
