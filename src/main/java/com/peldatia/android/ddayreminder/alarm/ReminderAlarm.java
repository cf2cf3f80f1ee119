package com.peldatia.android.ddayreminder.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * @class name : reminderAlram<br/>
 * @description : singleTone 타입으로서 알람정보를 수정하거나 변경할 때 알람을 업데이트 해주는 클래스이다.<br/>
 *              일정의 등록, 수정, 삭제시에 등록되어 있는 알람 정보를 업데이트 해준다.<br>
 *              싱글톤 타입으로 되어 있으며 언제든지 어디서든 사용할 수 있다.<br/>
 */
public class ReminderAlarm {
    private static ReminderAlarm remiderAlarm;
    private Context context;
    private AlarmManager alarmManager;

    /**
     * static-method : getInstance(Context context)<br>
     *
     * @return remiderAlarm 싱글톤 타입 객체 주소 리턴
     */
    public static ReminderAlarm getInstance(Context context) {
        if (remiderAlarm == null) {
            remiderAlarm = new ReminderAlarm(context);
        }
        return remiderAlarm;
    }

    private ReminderAlarm(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * method : registInitAlarm()<br>
     *
     * <pre>
     * 알람 초기화 및 업데이트 함수
     *
     * 1초 후에 intent 를 보내도록 하여 {@link TaskAlarmBroadcastReceiver} 클래스에서
     * intent 를 받을 수 있도록 하고 알람을 등록한다.
     * </pre>
     */
    public void registInitAlarm() {
        Intent init_alarm = new Intent(context, TaskAlarmBroadcastReceiver.class);
        init_alarm.setAction(TaskAlarmBroadcastReceiver.ACTION_ALARM_INIT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, TaskAlarmBroadcastReceiver.ALARM_REQUEST_FROM_ACTIVITY, init_alarm, 0);
        alarmManager.set(AlarmManager.RTC,
                (System.currentTimeMillis() + 1000L), pendingIntent);
        registActivityUpdateAlarm();
    }

    /**
     * method : registActivityUpdateAlarm()<br>
     *
     * <pre>
     * {@link TaskAlarmBroadcastReceiver#ACTION_ALARM_INIT} 브로드캐스트를 보내
     * 등록되어 있는 알람을 리셋한다. 또한 다음 알람을 위해
     * 다음날의 자정시간에 알람을 맞춘다.
     * </pre>
     */
    public void registActivityUpdateAlarm() {
        Intent resetAlarm = new Intent(TaskAlarmBroadcastReceiver.ACTION_ALARM_INIT);
        context.sendBroadcast(resetAlarm);
    }
}
