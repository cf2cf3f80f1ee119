/*
 * Sorts tasks into four groups (passed, to-dos with no end time, today, coming), orders each group
 * by remaining time, and joins them in that fixed order into the flat list that a ListView draws.
 * initList clears and rebuilds all lists, so it can be called again with fresh data. getView shows
 * a completion checkbox for types 2 and 4 and a D-day prefix, count and date for every other type.
 * Checkbox clicks save the check state through BaseTask's static updaters and change the static
 * to-do counter and menu in ReminderMainActivity.
 */
package com.peldatia.android.ddayreminder.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.ReminderMainActivity;
import com.peldatia.android.ddayreminder.task.BaseTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 *	D-Day 앱의 주요 UI를 담당하는 Adapter
 */
public class TaskListAdapter extends BaseAdapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_MAX = 1;

    private final static String TAG = "TaskListAdapter";
    private LayoutInflater mInflater;
    /**
     * Flat list behind getCount, getItem and getView, filled from the group lists in the order
     * passed, to-do, today, coming.
     */
    private ArrayList<BaseTask> mDataList = new ArrayList<BaseTask>();
    private ArrayList<BaseTask> passedItems = new ArrayList<BaseTask>();
    private ArrayList<BaseTask> todayItems = new ArrayList<BaseTask>();
    private ArrayList<BaseTask> todoItems = new ArrayList<BaseTask>();
    private ArrayList<BaseTask> comingItems = new ArrayList<BaseTask>();
    private TaskTimeComparator taskTimeComparator = new TaskTimeComparator();
    public static final String DODOL_PREFERENCE = "DodolReminder";
    public static final String DASH_BOARD_INDEX = "DashBoradIndex";
    /**
     * Codes returned by classifyTask; the display order comes from the loop order in setList, not
     * from these values.
     */
    private static final int GROUP_PASSED = 0;
    private static final int GROUP_TODAY = 1;
    private static final int GROUP_NO_ENDTIME = 2;
    private static final int GROUP_COMING = 3;

    private Context context;

    public TaskListAdapter(Context context, ArrayList<BaseTask> listTask) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initList(context, listTask);

    }


    /**
     * The lists are cleared first, so calling this again does not duplicate entries; then each
     * task is classified, each group is sorted and the groups are appended.
     */
    public void initList(Context context,ArrayList<BaseTask> listTask){

        todoItems.clear();
        todayItems.clear();
        passedItems.clear();
        comingItems.clear();
        mDataList.clear();


        BaseTask item;
        Iterator<BaseTask> iter = listTask.iterator();

        while (iter.hasNext()) {
            item = iter.next();

            int whichGroup = classifyTask(item);
            switch (whichGroup){
                case GROUP_PASSED :
                    passedItems.add(item);
                    // classifyTask only returns these four codes, so every task lands in exactly
                    // one group.
                    continue;

                case GROUP_TODAY :
                    todayItems.add(item);
                    continue;

                case GROUP_NO_ENDTIME :
                    todoItems.add(item);
                    continue;

                case GROUP_COMING :
                    comingItems.add(item);
                    continue;

            }
        }

        // Ascending remaining time, so in the passed group a task 3 days past comes before one 1
        // day past.
        Collections.sort(todoItems,taskTimeComparator);
        Collections.sort(todayItems,taskTimeComparator);
        Collections.sort(passedItems,taskTimeComparator);
        Collections.sort(comingItems,taskTimeComparator);

        setList(listTask.size());

    }

    /**
     * The order of checks matters: a type 2 or 4 task with no end time goes to the to-do group
     * even if it is also due today or already past.
     */
    private int classifyTask(BaseTask item){
        int type = item.getType();
        // 종료시간 없는 일정 분류
        if( (type == 2 || type == 4) && item.hasNoEndTime() )
            return GROUP_NO_ENDTIME;

        // 현재 D-ay인 경우 분류
        if( item.isAlarmDay(null) )
            return GROUP_TODAY;

        // 지난 일정과 예정된 일정 분류
        if( item.getRemainTime(null) < 0 )  // 지난일
            return GROUP_PASSED;
        else                                // 예정된 일
            return GROUP_COMING;
    }

    /**
     * Each addItem also calls notifyDataSetChanged, and the last call here repeats it once for the
     * whole rebuild.
     */
    private void setList(int listSize){
        for(BaseTask element : passedItems)
            addItem(element);

        for(BaseTask element : todoItems)
            addItem(element);

        for(BaseTask element : todayItems)
            addItem(element);

        for(BaseTask element : comingItems)
            addItem(element);

        notifyDataSetChanged();
    }


    
    /**
     * Appends at the very end, outside the group ordering that initList builds.
     */
    public void addItem(BaseTask item) {
        mDataList.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public BaseTask getItem(int position) {
        return mDataList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are inflated once and their views cached in the tag; a recycled row keeps whatever
        // visibility the last task set, so each branch below must reset the views it shows or
        // hides.
        if (convertView == null) {
            //기본 항목 (아이템 + BG)
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item, null);

            holder.layoutDay = (LinearLayout) convertView.findViewById(R.id.item_layout_day);
            holder.checkTodo = (CheckBox) convertView.findViewById(R.id.item_todo_check);
            holder.textTitle = (TextView) convertView.findViewById(R.id.item_title);
            holder.textPrefix = (TextView) convertView.findViewById(R.id.item_time_prefix);
            holder.textTime = (TextView) convertView.findViewById(R.id.item_event_time);
            holder.textRemainTime = (TextView) convertView.findViewById(R.id.item_remain_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_icon);
            convertView.setTag(holder);
        }
        else
        {	// ListView 내의 항목이 사라지기 시작하면 똑같은 틀(holder)을 그대로 갖고와서 새로운 내용 채우기
            holder = (ViewHolder) convertView.getTag();
        }

        // 넘어온 값을 일정 항목에 할당
        final BaseTask task = mDataList.get(position);
        int type = task.getType();
        // Todo 계열 일정 : D-Day 대신 완료 체크박스 표시
        if(type == 2 || type == 4){

            holder.layoutDay.setVisibility(View.GONE);
            holder.checkTodo.setVisibility(View.VISIBLE);
            // A new listener is set on every bind because a recycled row may now belong to another
            // task; it captures this call's task.
            holder.checkTodo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = ((CheckBox) view).isChecked();
                    // The click has already toggled the box, so isChecked is the new state; it is
                    // saved by task index, mirrored in memory and counted.
                    if (isChecked) {
                        BaseTask.updateCheckTrue(context,task.getIndex());
                        task.setCheck(true);
                        ReminderMainActivity.completeTodoCount ++;
                    } else {
                        BaseTask.updateCheckFalse(context,task.getIndex());
                        task.setCheck(false);
                        ReminderMainActivity.completeTodoCount --;
                    }
                    notifyDataSetChanged();
                    ReminderMainActivity.updateTodoDelMenu();
                }
            });

            holder.textTime.setVisibility(View.GONE);
            Log.d(TAG, "check Todo 업데이트 !");
            // setChecked does not fire the OnClickListener, so showing the saved state here does
            // not write it back.
            if (task.isCheck()) {
                holder.checkTodo.setChecked(true);
            } else {
                holder.checkTodo.setChecked(false);
            }
        }

        // 장기 일정(과거 + 미래) : D-Day(+일수) & 날짜
        else {

            holder.textTitle.setTextColor(Color.rgb(49,51,57));

            // 시간
            holder.textTime.setText(task.getStringTargetDate());
            holder.textTime.setVisibility(View.VISIBLE);

            // time range layout
            holder.layoutDay.setVisibility(View.VISIBLE);
            holder.checkTodo.setVisibility(View.GONE);

            // + 오늘 , - n일 , + n일
            holder.textRemainTime.setText(getStringRemainTime(task, type));    // d-n 일
            holder.textRemainTime.setTextColor(BaseTask.getListColor(context,type));

            // D 접두어 색상
            holder.textPrefix.setText(getStringPrefixTime(task, type));
            holder.textPrefix.setTextColor(BaseTask.getListColor(context,type));
        }

        holder.textTitle.setText(task.getTitleWithDDay());                              // 타이틀
        holder.imageView.setImageResource(BaseTask.getListIcon(type));
        return convertView;
    }

    private boolean isTodoWithNoTime(BaseTask task, int mType){
        if( !task.needAlert() && (mType == 2 || mType == 4) )
            return true;
        else return false;
    }
    /**
     * Three cases: a remaining time of exactly 0 gives the today text, a timed task due today
     * gives the elapsed text, and everything else gives a day count.
     */
    private String getStringRemainTime(BaseTask task, int type){
        String rtnString = null;
        long time = task.getRemainTime(null);       // 남은 시간 (종료시간 - 현재시간), ms
        // 오늘은 날짜 대신 오늘, Todo는 남은 시간 없음
        if( time == 0 ){            // 오늘
            rtnString = setStringRemainTimeWhenToday(task, type, rtnString);
        }
        // 현재 진행형 - 과거는 "지남", 앞으로는 남은 시간 ("- 일" or "Day")
        else if( !task.isAlldayEvent() && task.isAlarmDay(null) ){
            rtnString = setStringRemainTimeWhenElapsed(time);
        }
        else {
            rtnString = setStringRemainTimeWhenDay(type, time);
        }
        return rtnString;
    }

    private String getStringPrefixTime(BaseTask task, int type){

        String rtnString;

        long time = task.getRemainTime(null);
        // Zero counts as upcoming, so it gets "D-", while for example -5000 ms gets "D+".
        if( time >= 0 )
            rtnString = "D-";
        else
            rtnString = "D+";

        return rtnString;
    }

    private String setStringRemainTimeWhenElapsed(long time){
        String rtnString;
        Calendar cal = Calendar.getInstance();

        // A negative time gives the past text in both branches; only a non-negative time that
        // passes this threshold gives the today text.
        if(time > -BaseTask.getTimeWithoutHour(cal.getTimeInMillis())){//진행형, 오늘
            if(time < 0)
                rtnString = context.getString(R.string.list_task_time_state_past);
            else
                rtnString = context.getString(R.string.today);
        }
        else {
            rtnString = context.getString(R.string.list_task_time_state_past);
        }
        return rtnString;
    }

    private String setStringRemainTimeWhenDay(int type, long time){
        String rtnString;
        // Remaining milliseconds are converted into a whole day count.
        int day = BaseTask.getDayCount(time);

        // 미래
        if(day >= 0) {
            if(day == 0)
                rtnString = context.getString(R.string.today);
            else
                rtnString = Integer.toString(day);
        }
        // 과거 : D + n 부분 n - 1이 나와야함
        else {
            // Past days are shifted by one before the sign is dropped, so a count of -2 shows as
            // "3".
            day = day - 1;
            rtnString = Integer.toString(Math.abs(day));
        }
        return rtnString;
    }
    /**
     * When neither condition holds, the incoming value (null from getStringRemainTime) is returned
     * unchanged and an error is logged.
     */
    private String setStringRemainTimeWhenToday(BaseTask task, int type, String rtnString){

        // 종료시간 없는 Todo / 기념일 => 시간 없음
        if( isTodoWithNoTime(task, type) )
            rtnString = "";
            // 그외 => All Day
        else if( task.isAlldayEvent() )
            rtnString = "Day";
        else
            Log.e(TAG, "never come in getStringRemainTime() - 1");

        return rtnString;
    }


    /**
     * Holds the row's child views, looked up once when the row is inflated and stored as its tag.
     */
    public static class ViewHolder {
        public CheckBox checkTodo;
        public TextView textTitle;
        public TextView textPrefix;
        public TextView textTime;
        public TextView textRemainTime;
        public LinearLayout layoutDay;
        public ImageView imageView;
    }

}
