/*
 * Renders a home-screen widget listing up to seven upcoming tasks from the task database, sorted
 * by TaskTimeComparator, each with a D-day counter, icon, title and date. Every onUpdate and every
 * broadcast the provider receives refresh all of its widget instances. updateAllWidget calls
 * updateWidget once per id. Each widget's background color and alpha come from a shared
 * preferences file, under keys built from the widget id, and onDeleted removes those keys. Tapping
 * a widget opens WidgetDetailActivity with that widget's id.
 */
package com.peldatia.android.ddayreminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.util.TaskTimeComparator;

import java.util.ArrayList;
import java.util.Collections;

public class WidgetSelectList4x4 extends AppWidgetProvider {
    private static final String TAG = "WidgetSelectList4x4";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateAllWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Refreshes every instance of this provider on any broadcast, not only on update actions,
        // before the base class dispatches the intent to its onUpdate, onDeleted and other
        // callbacks.
        ComponentName thisWidget = new ComponentName(context, WidgetSelectList4x4.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, final int[] appWidgetIds) {
        int N = appWidgetIds.length;

        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);

        // Removes the color and alpha keys for each removed id so no settings remain for it; for
        // id 12 the keys are WIDGET_4x4_LIST12widget_color and WIDGET_4x4_LIST12widget_alpha.
        for (int i = 0; i < N; i++) {
            pref.edit().remove("WIDGET_4x4_LIST" + Integer.toString(appWidgetIds[i]) + "widget_color").commit();
            pref.edit().remove("WIDGET_4x4_LIST" + Integer.toString(appWidgetIds[i]) + "widget_alpha").commit();
        }

        super.onDeleted(context, appWidgetIds);
    }

    private void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Null arguments skip the refresh entirely; an empty id array simply loops zero times.
        if (appWidgetIds != null && appWidgetManager != null && context != null) {
            int N = appWidgetIds.length;

            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Upper bound on rows added to the list container; tasks beyond the first seven in sorted
     * order are not shown.
     */
    public static final int MAX_LIST_ITEM = 7;

    /**
     * The widget id is the request code, so each widget instance gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
     */
    private static PendingIntent buildActivityIntent(Context context, int appWidgetId) {

        Intent intent = new Intent(context, WidgetDetailActivity.class);
        intent.putExtra("widget_index", appWidgetId);
        intent.putExtra("widget_type", 6);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_select_list_4x4);
        views.setOnClickPendingIntent(R.id.layout_widget_list, buildActivityIntent(context, appWidgetId));

        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // Missing keys fall back to color 0, which gives the default background with dark text,
        // and alpha 255, which is fully opaque.
        int widget_color = pref.getInt("WIDGET_4x4_LIST" + Integer.toString(appWidgetId) + "widget_color",
                0);

        int widget_alpha = pref.getInt("WIDGET_4x4_LIST" + Integer.toString(appWidgetId) + "widget_alpha",
                255);

        // 1: black background, anything else: the default translucent background
        switch (widget_color) {
            case 1:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widgetblack4x2);
                break;
            default:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widget4x2);
        }

        // RemoteViews calls the named setAlpha method on the background view; the same alpha is
        // reused for every row divider below.
        views.setInt(R.id.layout_widget_bg, "setAlpha", widget_alpha);

        TaskDBHandler taskDBHandler;
        taskDBHandler = TaskDBHandler.open(context);
        Cursor cursor = taskDBHandler.select();

        // The views are pushed to the widget only when a cursor is returned; otherwise the widget
        // keeps whatever it showed before.
        if (cursor != null) {
            Log.d(TAG, "count : " + cursor.getCount());

            ArrayList<BaseTask> taskList = new ArrayList<BaseTask>();
            TaskTimeComparator taskTimeComparator = new TaskTimeComparator();
            taskList.clear();
            while (cursor.moveToNext()) {
                BaseTask task = TaskDBHandler.loadTaskFromDB(cursor);
                Log.d(TAG, "Title : " + task.getTitle());
                // Keeps only tasks that are not of type 2 and whose remaining time is zero or
                // positive.
                if (task.getType() != 2 && task.getRemainTime(null) >= 0)
                    taskList.add(task);
            }
            cursor.close();
            taskDBHandler.close();

            // Sorting happens after every row is loaded, so the rows shown are the first seven in
            // comparator order.
            Collections.sort(taskList, taskTimeComparator);

            // Clears rows the host view already holds, so each update replaces the list rather
            // than appending to it.
            views.removeAllViews(R.id.widget_list_container);

            for (int i = 0; i < taskList.size(); i++) {
                if (i >= MAX_LIST_ITEM) {
                    break;
                }

                BaseTask task = taskList.get(i);
                if (task == null)
                    break;

                // Converts milliseconds to whole days by integer division, truncating toward zero:
                // 129,600,000 ms (1.5 days) gives 1, and anything under 86,400,000 ms gives 0,
                // which is shown as the today string.
                int remainDays = (int) (task.getRemainTime(null) / (1000 * 60 * 60 * 24));
                String prefix = "D-";
                String strRemain;
                if (remainDays == 0)
                    strRemain = context.getResources().getString(R.string.today);
                else if (remainDays > 0)
                    strRemain = Integer.toString(remainDays);
                else {
                    // A negative day count is shown as D+ with one added to its magnitude, so -2
                    // becomes D+ 3.
                    prefix = "D+";
                    strRemain = Integer.toString(Math.abs(remainDays - 1));
                }

                String strTitle = task.getTitleWithDDay();
                String strTime = task.getStringTargetDate();

                int type = task.getType();

                final RemoteViews listItem = new RemoteViews(context.getPackageName(), R.layout.widget_item);

                listItem.setImageViewResource(R.id.item_icon, BaseTask.getListIcon(type));
                listItem.setTextViewText(R.id.item_time_prefix, prefix);
                listItem.setTextViewText(R.id.item_remain_time, strRemain);
                listItem.setTextColor(R.id.item_time_prefix,  BaseTask.getListColor(context, type));
                listItem.setTextColor(R.id.item_remain_time,  BaseTask.getListColor(context, type));
                listItem.setTextViewText(R.id.item_title, strTitle);
                listItem.setTextViewText(R.id.item_event_time, strTime);

                listItem.setInt(R.id.img_divider, "setAlpha", widget_alpha);
                
                // Any nonzero color setting uses light text with the line_black divider; color 0
                // uses dark text with the line_white divider.
                if (widget_color != 0) {
                    listItem.setTextColor(R.id.item_title, Color.rgb(0xe0, 0xe0, 0xe0));
                    listItem.setTextColor(R.id.item_event_time, Color.rgb(0xc0, 0xc0, 0xc0));
                    listItem.setImageViewResource(R.id.img_divider, R.drawable.line_black);
                } else {
                    listItem.setTextColor(R.id.item_title, Color.rgb(0x10, 0x10, 0x10));
                    listItem.setTextColor(R.id.item_event_time, Color.rgb(0x31, 0x33, 0x39));
                    listItem.setImageViewResource(R.id.img_divider, R.drawable.line_white);
                }

                views.addView(R.id.widget_list_container, listItem);
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
