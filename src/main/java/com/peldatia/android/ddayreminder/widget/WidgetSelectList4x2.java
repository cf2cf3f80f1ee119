/*
 * Renders 4x2 widgets listing up to three tasks from the database, each row inflated from its own
 * item layout into a container. Every update path calls updateWidget for each id with no
 * per-widget task lookup. updateWidget reads color and alpha under "WIDGET_4x2_LIST" plus the id,
 * loads all tasks through TaskDBHandler, keeps those whose type is not 2 and whose remaining time
 * is not negative, sorts them with TaskTimeComparator, and fills the rows. A tap anywhere opens
 * the detail activity with only the widget id, and onDeleted removes the color and alpha entries.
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

public class WidgetSelectList4x2 extends AppWidgetProvider {
    private static final String TAG = "WidgetSelectList";

    /**
     * Upper bound on the rows added to the list container, checked at the top of the fill loop.
     */
    public static final int MAX_LIST_ITEM = 3;

    public WidgetSelectList4x2() {
        super();
    }

    /**
     * 4x2 위젯이 추가되거나 업데이트될 때 불려지는 콜백메소드
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every broadcast re-renders all instances of this provider before the base class
        // dispatches it to callbacks such as onUpdate.
        ComponentName thisWidget = new ComponentName(context, WidgetSelectList4x2.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
        super.onReceive(context, intent);
    }

    /**
     * 4x2 위젯이 삭제될 때 불려지는 콜백 메소드
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        int N = appWidgetIds.length;
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        for (int i = 0; i < N; i++) {
            // Each entry is removed and committed synchronously on its own; for id 17 the keys are
            // "WIDGET_4x2_LIST17widget_color" and "WIDGET_4x2_LIST17widget_alpha".
            pref.edit().remove("WIDGET_4x2_LIST" + Integer.toString(appWidgetIds[i]) + "widget_color").commit();
            pref.edit().remove("WIDGET_4x2_LIST" + Integer.toString(appWidgetIds[i]) + "widget_alpha").commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 모든 위젯 등록 업데이트(리스트 새로고침의 의미로 생각하면 됨)
     *
     * @param context          application context
     * @param appWidgetManager instance of {@link AppWidgetManager}
     * @param appWidgetIds     업데이트할 위젯의 Id
     */
    private void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Any null argument ends the pass. Unlike the single-task widgets, every id is rendered,
        // because the rows come from all tasks rather than from a stored index.
        if (appWidgetIds == null || appWidgetManager == null || context == null) {
            return;
        }
        int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    // 4x2 위젯 클릭시 뜨는 Activity PendingIntent 생성
    private static PendingIntent buildActivityIntent(Context context, int id) {
        final Intent intent = new Intent(context, WidgetDetailActivity.class);
        intent.putExtra("widget_index", id);
        intent.putExtra("widget_type", 5);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET + Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget id is the request code, so each widget keeps its own PendingIntent. No task
        // index is passed, only the widget id and type.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 설정된 값을 이용해서 4x2 위젯 등록
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_select_list_4x2);
        // The whole list area shares one tap target.
        views.setOnClickPendingIntent(R.id.layout_widget_list, buildActivityIntent(context, id));
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // Color falls back to 0 and alpha to 255 when nothing is stored for this id.
        int color = pref.getInt("WIDGET_4x2_LIST" + Integer.toString(id) + "widget_color", 0);
        int alpha = pref.getInt("WIDGET_4x2_LIST" + Integer.toString(id) + "widget_alpha", 255);

        // Any color other than 1 falls into default and gets the light background.
        switch (color) {
            case 0:
            default:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widget4x2);
                break;
            case 1:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widgetblack4x2);
                break;
        }

        // Background alpha ranges from 0 (transparent) to 255 (opaque).
        views.setInt(R.id.layout_widget_bg, "setAlpha", alpha);

        TaskDBHandler handler = TaskDBHandler.open(context);
        Cursor cc = handler.select();
        // A null cursor closes the handler and returns before updateAppWidget, discarding the
        // views prepared so far, so the widget keeps its previous content.
        if (cc == null) {
            handler.close();
            return;
        }
        Log.d(TAG, "count : " + cc.getCount());
        String timePrefix;
        String dday;
        String title;
        String date;
        int type;
        RemoteViews rviews;
        ArrayList<BaseTask> taskList = new ArrayList<>();
        TaskTimeComparator taskTimeComparator = new TaskTimeComparator();

        taskList.clear();
        // Every row becomes a BaseTask. The cursor and handler are closed only after the loop has
        // read them all.
        while (cc.moveToNext()) {
            BaseTask task = TaskDBHandler.loadTaskFromDB(cc);
            Log.d(TAG, "Title : " + task.getTitle());

            // 타입이 2가 아니고 아직 지나지 않은 일정만 등록한다
            if (task.getType() != 2 && task.getRemainTime(null) >= 0) {
                // A task due half a day ago has a negative remaining time and is dropped, while
                // one due later today is kept.
                taskList.add(task);
            }
        }
        cc.close();
        handler.close();

        // 등록할 일정을 시간순서대로 정렬한다
        Collections.sort(taskList, taskTimeComparator);

        // 현재 위젯 등록되어 잇는 views에 모든 view를 지워주고 새로 Remoteview를 등록한다
        views.removeAllViews(R.id.widget_list_container);
        // Sorting happens before the cut at MAX_LIST_ITEM, so the rows shown are the first three
        // in comparator order. The container was emptied just above, so rows from earlier updates
        // are not kept.
        for (int i = 0; i < taskList.size(); i++) {
            // 3개의 데이터만 위젯에 등록한다
            if (i >= MAX_LIST_ITEM) {
                break;
            }
            BaseTask task = taskList.get(i);
            // A null entry stops the fill, leaving fewer rows.
            if (task == null)
                break;
            // Because only non-negative remaining times were kept, diff is 0 or more here: 0.9 ×
            // 86400000 truncates to 0 and shows "D-" with the today string, while 2.3 × 86400000
            // shows D-2.
            int diff = (int) (task.getRemainTime(null) / 86400000);
            timePrefix = "D-";
            if (diff == 0) {
                dday = context.getResources().getString(R.string.today);
            } else {
                if (diff > 0) {
                    dday = Integer.toString(diff);
                } else {
                    timePrefix = "D+";
                    dday = Integer.toString(Math.abs(diff - 1));
                }
            }
            title = task.getTitleWithDDay();
            date = task.getStringTargetDate();
            type = task.getType();
            // Each row gets a fresh RemoteViews from widget_item, which is appended to the
            // container after it is filled.
            rviews = new RemoteViews(context.getPackageName(), R.layout.widget_item);

            // view 에 데이터 등록
            rviews.setImageViewResource(R.id.item_icon, BaseTask.getListIcon(type));
            rviews.setTextViewText(R.id.item_time_prefix, timePrefix);
            rviews.setTextViewText(R.id.item_remain_time, dday);

            rviews.setTextColor(R.id.item_time_prefix, BaseTask.getListColor(context, type));
            rviews.setTextColor(R.id.item_remain_time, BaseTask.getListColor(context, type));

            rviews.setTextViewText(R.id.item_title, title);
            rviews.setTextViewText(R.id.item_event_time, date);
            // The widget's alpha is applied to each row's divider as well as to the background.
            rviews.setInt(R.id.img_divider, "setAlpha", alpha);

            // 색상에 따른 글자, 배경색상 설정
            if (color == 0) {
                rviews.setTextColor(R.id.item_title, Color.rgb(16, 16, 16));
                rviews.setTextColor(R.id.item_event_time, Color.rgb(49, 51, 57));
                rviews.setImageViewResource(R.id.img_divider, R.drawable.line_white);
            } else {
                rviews.setTextColor(R.id.item_title, Color.rgb(224, 224, 224));
                rviews.setTextColor(R.id.item_event_time, Color.rgb(192, 192, 192));
                rviews.setImageViewResource(R.id.img_divider, R.drawable.line_black);
            }

            // 완성된 Remoteview를 4x2 위젯 views에 추가한다
            views.addView(R.id.widget_list_container, rviews);
        }

        // 위젯 갱신
        appWidgetManager.updateAppWidget(id, views);
    }
}
