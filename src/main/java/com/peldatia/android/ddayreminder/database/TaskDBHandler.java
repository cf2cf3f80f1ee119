package com.peldatia.android.ddayreminder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.peldatia.android.ddayreminder.task.BaseTask;
import com.peldatia.android.ddayreminder.task.BirthDayTask;
import com.peldatia.android.ddayreminder.task.DDayTask;
import com.peldatia.android.ddayreminder.task.RepeatTask;
import com.peldatia.android.ddayreminder.task.TodoTask;

import java.util.Arrays;

public class TaskDBHandler {
    private static final String TAG = "TaskDBHandler";
    /**
     * Every read and write asks this helper for a handle; it is created once per handler with
     * dbName and dbVersion.
     */
    private TaskDBOpenHelper helper;
    /**
     * Handle most recently returned by the helper; each method overwrites it, and it is closed by
     * close() or deleteAll().
     */
    private SQLiteDatabase db;
    /**
     * Static, so it holds the context of whichever handler was constructed last and is shared by
     * all instances and by loadTaskFromDB.
     */
    private static Context context;

    private static final String dbName = "dodolReminder.db";
    private static final int dbVersion = 2;

    public TaskDBHandler(Context _context) {
        helper = new TaskDBOpenHelper(_context, dbName, null, dbVersion);
        TaskDBHandler.context = _context;
    }

    /**
     * Only constructs a handler; no database handle is requested until the first read or write.
     */
    public static TaskDBHandler open(Context context) {
        return new TaskDBHandler(context);
    }

    public void close() {
        Log.i(TAG, "close()");
        // db stays null until some method has requested a handle, so calling close() before any
        // other method does nothing.
        if (db != null)
            db.close();
    }

    public static BaseTask loadTaskFromDB(Cursor cc) {
        int _id = cc.getInt(cc.getColumnIndex("_id"));
        int task_type = cc.getInt(cc
                .getColumnIndex("task_type"));
        String title = cc.getString(cc.getColumnIndex("title"));
        String memo = cc.getString(cc.getColumnIndex("memo"));
        String start = cc.getString(cc.getColumnIndex("start"));
        String end = cc.getString(cc.getColumnIndex("end"));
        String allday = cc.getString(cc
                .getColumnIndex("allday"));
        String remind = cc.getString(cc.getColumnIndex("remind"));
        String ahead = cc.getString(cc.getColumnIndex("ahead"));
        String check_already = cc.getString(cc
                .getColumnIndex("check_already"));
        int repeat_type = cc.getInt(cc
                .getColumnIndex("repeat_type"));
        int repeat_val = cc.getInt(cc
                .getColumnIndex("repeat_val"));
        String lunar = cc.getString(cc
                .getColumnIndex("lunar"));
        String is_leap_month = cc.getString(cc
                .getColumnIndex("leap"));
        String extra = cc.getString(cc.getColumnIndex("extra"));
        String noti_fix = cc.getString(cc
                .getColumnIndex("noti_fix"));

        BaseTask tempTask = null;

        // Negative ids produce no task, so callers must handle a null result.
        if (_id < 0) {
            tempTask = null;
        } else {
            switch (task_type) {

                // Birthday rows skip the empty-value defaults used for D-day rows;
                // Boolean.parseBoolean gives false for a null or empty lunar or leap.
                case 0:
                    tempTask = new BirthDayTask(_id, 0, title,
                            memo, start, ahead, Boolean.parseBoolean(lunar),
                            Boolean.parseBoolean(is_leap_month), check_already,
                            context, noti_fix);
                    break;
                case 2:
                case 4:
                    if (end == null || end.length() == 0 || end.equals("0")) {
                        tempTask = new TodoTask(_id, task_type, title, memo,
                                check_already, context, noti_fix);
                    } else {
                        // insertTodo and insertPlan never write remind, so freshly inserted rows
                        // reach this branch and get the same fixed value that updateTodo and
                        // updatePlan store.
                        if (remind == null || remind.length() == 0) {
                            tempTask = new TodoTask(_id, task_type, title, memo,
                                    end, allday, -99999999999999999L, ahead,
                                    check_already, context, noti_fix);
                        } else {
                            tempTask = new TodoTask(_id, task_type, title, memo,
                                    end, allday, Long.parseLong(remind),
                                    ahead, check_already, context, noti_fix);
                        }
                    }
                    break;
                case 1:
                    // An empty lunar falls back to true and an empty leap to false before parsing,
                    // so a D-day row without those values is read as a non-leap lunar date.
                    if (lunar == null || lunar.length() == 0) {
                        lunar = "true";
                    }
                    if (is_leap_month == null || is_leap_month.length() == 0) {
                        is_leap_month = "false";
                    }
                    tempTask = new DDayTask(_id, 1, title, memo,
                            start, ahead, check_already, context,
                            Boolean.parseBoolean(lunar),
                            Boolean.parseBoolean(is_leap_month), noti_fix);
                    break;
                // Repeat, anniversary, meeting, event and festival rows all become RepeatTask.
                // Every insert method for these types writes remind, and Long.parseLong throws
                // NumberFormatException if the column reads back null or non-numeric.
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    tempTask = new RepeatTask(_id, task_type, title, memo,
                            start, end, allday, Long.parseLong(remind), ahead,
                            repeat_type, repeat_val, check_already,
                            Boolean.parseBoolean(lunar),
                            Boolean.parseBoolean(is_leap_month), extra, context, noti_fix);
                    break;
                default:
                    break;
            }
        }
        return tempTask;
    }

