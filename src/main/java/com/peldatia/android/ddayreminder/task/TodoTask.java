/*
 * Models a to-do item that may carry an end day, an optional remind time and a list of
 * advance-alert offsets, and answers the date, countdown and alarm questions asked through
 * BaseTask. The value -99999999999999999L marks an unset end time, remind time, remaining time or
 * next alarm, so every method tests for it before doing arithmetic. getRemainTime and
 * getNearAlarmTime store their results in the inherited remainTime and nearAlarmTime fields and
 * return those stored values on later calls. getCountDayFromStart builds on getRemainTime, and
 * isEndTime builds on getNearAlarmTime.
 */
package com.peldatia.android.ddayreminder.task;

import android.content.Context;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.lunar.DateSave;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TodoTask extends BaseTask {
	private static final String TAG = "TodoTask";
	/**
	 * Holds the due moment; stays at the unset marker when the task has no end.
	 */
	private Calendar endTime = Calendar.getInstance();
	/**
	 * When set, it takes the place of endTime for display and for alarm-day checks, and it wins in
	 * the countdown when it is later.
	 */
	private Calendar remindTime = Calendar.getInstance();
	private boolean allDay = false;
	/**
	 * Offsets in milliseconds before the end time at which early alerts fire, parsed from a
	 * colon-separated string.
	 */
	private ArrayList<Long> aheadAlertTimeList = new ArrayList<Long>();

	/**
	 * 해야 할 일에 대한 인스턴스 생성 endTime이 없는 task를 만들 때 사용. 사용자가 입력한 시간이 없다.
	 * **/
	public TodoTask(long index, int type, String title, String memo,
			String check, Context context, String noti_fix) {
		super(index, type, title, memo, Boolean.parseBoolean(check), context,
				noti_fix);
		// Both times get the unset marker, so hasNoEndTime returns true and the date and alarm
		// methods fall back to their empty results.
		endTime.setTimeInMillis(-99999999999999999L);
		remindTime.setTimeInMillis(-99999999999999999L);
	}

	/**
	 * DB에서 읽은 데이터로 일정을 만든다.
	 * **/
	public TodoTask(long index, int type, String title, String memo,
			String endTime, String allDay, long remindTime,
			String aheadAlarmList, String check, Context context,
			String noti_fix) {
		super(index, type, title, memo, Boolean.parseBoolean(check), context,
				noti_fix);
		// Sets endDate, startDate and endTime from the stored date string before the remind time
		// is applied.
		setDateStringFromDB(endTime);
		this.remindTime.setTimeInMillis(remindTime);
		this.allDay = Boolean.parseBoolean(allDay);
		setAheadAlarmTimeList(aheadAlarmList);
	}

	/**
	 * 날짜를 세팅한다. 시, 분, 초를 제외한 나머지 시간을 yy:mm:dd 형태로 저장해 놓은 문자열을 보고 TodoTask의 endTime에
	 * Calendar로 저장한다.
	 * **/
	private boolean setDateStringFromDB(String timeString) {
		boolean result = true;
		String[] tmp = timeString.split(":");
		// Only a three-part string is used; any other shape leaves endDate and endTime untouched
		// and returns false.
		if (tmp.length == 3) {
			endDate = new DateSave(Integer.parseInt(tmp[0]),
					Integer.parseInt(tmp[1]), Integer.parseInt(tmp[2]));
			// A to-do has no start, so startDate gets -1 in every field.
			startDate = new DateSave(-1, -1, -1);
			endTime = endDate.getSundate();
		} else {
			result = false;
		}
		return result;
	}

	private void setAheadAlarmTimeList(String aheadAlarmList) {
		// An empty string yields an empty list; otherwise every colon-separated part must parse as
		// a long or parseLong throws.
		if (!(aheadAlarmList.length() == 0)) {
			String[] tmp = aheadAlarmList.split(":");
			for (String t : tmp) {
				aheadAlertTimeList.add(Long.parseLong(t));
			}
		}
	}

	@Override
	public boolean hasNoEndTime() {
		return (endTime.getTimeInMillis() == -99999999999999999L)? true : false;
	}

	/**
	 * 1. hasEndTime == false : "" 2. remindTime != null: remindTime이 기준 날짜 3.
	 * false : endTime을 기준 날짜로. 4. true / false에 따라 표시 format 다름
	 * **/
	@Override
	public String getStringTargetDate() {
		String s;
		Calendar tgtCal;
		// No end time gives an empty string, whatever remindTime holds.
		if (endTime.getTimeInMillis() == -99999999999999999L) {
			s = "";
		} else {
			if (remindTime.getTimeInMillis() == -99999999999999999L) {
				tgtCal = endTime;
			} else {
				tgtCal = remindTime;
			}
			// All-day tasks use the date-only pattern, the others the pattern that includes the
			// time.
			if (allDay) {
				SimpleDateFormat fmt = new SimpleDateFormat(
						context.getString(R.string.add_date_string), locale);
				s = fmt.format(tgtCal.getTime());
			} else {
				SimpleDateFormat fmt = new SimpleDateFormat(
						context.getString(R.string.add_date_string_with_time),
						locale);
				s = fmt.format(tgtCal.getTime());
			}
		}
		return s;
	}

	/**
	 * thatDay(없으면 오늘 0시)부터 endTime까지 남은 시간을 구한다. remindTime이 더 늦으면 remindTime을
	 * 기준으로 한다. 구한 값은 remainTime에 저장된다.
	 * **/
	@Override
	public long getRemainTime(Calendar thatDay) {
		long result = 0;
		if (endTime.getTimeInMillis() != -99999999999999999L) {
			long tgtTime, endMillis, remindMillis;
			// A null day reuses the stored remaining time when one exists; an explicit day always
			// recomputes and overwrites it.
			if (thatDay == null) {
				if (remainTime != -99999999999999999L) {
					result = remainTime;
				} else {
					tgtTime = getCurrentTime();
					// The count starts at midnight of today, so a timed task due at 15:00 today
					// gives 15 hours even when it is already past noon.
					tgtTime = getTimeWithoutHour(tgtTime);
					endMillis = endTime.getTimeInMillis();
					remindMillis = remindTime.getTimeInMillis();

					// The later of the end and remind times is the target; an unset remind time
					// never replaces the end.
					if (remindMillis != -99999999999999999L
							&& remindMillis > endMillis) {
						endMillis = remindTime.getTimeInMillis();
					}
					if (allDay) {
						tgtTime = getTimeWithoutHour(tgtTime);
						endMillis = getTimeWithoutHour(endMillis);
						// All-day results are 0 on the same day, the whole-day difference when the
						// end is ahead, or -1 once it has passed; for example, an end two days
						// after today gives 172800000.
						if (isSameDay(tgtTime, endMillis)) {
							remainTime = 0;
							result = remainTime;
						} else if (endMillis > tgtTime) {
							remainTime = endMillis - tgtTime;
							result = remainTime;
						} else {
							remainTime = -1;
							result = remainTime;
						}
					} else {
						// Timed tasks return the signed difference, which turns negative once the
						// end has passed.
						remainTime = endMillis - tgtTime;
						result = remainTime;
					}
				}
			} else {
				tgtTime = thatDay.getTimeInMillis();
				endMillis = endTime.getTimeInMillis();
				remindMillis = remindTime.getTimeInMillis();

				if (remindMillis != -99999999999999999L
						&& remindMillis > endMillis) {
					endMillis = remindTime.getTimeInMillis();
				}
				if (allDay) {
					tgtTime = getTimeWithoutHour(tgtTime);
					endMillis = getTimeWithoutHour(endMillis);
					if (isSameDay(tgtTime, endMillis)) {
						remainTime = 0;
						result = remainTime;
					} else if (endMillis > tgtTime) {
						remainTime = endMillis - tgtTime;
						result = remainTime;
					} else {
						remainTime = -1;
						result = remainTime;
					}
				} else {
					remainTime = endMillis - tgtTime;
					result = remainTime;
				}
			}
		}
		return result;
	}

	/**
	 * 다음 알람이 울리는 시간을 구한다. getRemainTime 함수와 약간 비슷하다.
	 * **/
	@Override
	public long getNearAlarmTime(Calendar thatDay) {
		long rTime;
		if (endTime.getTimeInMillis() == -99999999999999999L) {
			rTime = 0;
		} else {
			if (nearAlarmTime != -99999999999999999L) {
				rTime = nearAlarmTime;
			} else {
				// A set remind time is the next alarm by itself, and the advance-alert list is not
				// consulted.
				rTime = remindTime.getTimeInMillis();
				if (rTime == -99999999999999999L) {
					long tgtTime, comingAlertTime, returnTime, aheadDayTime;
					comingAlertTime = endTime.getTimeInMillis();
					returnTime = comingAlertTime;
					if (thatDay == null) {
						tgtTime = getCurrentTime();
					} else {
						tgtTime = thatDay.getTimeInMillis();
					}
					// All-day tasks compare whole days, so the end and the reference point are
					// both cut to midnight before the offsets are applied.
					if (allDay) {
						comingAlertTime = getTimeWithoutHour(comingAlertTime);
						returnTime = getTimeWithoutHour(returnTime);
						tgtTime = getTimeWithoutHour(tgtTime);
					}
					// Keeps the earliest advance alert that is positive, not before the reference
					// point and earlier than the end; with the end on day D and an offset of
					// 86400000, the alert lands on day D-1 as long as that day has not gone by.
					for (Long time : aheadAlertTimeList) {
						aheadDayTime = comingAlertTime - time;
						if (aheadDayTime > 0 && (aheadDayTime - tgtTime) >= 0
								&& aheadDayTime < returnTime) {
							returnTime = aheadDayTime;
						}
					}
					// The choice is stored whatever day was passed, so later calls return it
					// without recomputing.
					nearAlarmTime = returnTime;
					rTime = nearAlarmTime;
				}
				nearAlarmTime = rTime;
			}
		}
		return rTime;
	}

	/**
	 * remindTime이 있으면 그 날과, 없으면 endTime의 날과 같은 날인지 비교한다.
	 * **/
	@Override
	public boolean isAlarmDay(Calendar thatDay) {
		if (thatDay == null)
			thatDay = Calendar.getInstance();
		if (remindTime.getTimeInMillis() != -99999999999999999L) {
			return isSameDay(remindTime, thatDay);
		} else {
			return isSameDay(endTime, thatDay);
		}
	}

	@Override
	public boolean needAlert() {
		boolean result = false;
		// Check and all-day together never alert; in any other case the result is true exactly
		// when an end time is set.
		if (!check || (check && !allDay)) {
			if(endTime.getTimeInMillis() == -99999999999999999L)
				return false;
			if (this.allDay && remindTime.getTimeInMillis() == -99999999999999999L ) {
				if(allDay || endTime.getTimeInMillis() != -99999999999999999L)
					result = true;
			} else
				result = true;
		}
		return result;
	}

	@Override
	public boolean isAlldayEvent() {
		return allDay;
	}

	@Override
	public boolean isRemindTask() {
		return true;
	}

	@Override
	public boolean isOverEndTime(Calendar thatDay) {
		// A task with no end time counts as already over.
		boolean result = true;
		Calendar cal;
		if (endTime.getTimeInMillis() != -99999999999999999L) {
			if (thatDay == null) {
				cal = Calendar.getInstance();
			} else
				cal = thatDay;
			if (this.allDay) {
				// All-day tasks are over only from the end day onward, as the comparison is made
				// on midnights.
				if (getTimeWithoutHour(endTime.getTimeInMillis()) > getTimeWithoutHour(cal.getTimeInMillis())) {
					result = false;
				}
			} else {
				if (endTime.getTimeInMillis() > cal.getTimeInMillis()) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 다음 알람이 미리 알림이 아니라 endTime 또는 remindTime에 울리는 알람인지 리턴한다.
	 * **/
	@Override
	public boolean isEndTime(Calendar thatDay) {
		long endT = endTime.getTimeInMillis();
		// Cut to midnight to match the all-day value that getNearAlarmTime returns.
		if (allDay) {
			endT = getTimeWithoutHour(endT);
		}
		long nearT = getNearAlarmTime(thatDay);
		return (nearT == endT || nearT == remindTime.getTimeInMillis()) ? true
				: false;
	}

	@Override
	public String getStringBaseDate() {
		return getStringTargetDate();
	}

	@Override
	public int getCountDayFromStart(Calendar thatDay) {
		// Returns the stored count when one is present instead of recomputing.
		if (this.ddayFromStart != -9999999) {
			return this.ddayFromStart;
		}
		// Whole days from the remaining milliseconds, with integer division truncating toward
		// zero: 1.5 days left gives 1, and the all-day past value of -1 gives 0.
		this.ddayFromStart = (int) (getRemainTime(thatDay) / 86400000L);
		return this.ddayFromStart;
	}

	@Override
	public ArrayList<Long> getAheadTime() {
		// The task's own list is returned, so any change to it changes this task.
		return aheadAlertTimeList;
	}

	@Override
	public String getTitleWithDDay() {
		return getTitle();
	}

	@Override
	public Calendar getStartTime() {
		// A new calendar holding the unset marker, since a to-do has no start time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(-99999999999999999L);
		return cal;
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
