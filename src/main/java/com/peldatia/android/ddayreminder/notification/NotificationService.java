/*
 * Shows and cancels ongoing reminder notifications, each keyed by its task index. showNotification
 * uses the index as both the notification id and the PendingIntent request code. So
 * removeNotification with the same index clears that notification, and a later call with that
 * index replaces it.
 */
package com.peldatia.android.ddayreminder.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatia.android.ddayreminder.TaskDetailActivity;
import com.peldatia.android.ddayreminder.task.BaseTask;

public class NotificationService {
    private static final String TAG = "NotificationService";
    private NotificationManager notificationService;
    private Context context;
    public static final int NOTIFICATION_REMIND = 0;
    public static final int NOTIFICATION_CHECK = 1;
    private int index;
    private int type;
    
	public NotificationService(Context context) {
		super();
		notificationService =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		this.context = context;
	}

	public void showNotification(String title, String dateString, int index, int taskType, int notiType){

		// Stored in a field because builtPendingIntent reads it, so that method uses the index of
		// the last shown notification.
		this.index = index;
		Log.d(TAG, "showNotification - index : " + index);
		Intent i = new Intent(context, TaskDetailActivity.class);
		i.putExtra("index", index);
		// Using index as the request code keeps one PendingIntent per task. With the same code and
		// flags of 0, an existing PendingIntent is reused with its earlier extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, index, i, 0);
		Notification notification =  new Notification(BaseTask.getListIcon(taskType), title, 0L); 
		// FLAG_NO_CLEAR keeps the notification from being dismissed by clear-all, so it stays
		// until it is cancelled by its id.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(context, title, dateString, contentIntent);

		// Show the notification
		notificationService.notify(index, notification);
	}
	
	public void removeNotification(int index){
		notificationService.cancel(index);
	}

	private PendingIntent builtPendingIntent(){

		
		Intent tmp = new Intent(context, TaskDetailActivity.class);
		tmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tmp.putExtra("index", index);
		
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
		// request code. CLEAR_TOP brings back an existing TaskDetailActivity on the back stack
		// instead of stacking a new one above it.
		return PendingIntent.getActivity(context, index, tmp, PendingIntent.FLAG_UPDATE_CURRENT);
		
	}
	
}
