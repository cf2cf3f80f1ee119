/*
 * Schedules and dispatches the app's task reminder alarms through one receiver. On init, update,
 * date change, boot or timezone broadcasts it re-arms a daily midnight alarm (except on update),
 * refreshes the widget, scans every stored task into an alert list and arms an alarm for each
 * entry. Add and delete broadcasts arm or cancel the alarms of one task by its index. When a
 * task's confirm or remind alarm fires, it shows a notification for that task. The task field is
 * shared state: onReceive sets it before registNotification reads it, and registComingTask
 * overwrites it while scanning.
 */
package com.peldatia.android.ddayreminder.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.notification.NotificationService;
import com.peldatia.android.ddayreminder.task.BaseTask;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskAlarmBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_INIT = "com.peldatia.android.ddayreminder.ACTION_INIT";
    public static final String ACTION_ALARM_UPDATE = "com.peldatia.android.ddayreminder.ACTION_UPDATE";
    public static final String ACTION_ALARM_ADD = "com.peldatia.android.ddayreminder.ACTION_ADD";
    public static final String ACTION_ALARM_DEL = "com.peldatia.android.ddayreminder.ACTION_DEL";
    public static final String ACTION_ALARM_TASK_CONFIM =  "com.peldatia.android.ddayreminder.ACTION_CONFIRM";
    public static final String ACTION_ALARM_TASK_REMIND = "com.peldatia.android.ddayreminder.ACTION_REMIND";
    /**
     * Request code used by the activity's init alarm; alarmSet uses task indexes or their
     * negatives as request codes.
     */
    public static int ALARM_REQUEST_FROM_ACTIVITY = -1;

    private static final String TAG = "TaskAlarmBroadcastReceiver";
    /**
     * Default for a missing "index" extra, so a broadcast without one does nothing.
     */
    private static final int READ_FAIL_NUMBER = -1;
    /**
     * Filled only by registComingTask and drained by registAlarm(Context), so the two must run in
     * that order within one onReceive.
     */
    private ArrayList<BaseTask> alertList = new ArrayList<BaseTask>();
    private AlarmManager alarmManager = null;
    private Intent intent;
    private BaseTask task;

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = null;

        if (intent != null) {
            strAction = intent.getAction();
            Log.d(TAG, "onReceive() from " + intent.getAction());
        }
        if (strAction != null) {
            String type = intent.getType();
            Log.d(TAG, "action : " + strAction + ", type : " + type);

            // These actions all rebuild the whole alarm set from the database.
            if (strAction.equals(ACTION_ALARM_INIT) || strAction.equals(ACTION_ALARM_UPDATE)
                    || strAction.equals(Intent.ACTION_DATE_CHANGED) || strAction.equals(Intent.ACTION_BOOT_COMPLETED)
                    || strAction.equals(Intent.ACTION_TIMEZONE_CHANGED) ) {
                // ACTION_ALARM_UPDATE is what the repeating midnight alarm delivers, so it is not
                // armed again here.
                if (!strAction.equals(ACTION_ALARM_UPDATE)) {
                    dateChangeAlarmSet(context);
                }
                updateWidget(context);
                // Only the midnight update clears the daily check state before alarms are rebuilt.
                if( strAction.equals(ACTION_ALARM_UPDATE) ) {
                    registComingTask(context, true);
                } else {
                    registComingTask(context, false);
                }
                registAlarm(context);
                return;
            }

            // Remaining actions target one task, identified by the "index" extra.
            int index = intent.getExtras().getInt("index", READ_FAIL_NUMBER);
            if (index != READ_FAIL_NUMBER) {
                if( strAction.equals(ACTION_ALARM_ADD) ) {
                    registAlarm(context, index);
                } else if( strAction.equals(ACTION_ALARM_DEL) ) {
                    delTaskAlarm(context, index);
                } else {
                    // Stored in the field because registNotification reads the task from it
                    // instead of taking a parameter.
                    task = BaseTask.findTask(context, index);
                    if(task != null) {
                        registNotification(context, strAction, index);
                    }
                }
            }
        }
    }

    private void updateWidget(Context context) {
        Intent i = new Intent("com.peldatia.android.ddayreminder.APPWIDGET_UPDATE");
        context.sendBroadcast(i);
    }

    /**
     * Both branches build the same text (title with D-day plus remaining days, target date as
     * body) and differ only in the notification kind passed.
     */
    private void registNotification(Context context, String strAction, int index) {
        if( strAction.equals(ACTION_ALARM_TASK_CONFIM) ) {
            NotificationService notiservice = new NotificationService(context);
            notiservice.showNotification( task.getTitleWithDDay() + " "
                                            + BaseTask.getRemainDayForNotification(context, task),
                    task.getStringTargetDate(), task.getIndex(), task.getType(), NotificationService.NOTIFICATION_CHECK );
        } else if( strAction.equals(ACTION_ALARM_TASK_REMIND) ) {
            NotificationService notiservice = new NotificationService(context);
            notiservice.showNotification( task.getTitleWithDDay() + " "
                            + BaseTask.getRemainDayForNotification(context, task),
                    task.getStringTargetDate(), task.getIndex(), task.getType(), NotificationService.NOTIFICATION_REMIND );
        }
    }

    /**
     * PendingIntent matching ignores extras, so rebuilding the intent with the same action and
     * request code finds the alarms set by alarmSet for this index; both the confirm and remind
     * alarms are cancelled, then any shown notification is removed.
     */
    private void delTaskAlarm(Context context, int index) {
        AlarmManager mgr = getAlarmManager(context);
        Intent intent = new Intent(context, TaskAlarmBroadcastReceiver.class);
        intent.setAction(ACTION_ALARM_TASK_CONFIM);
        mgr.cancel(PendingIntent.getBroadcast(context, index, intent, 0));
        intent.setAction(ACTION_ALARM_TASK_REMIND);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index, intent, 0);
        mgr.cancel(pendingIntent);
        NotificationService mNotiservice = new NotificationService(context);
        mNotiservice.removeNotification(index);
    }

    /**
     * Caches the system service for the life of this receiver object.
     */
    private AlarmManager getAlarmManager(Context context) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    private void registAlarm(Context context, int index) {
        BaseTask task = BaseTask.findTask( context, index );
        if( task != null ) {
            checkAndRegistAlarm(context, task);
        }
    }

    private void registAlarm(Context context) {
        for( BaseTask task : alertList ) {
            checkAndRegistAlarm(context, task);
        }
    }

    /**
     * Only unchecked tasks, or tasks with a pinned notification, get alarms.
     */
    private void checkAndRegistAlarm(Context context, BaseTask task) {
        if( task != null ) {
            long tgtTime = 0;
            int alarmType = AlarmManager.RTC_WAKEUP;
            int tgtIdx = task.getIndex();

            if( !task.isCheck() || task.getNotiFix() ) {
                // A remind task still within its end time gets a remind alarm; all-day events use
                // RTC so they do not wake the device.
                if (task.isRemindTask() && task.isEndTime(null)) {
                    tgtTime = task.getNearAlarmTime(null);
                    if (task.isAlldayEvent()) {
                        alarmType = AlarmManager.RTC;
                    } else {
                        alarmType = AlarmManager.RTC_WAKEUP;
                    }
                    alarmSet(context, ACTION_ALARM_TASK_REMIND, alarmType, tgtIdx, tgtTime);
                } else {
                    // A pinned task also gets an alarm at time 0, which is already past and so
                    // fires at once.
                    if (task.getNotiFix()) {
                        alarmSet(context, ACTION_ALARM_TASK_CONFIM, AlarmManager.RTC_WAKEUP, tgtIdx, 0);
                    }
                    tgtTime = task.getNearAlarmTime(null);
                    alarmSet(context, ACTION_ALARM_TASK_CONFIM, AlarmManager.RTC_WAKEUP, tgtIdx, tgtTime);
                }
            }
        }
    }

    /**
     * Arms a daily repeating update alarm at the coming midnight; for example, at 14:30 on day 3
     * the calendar moves to day 4 and is truncated to 00:00:00.000.
     */
    private void dateChangeAlarmSet(Context context) {
        AlarmManager mgr = getAlarmManager(context);
        intent = new Intent(context, TaskAlarmBroadcastReceiver.class);
        intent.setAction(ACTION_ALARM_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        long nextMidnightTime;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        nextMidnightTime = cal.getTimeInMillis();

        // 이전에 등록된 중복 해소를 위해 cancel 한다.
        mgr.cancel(pendingIntent);
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, nextMidnightTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * The intent object is kept in a field and replaced on each call.
     */
    private void alarmSet(Context context, String alarm_action, int alarmType, int tgtIdx, long tgtTime) {
        AlarmManager mgr = getAlarmManager(context);
        intent = new Intent(context, TaskAlarmBroadcastReceiver.class);
        intent.setAction(alarm_action);
        intent.putExtra("index", tgtIdx);
        // 시간 0 의 즉시 알람(알림 고정)은 뒤이어 등록하는 같은 일정의 알람에 취소되지 않게 request code 를 따로 쓴다.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tgtTime == 0 ? -tgtIdx : tgtIdx, intent, 0);

        // 중복 등록을 막기위해 미리 cancel 하고 등록한다.
        mgr.cancel(pendingIntent);
        mgr.set(alarmType, tgtTime, pendingIntent);
    }

    /**
     * Walks every task row; with checkReset the check flag is cleared both in the database and on
     * the loaded object, so checkAndRegistAlarm then treats the task as unchecked.
     */
    private void registComingTask(Context context, boolean checkReset) {
        TaskDBHandler dbHandler = TaskDBHandler.open(context);
        Cursor cc = dbHandler.select();
        while (cc.moveToNext()) {
            task = TaskDBHandler.loadTaskFromDB(cc);
            if( checkReset ) {
                int taskType = task.getType();
                // 타입 2, 4 는 check 를 초기화하지 않는다.
                if (taskType != 2 && taskType != 4) {
                    BaseTask.updateCheckFalse(context, task.getIndex());
                    task.setCheck(false);
                }
            }
            // The same nearest alarm time decides membership: it must fall today and the task must
            // need an alert, unless the notification is pinned, which always qualifies.
            long t = task.getNearAlarmTime(null);
            if( task.getNotiFix() ) {
                Log.d(TAG, "noti on");
            }
            if ((BaseTask.isToday(t) && task.needAlert())
                    || task.getNotiFix()) {
                alertList.add(task);
            }
        }
        // Cursor and handler are closed only after the loop, since each row is read while
        // iterating.
        cc.close();
        dbHandler.close();
    }

}
