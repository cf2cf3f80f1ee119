/*
 * Renders 4x1 widgets that each show one stored task's D-day count, title, date and type icon, or
 * a no-item message whose tap opens configuration. onUpdate and onReceive pass widget ids to
 * updateAllWidget, which renders only ids that have a task index stored under "WIDGET_ONE" plus
 * the id. updateWidget reads per-widget alpha and color from the shared preferences file and
 * builds the whole RemoteViews. onDeleted removes those two preference entries.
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

public class WidgetSelect4x1 extends AppWidgetProvider {
    private static final String TAG = "WidgetSelectOne";

    public WidgetSelect4x1() {
        super();
    }

    /**
     * 4x1 위젯이 추가되거나 업데이트될 때 불려지는 콜백메소드
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
    }

    /**
     * 4x1 All위젯 업데이트
     *
     * @param context          application context
     * @param appWidgetManager instance of {@link AppWidgetManager}
     * @param appWidgetIds     업데이트할 위젯의 Id
     */
    private void updateAllWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Any null argument ends the pass without touching a widget, and an empty id array runs
        // zero iterations.
        if (appWidgetIds == null || appWidgetManager == null || context == null) {
            return;
        }
        int N = appWidgetIds.length;
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // 등록된 4x1위젯만 업데이트
            int taskIndex = pref.getInt("WIDGET_ONE" + Integer.toString(appWidgetId), -1);
            // The key is "WIDGET_ONE" plus the decimal id, for example "WIDGET_ONE17". A -1 result
            // means nothing is stored, and that widget keeps its previous view.
            if (taskIndex != -1) {
                updateWidget(context, appWidgetManager, appWidgetId, taskIndex);
            }
        }
    }

    /**
     * 4x1 위젯이 삭제될 때 불려지는 콜백 메소드
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Each entry is removed and committed synchronously on its own; the keys are the
            // widget's key prefix followed by "widget_color" or "widget_alpha".
            pref.edit().remove("WIDGET_ONE" + Integer.toString(appWidgetIds[i]) + "widget_color").commit();
            pref.edit().remove("WIDGET_ONE" + Integer.toString(appWidgetIds[i]) + "widget_alpha").commit();
        }
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast re-renders all instances of this provider before the base class
        // dispatches it to callbacks such as onUpdate.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                WidgetSelect4x1.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
        super.onReceive(context, intent);
    }

    // 4x1 위젯을 눌렀을때 불려지는 PendingIntent생성
    private static PendingIntent buildActivityIntent(Context context, int taskIdx, int widgetId) {
        final Intent intent = new Intent(context, WidgetDetailActivity.class);
        intent.putExtra("index", taskIdx);
        intent.putExtra("widget_type", 1);
        intent.putExtra("widget_index", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET + Intent.FLAG_ACTIVITY_NEW_TASK);

        // The widget id as request code keeps one PendingIntent per widget, because extras do not
        // count when PendingIntents are matched. FLAG_UPDATE_CURRENT overwrites that widget's
        // extras with these.
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 4x1 위젯을 눌렀을 때 불려지는 위젯 설정 PendingIntent
    private static PendingIntent buildConfigIntent(Context context, int widgetId) {
        final Intent intent = new Intent(context, Widget4x1Configure.class);
        intent.putExtra("widget_index", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 4x1 위젯 갱신
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, int taskIndex) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_select_4x1);
        String timePrefix;
        String dday;
        String title;
        String date;
        // type stays -1 when no task is found, and that value still reaches getListIcon and
        // getListColor below.
        int type = -1;

        BaseTask task = BaseTask.findTask(context, taskIndex);

        // 등록된 데이터가 없는 경우
        if (task == null) {
            // A missing task makes the whole widget open the configure activity; prefix, count and
            // date stay empty.
            views.setOnClickPendingIntent(R.id.layout_widget_dashboard, buildConfigIntent(context, widgetId));
            title = context.getString(R.string.msg_no_widget_item);
            timePrefix = "";
            dday = "";
            date = "";
        }
        // 등록된 데이터가 있는 경우
        else {
            views.setOnClickPendingIntent(R.id.layout_widget_dashboard, buildActivityIntent(context, taskIndex, widgetId));
            // The cast truncates toward zero, so 2.7 × 86400000 gives 2 and -0.4 × 86400000 gives
            // 0; anything strictly between -86400000 and 86400000 counts as today.
            int diff = (int) (task.getRemainTime(null) / 86400000);
            // "D-" is preset, so today shows "D-" beside the today string; only the past branch
            // switches it to "D+".
            timePrefix = "D-";
            if (diff == 0) {
                dday = context.getResources().getString(R.string.today);
            } else {
                if (diff > 0) {
                    dday = Integer.toString(diff);
                } else {
                    timePrefix = "D+";
                    // One is subtracted before the magnitude is taken: -1.5 × 86400000 gives diff
                    // -1 and shows D+2.
                    dday = Integer.toString(Math.abs(diff - 1));
                }
            }
            title = task.getTitleWithDDay();
            date = task.getStringTargetDate();
            type = task.getType();
        }

        // SharedPreferece에 저장된 위젯의 alpha, color값을 얻어온다
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // Alpha defaults to 255 (opaque) and color to 0 when the widget has no stored values.
        int alpha = pref.getInt("WIDGET_ONE" + Integer.toString(widgetId) + "widget_alpha", 255);
        int color = pref.getInt("WIDGET_ONE" + Integer.toString(widgetId) + "widget_color", 0);

        int resIcon = BaseTask.getListIcon(type);

        Log.d(TAG, "id : " + widgetId + " detail one alpha : " + alpha);
        // Color 1 selects light text on the black background. default shares case 0, so every
        // other value gets dark text on the regular background.
        switch (color) {
            case 1:
                views.setTextColor(R.id.item_title, Color.rgb(224, 224, 224));
                views.setTextColor(R.id.item_event_time, Color.rgb(192, 192, 192));
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widgetblack4x1);
                break;
            default:
            case 0:
                views.setTextColor(R.id.item_title, Color.rgb(16, 16, 16));
                views.setTextColor(R.id.item_event_time, Color.rgb(49, 51, 57));
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widget4x1);
                break;
        }

        // When getListIcon yields -1, the icon turns INVISIBLE, keeping its space, and the date
        // line turns GONE. Otherwise both are shown, and this is the only place the date text is
        // set.
        if (resIcon == -1) {
            views.setViewVisibility(R.id.item_icon, View.INVISIBLE);
            views.setViewVisibility(R.id.item_event_time, View.GONE);
        } else {
            views.setViewVisibility(R.id.item_icon, View.VISIBLE);
            views.setViewVisibility(R.id.item_event_time, View.VISIBLE);
            views.setImageViewResource(R.id.item_icon, resIcon);
            views.setTextViewText(R.id.item_event_time, date);
        }

        // 알파값에 따른 배경 alpha설정
        views.setInt(R.id.layout_widget_bg, "setAlpha", alpha);

        // 데이터를 위젯에 넣어주고 갱신한다
        views.setTextViewText(R.id.item_title, title);
        views.setTextViewText(R.id.item_time_prefix, timePrefix);
        views.setTextViewText(R.id.item_remain_time, dday);
        // The prefix and count take the color of the task type, or of -1 when there is no task.
        views.setTextColor(R.id.item_time_prefix, BaseTask.getListColor(context, type));
        views.setTextColor(R.id.item_remain_time, BaseTask.getListColor(context, type));

        appWidgetManager.updateAppWidget(widgetId, views);
    }
}
