/*
 * Drives the home-screen widgets through Robolectric's shadow AppWidgetManager. Each test creates
 * widgets, runs their configure screens or writes their saved keys directly, sends the update
 * broadcast, and reads the drawn views as text. Settings sit in one shared-preferences file under
 * a per-kind prefix plus the widget id, with "widget_alpha" and "widget_color" appended for the
 * look. Tapping a widget opens WidgetDetailActivity, which starts the main screen or the matching
 * detail configure screen. The main looper is idled after broadcasts so providers redraw before
 * views are read.
 */
package com.peldatia.android.ddayreminder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.ReminderMainActivity;
import com.peldatia.android.ddayreminder.alarm.TaskAlarmBroadcastReceiver;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * One file for every widget kind; keys differ only by prefix and widget id.
     */
    private final SharedPreferences pref = app.getSharedPreferences("com.peldatia.android.ddayreminder.widget", 0);

    /** Saves a D-Day task `days` from today; tasks get _id 1, 2, ... in order. */
    private void addDDay(String title, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Opens and closes its own handler, so no connection stays open between inserts.
        TaskDBHandler db = TaskDBHandler.open(app);
        db.insertDDay(title, "", c.get(Calendar.YEAR) + ":" + (c.get(Calendar.MONTH) + 1) + ":" + c.get(Calendar.DATE),
                "", true, false, false);
        db.close();
    }

    private static String texts(View v) {
        // Depth first, each TextView adds its text followed by '|' and other leaf views add
        // nothing; a row with title, prefix and count reads "Exam|D-|9|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Taps the widget's root and starts the activity its pending intent opens. */
    private WidgetDetailActivity tap(int id) {
        // The click fires the root's pending intent, and the activity it starts is recorded on the
        // application.
        widgets.getViewFor(id).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetDetailActivity.class.getName(), i.getComponent().getClassName());
        return start(WidgetDetailActivity.class, i);
    }

    private static void complete(Activity a, int alpha) {
        // Picks the black layout, saved as colour 1, then sets the alpha and saves.
        a.findViewById(R.id.layout_black).performClick();
        ((SeekBar) a.findViewById(R.id.seek_alpha)).setProgress(alpha);
        a.findViewById(R.id.btn_complete).performClick();
    }

    private static int bgAlpha(View widget) {
        return ((ImageView) widget.findViewById(R.id.layout_widget_bg)).getImageAlpha();
    }

    @Test
    public void singleTaskWidgetIsConfiguredDrawnRedrawnAndOpened() {
        addDDay("Trip", 5);
        addDDay("Exam", 9);
        // The widget gets an id from the shadow manager before any configure screen has run.
        int id = widgets.createWidget(WidgetSelect2x2.class, R.layout.widget_select_2x2);
        Widget2x2Configure conf = start(Widget2x2Configure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = (ListView) conf.findViewById(R.id.widget_one_list_select);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.item_todo_check).getVisibility());
        // Position 1 is Exam, row 2; the detail configure screen is started for a result.
        list.performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(conf).getNextStartedActivityForResult();
        Widget2x2DetailConfigure detail = start(Widget2x2DetailConfigure.class, pick.intent);
        complete(detail, 100);

        // The task index saved under "WIDGET_2x2" plus the id is Exam's row id.
        assertEquals(2, pref.getInt("WIDGET_2x2" + id, -1));
        assertEquals(100, pref.getInt("WIDGET_2x2" + id + "widget_alpha", -1));
        assertEquals(1, pref.getInt("WIDGET_2x2" + id + "widget_color", -1));
        // Passing the detail screen's result back makes the configure screen finish with RESULT_OK
        // and the widget id, which a widget host needs before it keeps the widget.
        shadowOf(conf).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The 2x2 layout shows title, prefix and count.
        assertTrue(texts(widgets.getViewFor(id)).startsWith("Exam|D-|9|"));
        assertEquals(100, bgAlpha(widgets.getViewFor(id)));

        // a change in the app: TaskAlarmBroadcastReceiver's update broadcast redraws from the database
        TaskDBHandler db = TaskDBHandler.open(app);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 3);
        db.updateDDay(2, "Exam moved", "", c.get(Calendar.YEAR) + ":" + (c.get(Calendar.MONTH) + 1) + ":"
                + c.get(Calendar.DATE), "", true, false, false);
        db.close();
        // Called directly, as the alarm would; the update redraws from the database, so the new
        // title and date appear.
        new TaskAlarmBroadcastReceiver().onReceive(app, new Intent(TaskAlarmBroadcastReceiver.ACTION_ALARM_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(widgets.getViewFor(id)).startsWith("Exam moved|D-|3|"));

        WidgetDetailActivity shown = tap(id);
        assertEquals("Exam moved", ((TextView) shown.findViewById(R.id.detail_text_title)).getText().toString());
        // The run button opens the main screen.
        shown.findViewById(R.id.btn_run).performClick();
        assertEquals(ReminderMainActivity.class.getName(),
                shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listWidgetShowsFirstComingTasksAndDetailStepsThroughThem() {
        addDDay("Past", -2);
        addDDay("D", 8);
        addDDay("B", 2);
        addDDay("C", 4);
        // Rows 1 to 5 follow insert order, which is not date order.
        addDDay("A", 1);
        int id = widgets.createWidget(WidgetSelectList4x2.class, R.layout.widget_select_list_4x2);
        Widget4x2ListDetailConfigure conf = start(Widget4x2ListDetailConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // This kind needs no task chosen, so only the look is set.
        complete(conf, 80);

        assertEquals(80, pref.getInt("WIDGET_4x2_LIST" + id + "widget_alpha", -1));
        assertEquals(1, pref.getInt("WIDGET_4x2_LIST" + id + "widget_color", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = widgets.getViewFor(id);
        assertEquals(80, bgAlpha(widget));
        String shown = texts(widget);
        // The list shows the first three coming tasks by date, A, B and C, with any text between
        // title and count; the past task and D, 8 days away, are left out.
        assertTrue(shown, shown.matches("A\\|.*\\|D-\\|1\\|B\\|.*\\|D-\\|2\\|C\\|.*\\|D-\\|4\\|"));

        addDDay("Now", 0);
        app.sendBroadcast(new Intent("com.peldatia.android.ddayreminder.APPWIDGET_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // A task due today goes ahead of A.
        assertTrue(texts(widgets.getViewFor(id)).startsWith("Now|"));

        WidgetDetailActivity detail = tap(id);
        TextView title = (TextView) detail.findViewById(R.id.detail_text_title);
        assertEquals("Now", title.getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_next).getVisibility());
        detail.findViewById(R.id.btn_next).performClick();
        assertEquals("A", title.getText().toString());
        detail.findViewById(R.id.btn_prev).performClick();
        // The first prev goes from A to Now, the first entry; the second lands on B, so stepping
        // back from the first entry wraps to the last one shown.
        detail.findViewById(R.id.btn_prev).performClick();
        assertEquals("B", title.getText().toString());
    }

    /** Every widget: edit from its detail screen saves under its own keys, redraws, and deleting forgets colour and alpha. */
    @Test
    @SuppressWarnings("unchecked")
    public void eachWidgetEditsItsOwnKeysAndForgetsColourOnDelete() {
        addDDay("Trip", 5);
        // Each row holds the provider, layout, key prefix, the detail configure class the edit
        // button must open, and a text fragment the redrawn widget must contain; the 1x1 kind
        // shows a label instead of the title.
        Object[][] kinds = {
                {WidgetSelect1x1.class, R.layout.widget_select_1x1, "WIDGET_TINY", Widget1x1DetailConfigure.class, "D-day|5|"},
                {WidgetSelect2x1.class, R.layout.widget_select_2x1, "WIDGET_2x1", Widget2x1DetailConfigure.class, "Trip|D-|5|"},
                {WidgetSelect2x2.class, R.layout.widget_select_2x2, "WIDGET_2x2", Widget2x2DetailConfigure.class, "Trip|D-|5|"},
                {WidgetSelect4x1.class, R.layout.widget_select_4x1, "WIDGET_ONE", Widget4x1DetailConfigure.class, "Trip|"},
                {WidgetSelectList4x2.class, R.layout.widget_select_list_4x2, "WIDGET_4x2_LIST", Widget4x2ListDetailConfigure.class, "Trip|"},
                {WidgetSelectList4x4.class, R.layout.widget_select_list_4x4, "WIDGET_4x4_LIST", Widget4x4ListDetailConfigure.class, "Trip|"},
        };
        for (Object[] k : kinds) {
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) k[0], (Integer) k[1]);
            String key = (String) k[2];
            // a single-task widget shows the task saved under its key (task 1); list widgets list all
            if (!key.contains("LIST")) pref.edit().putInt(key + id, 1).commit();
            app.sendBroadcast(new Intent("com.peldatia.android.ddayreminder.APPWIDGET_UPDATE"));
            shadowOf(Looper.getMainLooper()).idle();

            WidgetDetailActivity shown = tap(id);
            shown.findViewById(R.id.btn_edit).performClick();
            Intent edit = shadowOf(shown).getNextStartedActivity();
            assertEquals(((Class<?>) k[3]).getName(), edit.getComponent().getClassName());
            // Saving with alpha 60 from the edit screen must write under this widget's own prefix
            // and redraw it.
            complete(start((Class<? extends Activity>) k[3], edit), 60);
            assertEquals(key, 60, pref.getInt(key + id + "widget_alpha", -1));
            assertEquals(key, 60, bgAlpha(widgets.getViewFor(id)));
            assertTrue(key, texts(widgets.getViewFor(id)).contains((String) k[4]));

            // The delete is sent straight to the provider.
            widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            assertFalse(key, pref.contains(key + id + "widget_alpha") || pref.contains(key + id + "widget_color"));
        }
    }

    @Test
    public void withoutTasksConfigureOpensMainScreenAndGoneTaskDrawsNoTask() {
        // With no tasks, the 1x1 configure screen opens the main screen instead of a chooser.
        int id = widgets.createWidget(WidgetSelect1x1.class, R.layout.widget_select_1x1);
        Widget1x1Configure conf = start(Widget1x1Configure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(ReminderMainActivity.class.getName(),
                shadowOf(conf).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start(Widget2x1Configure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .isFinishing()); // no blank screen left behind the main one

        // a widget whose task was deleted says so and taps to its configure screen; the widgets after it still redraw
        addDDay("Trip", 5);
        int one = widgets.createWidget(WidgetSelect4x1.class, R.layout.widget_select_4x1);
        int list = widgets.createWidget(WidgetSelectList4x2.class, R.layout.widget_select_list_4x2);
        // Row 7 does not exist; only Trip, row 1, was saved.
        pref.edit().putInt("WIDGET_TINY" + id, 7).putInt("WIDGET_ONE" + one, 7).commit();
        app.sendBroadcast(new Intent("com.peldatia.android.ddayreminder.APPWIDGET_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The 1x1 kind shows its placeholder text and a dash.
        assertEquals("No task|-|", texts(widgets.getViewFor(id)));
        assertTrue(texts(widgets.getViewFor(one)).startsWith(app.getString(R.string.msg_no_widget_item) + "|"));
        // The list widget, redrawn by the same broadcast, still shows Trip.
        assertTrue(texts(widgets.getViewFor(list)).startsWith("Trip|"));
        // Tapping the empty 1x1 widget reopens its configure screen.
        widgets.getViewFor(id).performClick();
        assertEquals(Widget1x1Configure.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a detail screen opened for the deleted task before the widget redrew closes
        assertTrue(start(WidgetDetailActivity.class, new Intent().putExtra("index", 7).putExtra("widget_index", id)
                .putExtra("widget_type", 3)).isFinishing());
    }
}
