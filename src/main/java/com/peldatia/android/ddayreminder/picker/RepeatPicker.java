/*
 * Lets the user pick a repeat unit (day, week, month or year) and a count, then returns them to
 * the caller. Base buttons step the unit up or down and reset the count to 1 through
 * setDefaultRepeat, which also sets the allowed range; unit buttons change the count by one
 * through updateRepeat, which clamps it and refreshes both texts. The close button returns
 * repeat_type, repeat_value and repeat_extra with RESULT_OK, while cancel returns RESULT_CANCELED
 * with no data.
 */
package com.peldatia.android.ddayreminder.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.task.RepeatTask;
import com.peldatia.android.ddayreminder.util.RepeatListener;

public class RepeatPicker extends Activity implements View.OnClickListener {

    protected static final String TAG = "RepeatPicker";

    private Button btnClose;
    private Button btnCancel;

    private ImageButton btnPlusBase;
    private ImageButton btnMinusBase;

    private ImageButton btnPlusUnit;
    private ImageButton btnMinusUnit;

    private TextView textRepeatUnit;
    private TextView textRepeatBase;

    private TextView textDayValue;

    // repeat types: 2 = day, 8 = week, 16 = month, 64 = year
    private int repeatType = RepeatTask.REPEAT_DAY;

    /**
     * Current count, kept between repeatMin and repeatMax by updateRepeat.
     */
    private int repeatValue = 0;
    /**
     * Taken from the starting intent and returned unchanged; nothing in this activity edits it.
     */
    private int repeatExtra = 0;