    /**
     * Stores a birthday as task_type 0 with an empty extra; end, allday, remind and the repeat
     * columns are left unset. It returns true regardless of what db.insert reports, as do the
     * other insert and update methods.
     */
    public boolean insertBirthday(String title, String memo, String start,
                                  boolean isDLunarDay, boolean isDLunarLeepMonth, String ahead,
                                  boolean noti_fix) {
        Log.i(TAG, "insertBirthday()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 0);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", start);
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("extra", "");
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Rewrites the editable birthday columns of the row whose _id matches; task_type and
     * check_already keep their stored values, and an _id with no row changes nothing.
     */
    public boolean updateBirthday(int _id, String title, String memo,
                                  String start, boolean isDLunarDay, boolean isDLunarLeepMonth,
                                  String ahead, boolean noti_fix) {
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", start);
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("extra", "");
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    /**
     * Stores a D-day as task_type 1; unlike insertBirthday it leaves extra unset.
     */
    public boolean insertDDay(String title, String memo, String start,
                              String ahead, boolean isDLunarDay,
                              boolean isDLunarLeepMonth, boolean noti_fix) {
        Log.i(TAG, "insertDDay()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 1);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", start);
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Updates a D-day row by _id with the same columns insertDDay writes, except task_type.
     */
    public boolean updateDDay(int _id, String title, String memo, String start,
                              String ahead, boolean isDLunarDay,
                              boolean isDLunarLeepMonth, boolean noti_fix) {

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", start);
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    public boolean insertTodo(String title, String memo, String end,
                              String allday, String ahead, boolean noti_fix) {
        Log.i(TAG, "insertTODO()");
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("task_type", 2);
        values.put("title", title);
        values.put("memo", memo);
        values.put("end", end);
        values.put("allday", allday);
        values.put("ahead", ahead);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);

        return true;
    }

    /**
     * Besides the edited fields this resets remind to the fixed value -99999999999999999L, so any
     * reminder time stored earlier through update(_id, remind) is discarded.
     */
    public boolean updateTodo(int _id, String title, String memo, String end,
                              String allday, String ahead, boolean noti_fix) {
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("remind", -99999999999999999L);
        values.put("end", end);
        values.put("allday", allday);
        values.put("ahead", ahead);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    public boolean insertPlan(String title, String memo, String end,
                              String allday, String ahead, boolean noti_fix) {
        Log.i(TAG, "insertPlan()");
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("task_type", 4);
        values.put("title", title);
        values.put("memo", memo);
        values.put("end", end);
        values.put("allday", allday);
        values.put("ahead", ahead);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Mirrors updateTodo, including the remind reset, for plan rows.
     */
    public boolean updatePlan(int _id, String title, String memo, String end,
                              String allday, String ahead, boolean noti_fix) {
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("remind", -99999999999999999L);
        values.put("end", end);
        values.put("allday", allday);
        values.put("ahead", ahead);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    /**
     * Stores a repeating task as task_type 3. allday, lunar and leap are saved as "true"/"false"
     * strings that loadTaskFromDB reads back with Boolean.parseBoolean, and remind starts at the
     * fixed value so the RepeatTask constructor can parse it.
     */
    public boolean insertRepeat(String title, String memo, String start,
                                String end, boolean allday, boolean isDLunarDay,
                                boolean isDLunarLeepMonth, String ahead, int repeat_type,
                                int repeat_val, boolean noti_fix) {
        Log.i(TAG, "insertRepeat()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 3);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", start);
        values.put("end", end);
        values.put("remind", -99999999999999999L);
        values.put("allday", Boolean.toString(allday));
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("extra", "");
        values.put("ahead", ahead);
        values.put("repeat_type", repeat_type);
        values.put("repeat_val", repeat_val);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Rewrites every column insertRepeat sets except task_type, so extra is cleared and remind is
     * reset on each edit.
     */
    public boolean updateRepeat(int _id, String title, String memo,
                                String startTime, String endTime, boolean isDAllday,
                                boolean isDLunarDay, boolean isDLunarLeepMonth, String ahead,
                                int repeat_type, int repeat_val, boolean noti_fix) {

        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("title", title);
        values.put("memo", memo);
        values.put("start", startTime);
        values.put("end", endTime);
        values.put("remind", -99999999999999999L);
        values.put("allday", Boolean.toString(isDAllday));
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("extra", "");
        values.put("repeat_type", repeat_type);
        values.put("repeat_val", repeat_val);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;

    }

    /**
     * Updates an event row by _id with the fixed event settings: a "-1:-1:-1" end, all-day, yearly
     * repeat every 1, leap false, plus the caller's extra.
     */
    public boolean updateEvent(int _id, String title, String memo, String date,
                               boolean isDLunarDay, String ahead, String extra, boolean noti_fix) {

        Log.i(TAG, "insertEvent()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", "-1:-1:-1");
        values.put("remind", -99999999999999999L);
        values.put("allday", "true");
        values.put("ahead", ahead);
        // REPEAT_YEAR comes from RepeatTask, so the stored repeat_type uses the same codes
        // RepeatTask interprets when the row is loaded.
        values.put("repeat_type", RepeatTask.REPEAT_YEAR);
        values.put("repeat_val", 1);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap", "false");
        values.put("extra", extra);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});

        return true;
    }


    /**
     * Stores an event as task_type 7 with the same fixed values updateEvent writes; its extra is
     * what findEvent, delEvent and updateEvent(ahead, extra) match on.
     */
    public boolean insertEvent(String title, String memo, String date,
                               boolean isDLunarDay, String ahead, String extra, boolean noti_fix) {

        Log.i(TAG, "insertEvent()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 7);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", "-1:-1:-1");
        values.put("remind", -99999999999999999L);
        values.put("allday", "true");
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap", "false");
        values.put("ahead", ahead);
        values.put("repeat_type", RepeatTask.REPEAT_YEAR);
        values.put("repeat_val", 1);
        values.put("extra", extra);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Stores a festival as task_type 8 with a real end date, no repetition (REPEAT_NONE,
     * repeat_val 0) and no lunar or leap values, which loadTaskFromDB then parses as false.
     */
    public boolean insertFestival(String title, String memo, String date,
                                  String enddate, String ahead, String extra, boolean noti_fix) {

        Log.i(TAG, "insertEvent()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 8);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", enddate);
        values.put("remind", -99999999999999999L);
        values.put("allday", "true");
        values.put("ahead", ahead);
        values.put("repeat_type", RepeatTask.REPEAT_NONE);
        values.put("repeat_val", 0);
        values.put("extra", extra);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Stores a meeting as task_type 6 whose cycle goes into repeat_type with repeat_val 1; lunar
     * is always written as "true" here.
     */
    public boolean insertMeet(String title, String memo, String date,
                              String ahead, int cycle, boolean noti_fix) {
        Log.i(TAG, "insertMeet()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 6);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", "-1:-1:-1");
        values.put("remind", -99999999999999999L);
        values.put("allday", "true");
        values.put("lunar", "true");
        values.put("leap", "false");
        values.put("ahead", ahead);
        values.put("repeat_type", cycle);
        values.put("repeat_val", 1);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * Only the listed columns change; allday, lunar, leap and repeat_val keep what insertMeet
     * wrote.
     */
    public boolean updateMeet(int _id, String title, String memo, String date,
                              String ahead, int cycle, boolean noti_fix) {
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", "-1:-1:-1");
        values.put("remind", -99999999999999999L);
        values.put("ahead", ahead);
        values.put("repeat_type", cycle);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    /**
     * Stores an anniversary as task_type 5, with cycle as repeat_type and repeat_val 1.
     */
    public boolean insertAnni(String title, String memo, String date,
                              boolean isDLunarDay, boolean isDLunarLeepMonth, String ahead,
                              int cycle, boolean noti_fix) {
        Log.i(TAG, "insertAnni()");

        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("task_type", 5);
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", "-1:-1:-1");
        values.put("remind", -99999999999999999L);
        values.put("allday", "true");
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("repeat_type", cycle);
        values.put("repeat_val", 1);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.insert("dodol_reminder", null, values);
        return true;
    }

    /**
     * repeat_val is not rewritten, so it keeps the 1 set by insertAnni.
     */
    public boolean updateAnni(int _id, String title, String memo, String date,
                              boolean isDLunarDay, boolean isDLunarLeepMonth, String ahead,
                              int cycle, boolean noti_fix) {
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("memo", memo);
        values.put("start", date);
        values.put("end", "-1:-1:-1");
        values.put("remind", -99999999999999999L);
        values.put("allday", "true");
        values.put("ahead", ahead);
        values.put("lunar", Boolean.toString(isDLunarDay));
        values.put("leap",
                Boolean.toString(isDLunarLeepMonth));
        values.put("repeat_type", cycle);
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    /**
     * Changes only the noti_fix flag of one row, stored as the string "true" or "false".
     */
    public boolean updateNotiCheck(int _id, boolean noti_fix) {
        db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("noti_fix", Boolean.toString(noti_fix));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
        return true;
    }

    /**
     * Removes the row with the given _id; an id that matches nothing deletes nothing.
     */
    public void delete(int idx) {
        db = helper.getWritableDatabase();
        db.delete("dodol_reminder", "_id=?",
                new String[]{Integer.toString(idx)});

    }

    /**
     * Empties the whole table and closes the handle at once, so db stays closed until another
     * method asks the helper for a new one.
     */
    public void deleteAll() {
        db = helper.getWritableDatabase();
        db.delete("dodol_reminder", null, null);
        db.close();
    }

    /**
     * Stores the checked state as a string, which loadTaskFromDB hands unchanged to the task
     * constructors as check_already.
     */
    public void update(int _id, boolean isChecked) {
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("check_already",
                Boolean.toString(isChecked));

        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
    }

    public void update(int _id, long remind) {
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("remind", remind);
        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
    }

    public void updateEndTime(int _id, long end) {
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("end", end);
        db.update("dodol_reminder", values,
                "_id=?", new String[]{Integer.toString(_id)});
    }

    /**
     * Reports whether at least one row has this extra value; the cursor is closed on both paths
     * before returning.
     */
    public boolean findEvent(String extra) {
        db = helper.getReadableDatabase();
        Cursor c = db.query("dodol_reminder", null, "extra=" + extra,
                null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return false;
        }
        c.close();
        return true;
    }

    /**
     * Deletes every row whose extra equals the argument and returns how many rows were removed, 0
     * when none matched.
     */
    public int delEvent(String extra) {
        db = helper.getWritableDatabase();
        return db.delete("dodol_reminder", "extra=?",
                new String[]{extra});
    }

    /**
     * Sets ahead on every row sharing this extra, not just one row.
     */
    public void updateEvent(String ahead, String extra) {
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ahead", ahead);
        db.update("dodol_reminder", values, "extra=?",
                new String[]{extra});

    }

    /**
     * Returns a cursor over every row and column; the caller owns it, must close it, and must move
     * it onto a row before passing it to loadTaskFromDB.
     */
    public Cursor select() {
        db = helper.getReadableDatabase();
        return db.query("dodol_reminder", null, null, null,
                null, null, null);
    }

    /**
     * Selects by _id; the caller must close the returned cursor.
     */
    public Cursor select(int idx) {
        db = helper.getReadableDatabase();
        return db.query("dodol_reminder", null,
                "_id=" + idx, null, null, null, null);
    }

    /**
     * Serialises one row into 13 ';'-separated fields in the order type, title, memo, start, end,
     * allday, remind, ahead, repeat_type, repeat_val, lunar, leap, extra; _id, check_already and
     * noti_fix are left out. Null columns become the text "null" through string concatenation.
     */
    public String getAllStringFromDB(int _id) {
        String rtn = "";

        Cursor cc = select(_id);

        // Any count other than exactly one row leaves rtn as "", and the cursor is still closed
        // below.
        if (cc.getCount() == 1) {
            cc.moveToFirst();

            int type = cc.getInt(cc
                    .getColumnIndex("task_type"));
            String title = cc.getString(cc.getColumnIndex("title"));
            String memo = cc.getString(cc.getColumnIndex("memo"));
            String start = cc
                    .getString(cc.getColumnIndex("start"));
            String end = cc.getString(cc.getColumnIndex("end"));
            String allday = cc.getString(cc.getColumnIndex("allday"));
            String remind = cc.getString(cc.getColumnIndex("remind"));
            String ahead = cc.getString(cc.getColumnIndex("ahead"));
            int repeat_type = cc.getInt(cc
                    .getColumnIndex("repeat_type"));
            int repeat_val = cc
                    .getInt(cc.getColumnIndex("repeat_val"));
            String lunar = cc.getString(cc.getColumnIndex("lunar"));
            String is_leap_month = cc.getString(cc
                    .getColumnIndex("leap"));
            String extra = cc.getString(cc.getColumnIndex("extra"));

            // 제목이나 메모에 ';'가 있으면 그 두 칸의 '%'와 ';'를 "%25", "%3B"로 적고 맨 앞에 "%;"를 붙인다.
            // ';'가 없는 일정은 예전 그대로 13칸이다 (splitTaskString 참고).
            if ((title + memo).contains(";")) {
                // '%' is escaped before ';' so the escape's own '%' is not escaped again: title
                // "a;b%" becomes "a%3Bb%25", the line starts "%;0;a%3Bb%25;", and splitTaskString
                // turns it back into "a;b%".
                title = title.replace("%", "%25").replace(";", "%3B");
                if (memo != null)
                    memo = memo.replace("%", "%25").replace(";", "%3B");
                rtn = "%;";
            }
            rtn += type + ";" + title + ";" + memo + ";" + start + ";" + end + ";" + allday
                    + ";" + remind + ";" + ahead + ";" + repeat_type + ";" + repeat_val + ";" + lunar
                    + ";" + is_leap_month + ";" + extra;
        }
        cc.close();

        return rtn;
    }

    /**
     * getAllStringFromDB 의 문자열을 13칸으로 나눈다. 앞에 "%;"가 붙은 것은 제목과 메모의 "%3B", "%25"를 ';', '%'로 되돌린다.
     */
    public static String[] splitTaskString(String dbString) {
        // The -1 limit keeps trailing empty fields, so an empty extra still yields 13 entries
        // instead of 12.
        String[] dbColumn = dbString.split(";", -1);
        // Only 14 parts whose first part is a lone "%" count as escaped; any other shape is
        // returned as split, and the caller checks its length.
        if (dbColumn.length == 14 && dbColumn[0].equals("%")) {
            dbColumn = Arrays.copyOfRange(dbColumn, 1, 14);
            // "%3B" is restored before "%25", so a title "%3B", stored as "%253B", decodes back to
            // "%3B" and not to ";".
            for (int i = 1; i < 3; i++)
                dbColumn[i] = dbColumn[i].replace("%3B", ";").replace("%25", "%");
        }
        return dbColumn;
    }

    /**
     * Inserts a row from a line made by getAllStringFromDB and returns true once db.insert has
     * been called, which happens only when the split length equals
     * TaskDBOpenHelper.NUMBER_COLUMN_EXCEPT_INDEX. _id is not written by this method.
     */
    public boolean insertStringToDB(String dbString) {
        boolean insert = false;
        String[] dbColumn = splitTaskString(dbString);

        db = helper.getWritableDatabase();

        if (dbColumn.length == TaskDBOpenHelper.NUMBER_COLUMN_EXCEPT_INDEX) {
            ContentValues values = new ContentValues();

            if (dbColumn[0] != null) {
                values.put("task_type", dbColumn[0]);

                if (dbColumn[1] != null) {
                    values.put("title", dbColumn[1]);

                    for (int i = 2; i < dbColumn.length; i++) {
                        // The text "null" marks a column that was null when serialised, so it is
                        // left unset and stays null in the new row.
                        if (!dbColumn[i].equals("null")) {
                            // 마지막 칸 extra 는 projection 에서 check_already 다음에 있다.
                            values.put(TaskDBOpenHelper.dbStr[i < 12 ? i + 1 : TaskDBOpenHelper.INDEX_DB_EXTRA], dbColumn[i]);
                        }
                    }

                    // check_already is not part of the line, so every imported task starts
                    // unchecked.
                    values.put("check_already", "false");

                    db.insert("dodol_reminder", null, values);
                    insert = true;
                }
            }
        }

        return insert;
    }
}
