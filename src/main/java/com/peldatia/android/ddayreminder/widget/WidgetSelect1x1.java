/*
 * Draws the single-task 1x1 widget: each widget id is mapped in shared preferences to a task
 * index, and updateWidget renders that task's D-day count, color and saved background. onUpdate
 * and every received broadcast both redraw all mapped instances through updateAllWidget, skipping
 * ids with no stored index. Tapping opens WidgetDetailActivity for a found task, or the 1x1
 * configure screen for a missing one. Deleting a widget removes its stored background keys.
 */
package com.peldatia.android.ddayreminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.task.BaseTask;

/**
 * Implementation of App Widget functionality.
 *
 */
public class WidgetSelect1x1 extends AppWidgetProvider {
    private static final String TAG = WidgetSelect1x1.class.getSimpleName();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Does nothing on a null argument. An id whose "WIDGET_TINY" key is absent yields -1 and is
     * left untouched, so only configured widgets are redrawn.
     */
    private void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetManager != null && context != null) {
            final int N = appWidgetIds.length;
            SharedPreferences pref = context.getSharedPreferences(
                    "com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);

            for (int i = 0; i < N; i++) {
                int id = appWidgetIds[i];
                // The key is the kind prefix followed by the widget id; the color and alpha keys
                // extend that same key with a suffix.
                int index = pref.getInt("WIDGET_TINY" + Integer.toString(id), -1);

                if(index != -1){
                    updateWidget(context, appWidgetManager, id, index);
                }
            }
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences pref = context.getSharedPreferences(
                "com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        int size = appWidgetIds.length;
        for(int i = 0 ; i < size ; i++){
            // Delete widget background settings from preference.
            pref.edit().remove("WIDGET_TINY"+Integer.toString(appWidgetIds[i]) + "widget_alpha").commit();
            pref.edit().remove("WIDGET_TINY"+Integer.toString(appWidgetIds[i]) + "widget_color").commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any broadcast, not just update actions, first redraws every 1x1 instance bound to this
        // provider. Then super dispatches the intent, which can call onUpdate again.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, WidgetSelect1x1.class);
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);
        updateAllWidget(context, mgr, appWidgetIds);
        super.onReceive(context, intent);
    }

    /**
     * Build Intent to prepare pendingIntent for detail page.
     *
     * @param index task index
     * @param widgetId widget id
     * @return pendingIntent
     */
    private static PendingIntent buildActivityIntent(Context context, int index, int widgetId) {
        // Define intent to start activity.
        Intent intent = new Intent(context, WidgetDetailActivity.class);
        // The detail screen reads these three extras. Type 2 matches no list type there, so it
        // shows only this task, and its edit button leads to the 1x1 detail configure screen.
        intent.putExtra("index", index);
        intent.putExtra("widget_index", widgetId);
        intent.putExtra("widget_type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the widget id as request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the latest extras when it is rebuilt.
        return PendingIntent.getActivity(context,widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Build config activity intent.
     * It's used when the task is not registered.
     *
     * @param context activity
     * @param widgetId widget id
     * @return config intent
     */
    private static PendingIntent buildConfigIntent(Context context, int widgetId){
        final Intent intent = new Intent(context, Widget1x1Configure.class);
        intent.putExtra("widget_index", widgetId);
        // NO_HISTORY keeps the configure screen off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return PendingIntent.getActivity(context,widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }



    /*
    * update widget data.
    */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, int index) {
        // A fresh RemoteViews replaces the widget's whole layout on each updateAppWidget call, so
        // text, colors and background are all set here every time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_select_1x1);
        BaseTask task = BaseTask.findTask(context, index);
        // Defaults show a dash and the no-task message when the stored task cannot be found.
        String day = "-";
        String prefix = context.getString(R.string.no_task_widget_msg_tiny);

        if(task == null){
            views.setOnClickPendingIntent(R.id.layout_widget_tiny, buildConfigIntent(context, widgetId));
            views.setTextColor(R.id.widget_text_dday, Color.GRAY);
        }else{
            views.setOnClickPendingIntent(R.id.layout_widget_tiny, buildActivityIntent(context, index, widgetId));
            // Whole days remaining, truncated toward zero. A count of exactly 0 shows the today
            // image instead of a number.
            int nDday = (int) (task.getRemainTime(null) / 86400000L);
            if(nDday == 0){        // D-day
                prefix = "D-Day";
                day = "";
                views.setViewVisibility(R.id.img_today, View.VISIBLE);
            }else{
                views.setViewVisibility(R.id.img_today, View.GONE);
                if(nDday > 0){    // D- 3
                    prefix = "D-day";
                    day = Integer.toString(nDday);
                }else{                // D+ 3
                    prefix = "D+day";
                    // Past tasks are shifted by one before dropping the sign, so 25 hours past
                    // gives -1, then -2, shown as 2.
                    nDday -= 1;
                    day = Integer.toString(Math.abs(nDday));
                }
            }
            views.setTextColor(R.id.widget_text_dday, BaseTask.getListColor(context, task.getType()));
        }
        SharedPreferences pref = context.getSharedPreferences(
                "com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // Color 0 and alpha 0xFF are the defaults when nothing was saved for this widget: the
        // plain background at full opacity.
        int color = pref.getInt("WIDGET_TINY" + Integer.toString(widgetId) + "widget_color", 0);
        int alpha = pref.getInt("WIDGET_TINY" + Integer.toString(widgetId) + "widget_alpha", 0xFF);
        Log.d(TAG, "id : " + widgetId + " detail tiny alpha : " + alpha);
        switch(color){
            case 1:    // black background
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widgetblack1x1);
                break;
            default:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widget1x1);
                break;
        }
        // Alpha goes through setAlpha on the background image view, where 0 is fully transparent
        // and 255 is opaque.
        views.setInt(R.id.layout_widget_bg, "setAlpha", alpha);
        views.setTextViewText(R.id.widget_text_dday, day);
        // In this layout the title view carries the prefix text, or the no-task message when no
        // task was found.
        views.setTextViewText(R.id.widget_text_title, prefix);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }
}
