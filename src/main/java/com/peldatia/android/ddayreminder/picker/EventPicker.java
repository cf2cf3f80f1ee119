/*
 * Shows a list of predefined events read from a string-array resource and returns the tapped one
 * to the calling activity. onCreate calls parseStringArray, which splits each resource entry into
 * fields, builds its start date and display text, drops events whose database key TaskDBHandler
 * already finds, and sorts the rest by day of year. The same list backs EventListAdapter and the
 * item click handler, so a list position maps straight to the EventData sent back. Tapping an item
 * finishes with RESULT_OK and the event's fields as extras; the close button finishes with
 * RESULT_CANCELED.
 */
package com.peldatia.android.ddayreminder.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.CommonData;
import com.peldatia.android.ddayreminder.R;
import com.peldatia.android.ddayreminder.database.TaskDBHandler;
import com.peldatia.android.ddayreminder.lunar.DateSave;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class EventPicker extends Activity {

    private static final String TAG = "EventPicker";

    /**
     * Positions of the colon-separated fields in each resource entry: id, title, lunar flag, start
     * date, end and memo. MAX_EVENT_PART is the split limit, so any colons after the fifth stay
     * inside the memo field.
     */
    private static final int PART_ID = 0;
    private static final int PART_TITLE = 1;
    private static final int PART_LUNAR = 2;
    private static final int PART_START = 3;
    private static final int PART_END = 4;
    private static final int PART_MEMO = 5;
    private static final int MAX_EVENT_PART = 6;

    private Locale locale;
    private EventListAdapter adapter;
    private ListView listEvent;

    /**
     * Replaced in onCreate by the parsed list; the adapter and the item click handler both read
     * this same list, so its order is the on-screen order.
     */
    private ArrayList<EventData> eventDataList = new ArrayList<>();
    private EventComparator eventComparator = new EventComparator();

    private Button btnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_event_picker);

        // Read once here; parseStringArray uses it to choose the Korean or the generic label and
        // to format dates and ordinals.
        locale = getResources().getConfiguration().locale;

        listEvent = (ListView) findViewById(R.id.list_event_picker);
        // Must run before the adapter is built, since the adapter keeps the list it is given.
        eventDataList = parseStringArray(R.array.event_date);
        adapter = new EventListAdapter(getApplicationContext(), R.layout.item_event, eventDataList);

        btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        listEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // The position indexes eventDataList directly, which holds because the adapter
                // shows this very list without filtering.
                EventData data = eventDataList.get(position);

                // The memo extra is the empty string set when the event was built, and "weeks" is
                // the number DateSave gave for the weekday code.
                intent.putExtra("title", data.getTitle());
                intent.putExtra("memo", data.getMemo());
                intent.putExtra("start_date", data.getStartTime());
                intent.putExtra("event_index", data.getIndex());
                intent.putExtra("lunar", data.isLunarType());
                intent.putExtra("weeks", data.getWeekdays());

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        listEvent.setAdapter(adapter);
    }

    /**
     * Holds the two text views of one row so that a recycled row skips findViewById.
     */
    public static class EventListHolder {
        public TextView textTitle;
        public TextView textDate;
    }

    private class EventListAdapter extends ArrayAdapter<EventData> {

        private ArrayList<EventData> items;

        public EventListAdapter(Context context, int textViewResourceId, ArrayList<EventData> itmes) {
            super(context, textViewResourceId, itmes);
            this.items = itmes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventListHolder holder;
            // A new row is inflated and its holder stored as the view tag; a recycled row gets its
            // holder back from that tag.
            if (convertView == null) {
                holder = new EventListHolder();
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_event, null);

                holder.textTitle = (TextView) convertView.findViewById(R.id.text_title);
                holder.textDate = (TextView) convertView.findViewById(R.id.text_date);
                convertView.setTag(holder);
            } else {
                holder = (EventListHolder) convertView.getTag();
            }

            EventData data = items.get(position);
            if (data != null) {
                holder.textTitle.setText(data.getTitle());
                holder.textDate.setText(data.getDate());
            }

            return convertView;
        }
    }

    /**
     * Each entry is split on ':' into up to MAX_EVENT_PART fields. Entries whose start date does
     * not have three dot-separated parts are logged and skipped, and events whose quoted key
     * findEvent reports are left out. The kept events are sorted by day of year before returning.
     */
    public ArrayList<EventData> parseStringArray(int stringArrayResourceId) {
        String[] stringArray = getResources().getStringArray(stringArrayResourceId);
        String[] weekArray = getResources().getStringArray(R.array.weekdays);
        ArrayList<EventData> outputArray = new ArrayList<>();

        SimpleDateFormat singleDateFormat = new SimpleDateFormat("y.M.d");
        SimpleDateFormat lunarDateFormat = new SimpleDateFormat("M.d");
        SimpleDateFormat listDateFmt = new SimpleDateFormat(getString(R.string.event_picker_list_date),locale);

        Calendar startEvent = Calendar.getInstance();
        Calendar endEvent = Calendar.getInstance();

        String memoString="";
        boolean exceptYear = false;
        // Year given to entries whose year part is "0", so such events land in the current year.
        int curYear = startEvent.get(Calendar.YEAR);
        String dbIndex;

        TaskDBHandler taskDBHandler = new TaskDBHandler(getApplicationContext());

        for (String entry : stringArray) {
            String[] splitResult = entry.split(":", MAX_EVENT_PART);
            // Reset for every entry; it is non-empty only when the day part ends in a weekday
            // code, and that decides both the list label and the weekdays value.
            String strMWeek = "";//03feb:01fri

            int index = Integer.parseInt(splitResult[PART_ID]);

            // Starts at the current moment; only year, month and day are overwritten, so the time
            // of day stays that of now.
            Date date = new Date();
            String[] splitDate = splitResult[PART_START].split("\\."); //1900.3.1

            Log.d(TAG, "len : " + splitDate.length);
            if (splitDate.length == 3) {
                // Year "0" marks an event that recurs each year; for example "0.3.1" becomes March
                // 1 of curYear with exceptYear true.
                if (splitDate[0].equals("0")) { //except year
                    exceptYear = true;
                    date.setYear(curYear - 1900);
                    date.setMonth(Integer.parseInt(splitDate[1])-1);

                    // A day part ending in a lowercase letter carries a three-letter code after
                    // the day number: "01fri" gives strMWeek "fri" and day 1.
                    if(splitDate[2].matches(".*[a-z]")) { //except year and week type
                        strMWeek = splitDate[2].substring(splitDate[2].length() - 3);
                        int day = Integer.parseInt(splitDate[2].substring(0, splitDate[2].length() - 3));
                        date.setDate(day);
                    }else{
                        date.setDate(Integer.parseInt(splitDate[2]));
                    }
                } else {
                    exceptYear = false;
                    date.setYear(Integer.parseInt(splitDate[0]) - 1900);
                    date.setMonth(Integer.parseInt(splitDate[1])-1);
                    date.setDate(Integer.parseInt(splitDate[2]));
                }
                startEvent.setTimeInMillis(date.getTime());
                // Every event gets this same fixed end time; the PART_END field is not read.
                endEvent.setTimeInMillis(99999999999999999L);

                boolean lunarType = false;
                if (splitResult[PART_LUNAR].equals("+")) {
                    lunarType = true;
                }

                memoString = splitResult[PART_MEMO];

                String listDate;
                // Without a weekday code the label is the start date in the resource pattern; in a
                // Korean locale a fixed Korean word is put before it when the lunar field is not
                // "+".
                if (strMWeek.length() == 0) { // except week

                    if(locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
                        if (splitResult[PART_LUNAR].equals("+")) {
                            listDate = listDateFmt.format(startEvent.getTime());
                        } else {
                            listDate = String.format("%s %s", "음력", listDateFmt.format(startEvent.getTime()));
                        }
                    }else{
                        listDate = String.format("%s", listDateFmt.format(startEvent.getTime()));
                    }
                } else {
                    // With a weekday code the label is built from the month number, the locale's
                    // ordinal of the day and the weekday name picked from the weekdays array by
                    // DateSave's number.
                    String strWeekDay = weekArray[DateSave.convertStringToNumber(strMWeek)];
                    listDate = String.format(locale,getString(R.string.event_picker_radix_date), date.getMonth() + 1,
                            CommonData.getOrdinal(date.getDate(), locale),
                            strWeekDay);
                }


                String title = splitResult[PART_TITLE];

                // The search form wraps the key in single quotes, so index 7 gives 'Event7'.
                dbIndex = makeDBIndex(index, true);
                if (!taskDBHandler.findEvent(dbIndex)) {
                    // the picked event starts with an empty memo
                    EventData event = new EventData(index,listDate,splitResult[PART_TITLE], "",
                            startEvent.getTimeInMillis(),endEvent.getTimeInMillis(),
                            exceptYear, lunarType, strMWeek);

                    outputArray.add(event);
                }
            } else {
                Log.e(TAG, "parsing Error");
            }
        }
        // Closed only after the loop, because findEvent is called once for every entry with a
        // three-part date.
        taskDBHandler.close();
        Collections.sort(outputArray, eventComparator);
        return outputArray;
    }

    /**
     * Builds "Event" plus the index; with search true it is wrapped in single quotes, otherwise
     * bare, e.g. Event7. Locale.US keeps the digits ASCII.
     */
    private String makeDBIndex(int index,boolean search){
        String strDBIndex = "Event";
        String outputString;

        if(search){
            outputString = String.format(Locale.US,"'%s%d'",strDBIndex,index);
        }else {
            outputString = String.format(Locale.US,"%s%d",strDBIndex,index);
        }
        return outputString;
    }

    /**
     * One list row and the data returned when it is picked; built only inside parseStringArray.
     */
    private class EventData {
        private int index;
        private String title;
        private String date;
        private String memo;
        private long startTime;
        private long endTime;
        private boolean exceptYear;
        private boolean lunarType;
        private int weekdays;

        public EventData(int index,String date,String title, String memo, long startTime, long endTime, boolean exceptYear,
                         boolean lunarType, String weeks) {

            this.setIndex(index);
            this.setTitle(title);
            this.setDate(date);
            this.setStartTime(startTime);
            this.setEndTime(endTime);
            this.setMemo(memo);
            this.setExceptYear(exceptYear);
            this.setLunarType(lunarType);

            // The weekday code is kept as the number DateSave gives for it, which is what the
            // "weeks" extra carries.
            this.weekdays = DateSave.convertStringToNumber(weeks);

        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getDate() {
            return this.date;
        }

        public int getWeekdays() {
            return weekdays;
        }

        public void setMemo(String memo) {
            this.memo = memo;
        }

        public String getMemo() {
            return this.memo;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getEndTime() {
            return this.endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public boolean isExceptYear() {
            return this.exceptYear;
        }

        public void setExceptYear(boolean exceptYear) {
            this.exceptYear = exceptYear;
        }

        public boolean isLunarType() {
            return this.lunarType;
        }

        public void setLunarType(boolean lunarType) {
            this.lunarType = lunarType;
        }
    }

    /**
     * Orders events by day of year only, ignoring the year, so a January date sorts before a March
     * date even when its year is later; two events on the same day compare as 0.
     */
    private class EventComparator implements Comparator<EventData> {
        @Override
        public int compare(EventData lhs, EventData rhs) {
            Calendar lhsCal = Calendar.getInstance();
            Calendar rhsCal = Calendar.getInstance();

            lhsCal.setTimeInMillis(lhs.getStartTime());
            rhsCal.setTimeInMillis(rhs.getStartTime());

            long lhsT = lhsCal.get(Calendar.DAY_OF_YEAR);
            long rhsT = rhsCal.get(Calendar.DAY_OF_YEAR);

            if (lhsT < rhsT) {
                return -1;
            } else {
                return lhsT == rhsT ? 0 : 1;
            }
        }
    }

}
