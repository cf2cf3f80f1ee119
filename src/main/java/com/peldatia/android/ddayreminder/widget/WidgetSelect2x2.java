/*
 * Renders 2x2 home-screen widgets that each show one stored task's D-day count, title, date and
 * icon, or a gray placeholder when the task cannot be found. onUpdate and onReceive both pass
 * widget ids to updateAllWidget, which looks up each widget's task index in the
 * "com.peldatia.android.ddayreminder.widget" preferences and hands it to updateWidget. Color and
 * alpha come from the same preferences, under keys built from "WIDGET_2x2" plus the widget id, and
 * onDeleted removes those two entries. A tap opens either the detail activity or the configure
 * activity, through PendingIntents keyed by widget id.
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
import android.view.View;
import android.widget.RemoteViews;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.task.BaseTask;

public class WidgetSelect2x2 extends AppWidgetProvider {

    private static final String TAG = "WidgetSelect2x2";

    public WidgetSelect2x2() {
        super();
    }

    /**
     * 2x2 위젯이 추가되거나 업데이트될 때 불려지는 콜백메소드
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
    }

    /**
     * 2x2 All위젯 업데이트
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

            // 등록된 2x2위젯만 업데이트
            int taskIndex = pref.getInt("WIDGET_2x2" + Integer.toString(appWidgetId), -1);
            // The key is "WIDGET_2x2" followed by the decimal id, so id 17 reads "WIDGET_2x217".
            // The -1 default means no index is stored, and such widgets keep whatever view they
            // last had.
            if (taskIndex != -1) {
                updateWidget(context, appWidgetManager, appWidgetId, taskIndex);
            }
        }
    }

    /**
     * 2x2 위젯이 삭제될 때 불려지는 콜백 메소드
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Each removal commits on its own, synchronously; for id 17 the keys are
            // "WIDGET_2x217widget_color" and "WIDGET_2x217widget_alpha".
            pref.edit().remove("WIDGET_2x2" + Integer.toString(appWidgetIds[i]) + "widget_color").commit();
            pref.edit().remove("WIDGET_2x2" + Integer.toString(appWidgetIds[i]) + "widget_alpha").commit();

        }
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast reaching this provider first re-renders every instance found through its
        // ComponentName. Only then does the base class dispatch the intent to callbacks such as
        // onUpdate.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                WidgetSelect2x2.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        updateAllWidget(context, appWidgetManager, appWidgetIds);
        super.onReceive(context, intent);
    }

    // 위젯 Activity PendingIntent생성
    private static PendingIntent buildActivityIntent(Context context, int taskIdx, int widgetId) {
        final Intent intent = new Intent(context, WidgetDetailActivity.class);
        intent.putExtra("index", taskIdx);
        intent.putExtra("widget_index", widgetId);
        intent.putExtra("widget_type", 4);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET + Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the widget id as the request code keeps each widget's PendingIntent distinct,
        // because extras are ignored when PendingIntents are matched. FLAG_UPDATE_CURRENT then
        // refreshes the extras of that widget's existing intent.
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 위젯 설정 Activity PendingIntent생성
    private static PendingIntent buildConfigIntent(Context context, int widgetId) {
        final Intent intent = new Intent(context, Widget2x2Configure.class);
        intent.putExtra("widget_index", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 2x2 위젯 갱신
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, int taskIndex) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_select_2x2);

        // 설정에 저장된 위젯 Color, ALpha값 얻어오기
        SharedPreferences pref = context.getSharedPreferences("com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // Color defaults to 0 and alpha to 255 (fully opaque) when nothing is stored.
        int color = pref.getInt("WIDGET_2x2" + Integer.toString(widgetId) + "widget_color", 0);
        int alpha = pref.getInt("WIDGET_2x2" + Integer.toString(widgetId) + "widget_alpha", 255);

        // 위젯 Color 설정
        switch (color) {
            // default sits with case 0, so every color value except 1 gets the light background.
            default:
            case 0:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widget4x2);
                break;
            case 1:
                views.setImageViewResource(R.id.layout_widget_bg, R.drawable.bg_widgetblack4x2);
                break;
        }

        BaseTask task = BaseTask.findTask(context, taskIndex);

        String timePrefix;
        String dday;
        String title;
        String date;

        // 등록된 항목이 없는 경우
        if (task == null) {
            // With no task, a tap opens the configure activity, the count shows a gray "-", and
            // the icon is removed from the layout.
            views.setOnClickPendingIntent(R.id.layout_widget_tiny, buildConfigIntent(context, widgetId));
            dday = "-";
            timePrefix = "";
            title = context.getString(R.string.no_task_widget_msg_tiny);
            views.setTextColor(R.id.widget_text_dday, Color.GRAY);
            views.setViewVisibility(R.id.widget_img_icon, View.GONE);
            date = "";
        }
        // 등록된 항목이 있는 경우
        else {
            views.setOnClickPendingIntent(R.id.layout_widget_tiny, buildActivityIntent(context, taskIndex, widgetId));
            int type = task.getType();
            // The cast truncates toward zero. A remaining time of 1.5 × 86400000 gives 1, and -0.5
            // × 86400000 gives 0, so anything strictly between -86400000 and 86400000 counts as
            // today.
            int diff = (int) (task.getRemainTime(null) / 86400000);

            title = task.getTitleWithDDay();
            date = task.getStringTargetDate();

            // Today is shown by the img_today image instead of text, so both strings are emptied.
            if (diff == 0) {
                timePrefix = "";
                dday = "";
                views.setViewVisibility(R.id.img_today, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.img_today, View.GONE);
                if (diff > 0) {
                    timePrefix = "D-";
                    dday = Integer.toString(diff);
                } else {
                    timePrefix = "D+";
                    // Past targets subtract one before taking the magnitude: -1.5 × 86400000 gives
                    // diff -1 and displays D+2.
                    dday = Integer.toString(Math.abs(diff - 1));
                }
            }

            views.setTextColor(R.id.widget_text_prefix, BaseTask.getListColor(context, type));
            views.setTextColor(R.id.widget_text_dday, BaseTask.getListColor(context, type));

            // Color 0 selects the regular icon with dark date text; any other value selects the
            // black icon variant with light date text.
            if (color == 0) {
                views.setImageViewResource(R.id.widget_img_icon, BaseTask.getListIcon(type));
                views.setTextColor(R.id.widget_text_date, Color.rgb(51, 51, 51));
            } else {
                views.setImageViewResource(R.id.widget_img_icon, BaseTask.getListIconBlack(type));
                views.setTextColor(R.id.widget_text_date, Color.rgb(221, 221, 221));
            }

            views.setViewVisibility(R.id.widget_img_icon, View.VISIBLE);
        }

        // alpha값에 따른 위젯 배경 alpha값 적용
        views.setInt(R.id.layout_widget_bg, "setAlpha", alpha);

        // 로드한 데이터를 Widget에 적용
        views.setTextViewText(R.id.widget_text_date, date);
        views.setTextViewText(R.id.widget_text_prefix, timePrefix);
        views.setTextViewText(R.id.widget_text_dday, dday);
        views.setTextViewText(R.id.widget_text_title, title);

        // 위젯 갱신
        appWidgetManager.updateAppWidget(widgetId, views);
    }
}
