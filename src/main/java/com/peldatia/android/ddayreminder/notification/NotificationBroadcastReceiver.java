/*
 * Handles the buttons on a reminder notification. It reads the task index from the intent, removes
 * that notification, then leaves, deletes or completes the task according to the action, and
 * finally re-registers the alarms.
 */
package com.peldatia.android.ddayreminder.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatia.android.ddayreminder.alarm.ReminderAlarm;
import com.peldatia.android.ddayreminder.task.BaseTask;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationBroadcastReceiver";
	public static final String ACTION_SNOOZE = "com.peldatia.android.ddayreminder.notification.ACTION.snooze";
	public static final String ACTION_DELETE = "com.peldatia.android.ddayreminder.notification.ACTION.cancel";
	public static final String ACTION_OK = "com.peldatia.android.ddayreminder.notification.ACTION.ok";
	/**
	 * Default for a missing "index" extra; onReceive then returns without touching notifications
	 * or alarms.
	 */
	public static final int ERROR_INDEX = -1;
	
	private int taskType = -1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			return;
		}
		int index = intent.getIntExtra("index", ERROR_INDEX);
		
		if(index == ERROR_INDEX){
			return;
		}
		Log.d(TAG, "onReceive index : " + index);
		NotificationService noti = new NotificationService(context);
		// Removal happens before the action is checked, so the notification disappears for any
		// action.
		noti.removeNotification(index);
		
		final String action = intent.getAction();
        if (action.equals(ACTION_SNOOZE)) {
        	// snooze leaves the task as it is
        } else if (action.equals(ACTION_DELETE)) {
        	BaseTask.deleteTaskFromDB(context, index);
         } else if (action.equals(ACTION_OK)) {
        	 BaseTask task = BaseTask.findTask(context, index);
        	 if(task == null) return;
        	 BaseTask.updateRemindTime(context, index, -99999999999999999l);// remindTime을 손봐둠.
        	 // Only all-day tasks are also marked checked.
        	 if(task.isAlldayEvent()){
        		 BaseTask.updateCheckTrue(context, index);
        	 }
        	 taskType = task.getType();
        	 // Remind-type tasks already past their end time are deleted outright rather than
        	 // kept.
        	 if(BaseTask.isRemindTask(taskType)){
        	 		if(task.isOverEndTime(null)){
        	 			BaseTask.deleteTaskFromDB(context, index);
        	 		}
        	 }
        	
         }
        
        // Runs after every action, snooze included, so alarms reflect the updated task list.
        ReminderAlarm.getInstance(context).registInitAlarm();
		
	}

}