    /**
     * Range for repeatValue, set per unit by setDefaultRepeat: 1 to 500 days, 52 weeks, 24 months
     * or 5 years.
     */
    private int repeatMin = 0;
    private int repeatMax = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_repeat_picker);

        btnPlusBase = (ImageButton) findViewById(R.id.btn_plus_repeat_base);
        btnMinusBase = (ImageButton) findViewById(R.id.btn_minus_repeat_base);

        btnPlusUnit = (ImageButton) findViewById(R.id.btn_plus_repeat_unit);
        btnMinusUnit = (ImageButton) findViewById(R.id.btn_minus_repeat_unit);

        textDayValue = (TextView) findViewById(R.id.repeat_picker_text_day);

        textRepeatBase = (TextView) findViewById(R.id.text_repeat_base);
        textRepeatUnit = (TextView) findViewById(R.id.text_repeat_range);

        btnClose = (Button) findViewById(R.id.repeat_picker_btn_close);
        btnCancel = (Button) findViewById(R.id.repeat_picker_btn_cancel);

        btnPlusBase.setOnTouchListener(new RepeatListener(500, 100, this));
        btnMinusBase.setOnTouchListener(new RepeatListener(500, 100, this));
        btnPlusUnit.setOnTouchListener(new RepeatListener(500, 100, this));
        btnMinusUnit.setOnTouchListener(new RepeatListener(500, 100, this));

        btnCancel.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // Order matters: setDefaultRepeat sets the range and a count of 1, then the caller's count
        // overwrites it and updateRepeat(0) clamps and shows it; for example a week type sent with
        // count 60 shows 52.
        repeatType = getIntent().getIntExtra("repeat_type", RepeatTask.REPEAT_DAY);
        setDefaultRepeat(repeatType);
        updateUI(repeatType);

        repeatValue = getIntent().getIntExtra("repeat_value", 1);
        repeatExtra = getIntent().getIntExtra("repeat_extra", 0);

        updateRepeat(0);
    }

    /**
     * number picker를 초기화 한다.
     *
     * @param repeat 종뉴 ( 일, 주, 월, 년); *
     */

    private void setDefaultRepeat(int repeat) {
        repeatType = repeat;
        repeatValue = 1;

        // Any value other than week, month or year falls to the day range.
        switch (repeat) {
            case RepeatTask.REPEAT_WEEK:
                repeatMax = 52;
                repeatMin = 1;
                break;
            case RepeatTask.REPEAT_MONTH:
                repeatMax = 24;
                repeatMin = 1;
                break;
            case RepeatTask.REPEAT_YEAR:
                repeatMax = 5;
                repeatMin = 1;
                break;
            default:
                repeatMax = 500;
                repeatMin = 1;
                break;
        }
        updateRepeat(0);
    }

    /**
     * Only sets the unit label; the count texts are set by updateRepeat.
     */
    private void updateUI(int repeat) {
        repeatType = repeat;
        switch (repeatType) {
            case RepeatTask.REPEAT_WEEK:
                textRepeatBase.setText(getString(R.string.week));
                break;
            case RepeatTask.REPEAT_MONTH:
                textRepeatBase.setText(getString(R.string.month));
                break;
            case RepeatTask.REPEAT_YEAR:
                textRepeatBase.setText(getString(R.string.year));
                break;
            default:
                textRepeatBase.setText(getString(R.string.day));
                break;
        }
    }

    /**
     * Unit을 변경한다.
     */
    private void updateRepeat(int unit) {
        // Adds the step, then clamps: a month count of 24 plus 1 stays 24, and a count of 1 minus
        // 1 stays 1.
        repeatValue += unit;
        if (repeatValue < repeatMin) {
            repeatValue = repeatMin;
        } else if (repeatValue > repeatMax) {
            repeatValue = repeatMax;
        }

        // Each unit fills its own two format strings with the same count.
        switch (repeatType) {
            case RepeatTask.REPEAT_WEEK:
                textRepeatUnit.setText(String.format(getString(R.string.task_repeat_week_unit), repeatValue));
                textDayValue.setText(String.format(getString(R.string.task_repeat_week), repeatValue));
                break;

            case RepeatTask.REPEAT_MONTH:
                textRepeatUnit.setText(String.format(getString(R.string.task_repeat_month_unit), repeatValue));
                textDayValue.setText(String.format(getString(R.string.task_repeat_month), repeatValue));
                break;

            case RepeatTask.REPEAT_YEAR:
                textRepeatUnit.setText(String.format(getString(R.string.task_repeat_year_unit), repeatValue));
                textDayValue.setText(String.format(getString(R.string.task_repeat_year), repeatValue));
                break;
            default:
                textRepeatUnit.setText(String.format(getString(R.string.task_repeat_day_unit), repeatValue));
                textDayValue.setText(String.format(getString(R.string.task_repeat_day), repeatValue));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Steps day to week to month to year, each step resetting the count to 1; on year
            // nothing changes and the count is kept.
            case R.id.btn_plus_repeat_base: //increase to next sequence
                switch (repeatType) {
                    case RepeatTask.REPEAT_WEEK:
                        setDefaultRepeat(RepeatTask.REPEAT_MONTH);
                        break;
                    case RepeatTask.REPEAT_MONTH:
                        setDefaultRepeat(RepeatTask.REPEAT_YEAR);
                        break;
                    case RepeatTask.REPEAT_YEAR:
                        break;
                    default:
                        setDefaultRepeat(RepeatTask.REPEAT_WEEK);
                        break;
                }
                updateUI(repeatType);
                break;
            case R.id.btn_plus_repeat_unit:
                updateRepeat(1);
                break;
            // Steps year to month to week to day, each step resetting the count to 1; on day
            // nothing changes.
            case R.id.btn_minus_repeat_base: //decrease to former sequence
                switch (repeatType) {
                    case RepeatTask.REPEAT_MONTH:
                        setDefaultRepeat(RepeatTask.REPEAT_WEEK);
                        break;
                    case RepeatTask.REPEAT_WEEK:
                        setDefaultRepeat(RepeatTask.REPEAT_DAY);
                        break;
                    case RepeatTask.REPEAT_YEAR:
                        setDefaultRepeat(RepeatTask.REPEAT_MONTH);
                        break;
                    default:
                        break;
                }
                updateUI(repeatType);
                break;

            case R.id.btn_minus_repeat_unit:
                updateRepeat(-1);
                break;
            case R.id.repeat_picker_btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.repeat_picker_btn_close:
                closeActivity();
                break;
        }
    }

    /**
     * Sends the current unit, the count and the passed-through extra back with RESULT_OK.
     */
    private void closeActivity() {
        Intent intent = new Intent();
        intent.putExtra("repeat_type", repeatType);
        intent.putExtra("repeat_value", repeatValue);
        intent.putExtra("repeat_extra", repeatExtra);
        setResult(RESULT_OK, intent);
        finish();
    }
}
