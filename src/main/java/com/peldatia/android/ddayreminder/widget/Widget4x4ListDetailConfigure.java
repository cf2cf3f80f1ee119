/*
 * Configuration screen for a 4x4 list home-screen widget. It previews tasks whose remaining time
 * is not negative, lets the user pick a white or black background and an opacity level, and stores
 * both in shared preferences under keys built from the widget ID. onCreate resolves the widget ID,
 * then matchingResources wires up views and listeners, loadWidget inflates the preview rows and
 * loads the saved settings, and updateColor applies the theme. The theme and opacity act on row
 * views gathered during loadWidget, so that order must hold. The complete button stores the
 * settings, redraws the widget with WidgetSelectList4x4.updateWidget and finishes.
 */
package com.peldatia.android.ddayreminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.util.TaskTimeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Widget4x4ListDetailConfigure extends SherlockActivity implements
        View.OnClickListener {
    /**
     * Opacity slider; each change updates alpha and the preview immediately.
     */
    private SeekBar seekBar;

    private static final String TAG = "Widget4x4ListDetailConfigure";

    /**
     * Set when a widget_index extra names an existing widget; onClick then skips returning a
     * result to the widget host.
     */
    private boolean fromWidget = false;

    private ImageView imgBg;

    private Button btnComplete;

    private Context context;

    private FrameLayout layoutBg;

    private View layoutShadow;

    private LinearLayout layoutWhite;

    private LinearLayout layoutBlack;

    private CheckBox checkColorWhite;

    private CheckBox checkColorBlack;

    /**
     * Theme selector: 1 chooses black, and 0 or any other stored value uses the white default
     * branch of updateColor.
     */
    private int bgColor = 0;

    /**
     * Opacity between 0 and 255 for the background image and dividers; it defaults to 255 (opaque)
     * when nothing is saved.
     */
    private int alpha = 255;

    /**
     * Title, date and divider views of every preview row are kept so that updateColor and
     * updateAlpha can restyle them after inflation.
     */
    private List<TextView> textViewTitleList = new ArrayList<TextView>();

    private List<TextView> textViewDateList = new ArrayList<TextView>();

    private List<ImageView> imgDividerList = new ArrayList<ImageView>();

    /**
     * Target widget ID; it is also part of each preference key.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancellation is set up front, so backing out or finishing early makes the host drop a
        // newly placed widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        // -1 means the screen was launched by the host for a new widget, so the ID is read from
        // EXTRA_APPWIDGET_ID instead.
        int index = intent.getIntExtra("widget_index", -1);
        if (index == -1) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // No valid ID could be found, so the activity finishes.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }
        } else {
            fromWidget = true;
            mAppWidgetId = index;
        }

        setContentView(R.layout.activity_widget_detail_4x4_list_configure);

        context = getApplicationContext();

        // loadWidget relies on seekBar and imgBg, so views are bound first.
        matchingResources();
        loadWidget();
        updateColor();
    }

    private void matchingResources() {
        layoutBg = (FrameLayout) findViewById(R.id.layout_bg);
        layoutShadow = findViewById(R.id.layout_shadow);
        imgBg = (ImageView) findViewById(R.id.layout_widget_bg);
        btnComplete = (Button) findViewById(R.id.btn_complete);

        seekBar = (SeekBar) findViewById(R.id.seek_alpha);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // The slider value becomes alpha as-is, keeping the preview in step during a drag.
                alpha = progress;
                updateAlpha();
            }
        });

        checkColorWhite = (CheckBox) findViewById(R.id.check_bgcolor_white);
        checkColorBlack = (CheckBox) findViewById(R.id.check_bgcolor_black);

        layoutWhite = (LinearLayout) findViewById(R.id.layout_white);
        layoutBlack = (LinearLayout) findViewById(R.id.layout_black);

        // Theme rows and the complete button share onClick, which dispatches on the view ID.
        layoutWhite.setOnClickListener(this);
        layoutBlack.setOnClickListener(this);

        btnComplete.setOnClickListener(this);
    }

    private void loadWidget() {

        final LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.widget_list_container);

        TaskDBHandler handler = TaskDBHandler.open(context);

        Cursor cc = handler.select();

        ArrayList<BaseTask> taskList = new ArrayList<BaseTask>();
        TaskTimeComparator taskTimeComparator = new TaskTimeComparator();

        taskList.clear();

        BaseTask tempTask;

        while (cc.moveToNext()) {
            tempTask = TaskDBHandler.loadTaskFromDB(cc);

            Log.d(TAG, "Title : " + tempTask.getTitle());
            // Type 2 tasks are skipped and never shown.
            if (tempTask.getType() == 2) {
                continue;
            }

            // Tasks with negative remaining time are dropped.
            if (tempTask.getRemainTime(null) >= 0) {
                taskList.add(tempTask);
            }
        }

        SharedPreferences pref = context.getSharedPreferences(
                "com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);
        // Keys combine prefix, ID and setting, e.g. ID 5 gives "WIDGET_4x4_LIST5widget_color";
        // onClick saves with the same pattern.
        alpha = pref.getInt("WIDGET_4x4_LIST"
                + Integer.toString(mAppWidgetId) + "widget_alpha", 255);
        bgColor = pref.getInt("WIDGET_4x4_LIST"
                + Integer.toString(mAppWidgetId) + "widget_color", 0);

        // The cursor and database are released before the sort and the view building.
        cc.close();
        handler.close();

        // Rows follow TaskTimeComparator order.
        Collections.sort(taskList, taskTimeComparator);

        for (int i = 0; i < taskList.size(); i++) {
            tempTask = taskList.get(i);

            // A null element stops the loop early.
            if (tempTask == null)
                break;

            // Integer division by 86,400,000 ms per day truncates: 172,800,001 ms gives 2, and
            // 86,399,999 ms gives 0.
            long remain = tempTask.getRemainTime(null);
            // remaining time in whole days
            int remainDay = (int) (remain / 86400000L);

            String prefix;
            String remainDayStr;
            // Zero whole days shows the "today" string with a D- prefix.
            if (remainDay == 0) {
                prefix = "D-";
                remainDayStr = context.getResources().getString(R.string.today);
            } else if (remainDay > 0) {
                prefix = "D-";
                remainDayStr = Integer.toString(remainDay);
            } else {
                // Negative counts gain one before the absolute value: -1 becomes abs(-2) = 2 and
                // is shown as D+2.
                prefix = "D+";
                remainDayStr = Integer.toString(Math.abs(remainDay - 1));
            }

            String title = tempTask.getTitleWithDDay();
            String targetDateString = tempTask
                    .getStringTargetDate();
            int type = tempTask.getType();

            // No parent is given; addView attaches the row later.
            LinearLayout addItem = (LinearLayout) mInflater.inflate(
                    R.layout.widget_item, null);

            ((ImageView) addItem.findViewById(R.id.item_icon))
                    .setImageResource(BaseTask.getListIcon(type));
            ((TextView) addItem.findViewById(R.id.item_time_prefix))
                    .setText(prefix);
            ((TextView) addItem.findViewById(R.id.item_remain_time))
                    .setText(remainDayStr);
            ((TextView) addItem.findViewById(R.id.item_time_prefix))
                    .setTextColor(BaseTask.getListColor(context, type));
            ((TextView) addItem.findViewById(R.id.item_remain_time))
                    .setTextColor(BaseTask.getListColor(context, type));
            imgDividerList.add(((ImageView) addItem
                    .findViewById(R.id.img_divider)));

            TextView textTitle = (TextView) addItem
                    .findViewById(R.id.item_title);
            TextView textEventTime = (TextView) addItem
                    .findViewById(R.id.item_event_time);

            textTitle.setText(title);
            textEventTime.setText(targetDateString);

            textViewTitleList.add(textTitle);
            textViewDateList.add(textEventTime);
            
            // Each row is appended to the container in sorted order.
            layoutContainer.addView(addItem);
        }

        // setProgress triggers the listener only if the progress actually changes, so alpha is
        // applied explicitly first.
        updateAlpha();
        seekBar.setProgress(alpha);
    }

    @SuppressWarnings("deprecation")
    private void updateAlpha() {
        // The deprecated ImageView.setAlpha(int) takes 0 to 255, hence the suppressed warning.
        imgBg.setAlpha(alpha);
        for (ImageView img : imgDividerList)
            img.setAlpha(alpha);
    }

    @SuppressWarnings("deprecation")
    private void updateColor() {
        // The default case handles every value except 1 and sets dark text on a white background.
        switch (bgColor) {
        default:
            checkColorWhite.setChecked(true);
            checkColorBlack.setChecked(false);

            layoutBg.setBackgroundResource(R.drawable.bg_detail);
            imgBg.setImageResource(R.drawable.bg_widget4x2);

            for (TextView textView : textViewTitleList)
                textView.setTextColor(Color.rgb(16, 16, 16));
            for (TextView textView : textViewDateList)
                textView.setTextColor(Color.rgb(49, 51, 57));
            for (ImageView imgDivider : imgDividerList)
                imgDivider.setImageResource(R.drawable.line_white);

            layoutShadow.setBackgroundResource(R.drawable.bg_wshadow);
            break;

        // Black theme: light text, black dividers and a grey page background.
        case 1:
            checkColorWhite.setChecked(false);
            checkColorBlack.setChecked(true);

            layoutBg.setBackgroundResource(R.drawable.bg_detailgrey);
            imgBg.setImageResource(R.drawable.bg_widgetblack4x2);

            for (TextView textView : textViewTitleList)
                textView.setTextColor(Color.rgb(224, 224, 224));
            for (TextView textView : textViewDateList)
                textView.setTextColor(Color.rgb(192, 192, 192));
            for (ImageView imgDivider : imgDividerList)
                imgDivider.setImageResource(R.drawable.line_black);

            layoutShadow.setBackgroundResource(R.drawable.bg_wshadow2);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_white:
            // Restyling happens only on an actual theme change.
            if (bgColor != 0) {
                bgColor = 0;
                updateColor();
            }
            break;
        case R.id.layout_black:
            if (bgColor != 1) {
                bgColor = 1;
                updateColor();
            }
            break;
        case R.id.btn_complete:
            // Writes to the same keys that loadWidget reads.
            SharedPreferences pref = context.getSharedPreferences(
                    "com.peldatia.android.ddayreminder.widget", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("WIDGET_4x4_LIST"
                    + Integer.toString(mAppWidgetId)
                    + "widget_alpha", alpha);
            editor.putInt("WIDGET_4x4_LIST"
                    + Integer.toString(mAppWidgetId)
                    + "widget_color", bgColor);
            // commit is synchronous, so the settings are stored before the widget is redrawn.
            editor.commit();

            // For a reopened widget, a redraw is enough.
            if (fromWidget) {
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                WidgetSelectList4x4.updateWidget(context, appWidgetManager,
                        mAppWidgetId);
            } else {
                // For a new placement, the widget is redrawn and RESULT_OK is returned with its ID
                // so the host keeps it instead of cancelling.
                WidgetSelectList4x4.updateWidget(context, AppWidgetManager.getInstance(context), mAppWidgetId);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        mAppWidgetId);
                setResult(RESULT_OK, resultValue);
            }

            finish();
            break;
        }
    }
}
