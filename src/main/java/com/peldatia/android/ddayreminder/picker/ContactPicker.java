/*
 * Shows the device contacts that have a birthday event with a full date and returns the tapped
 * contact's name and birth year, month and day to the calling activity. onCreate queries the
 * contacts data, parses each usable date into a ContactData, and hands the resulting list to
 * ContactListAdapter for display. A row tap sets RESULT_OK with those values as extras and
 * finishes the activity.
 */
package com.peldatia.android.ddayreminder.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.ddayreminder.R;

import java.util.ArrayList;

public class ContactPicker  extends Activity {
    private static final String TAG = "ContactPicker";
    private ArrayList<ContactData> contactArray = new ArrayList<ContactPicker.ContactData>();
    private ListView listContact;
    private ContactListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);
        listContact = (ListView)findViewById(R.id.contact_picker_list);


        // managedQuery ties the cursor to this Activity's lifecycle, so it is not closed here.
        Cursor cursor = getBirthdayContacts();
        String strName, strBirth;
        // Indexes are looked up once, from the two projected columns, before iterating.
        int nameColumn = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
        int bDayColumn = cursor.getColumnIndex(CommonDataKinds.Event.START_DATE);
        ContactData data;

        while (cursor.moveToNext()) {
            strName = cursor.getString(nameColumn);
            strBirth = cursor.getString(bDayColumn);
            // only full dates in yyyy-MM-dd form
            if(strBirth != null && strBirth.length() == 10) {
                data = new ContactData(strName, strBirth);
                contactArray.add(data);
            }
        }

        listContact.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contactArray directly because the adapter shows that same
                // list in the same order.
                ContactData data = contactArray.get(position);

                Intent intent = new Intent();
                intent.putExtra("name", data.name);
                intent.putExtra("year", data.year);
                intent.putExtra("month", data.month);
                intent.putExtra("day", data.day);

                // The caller receives the extras "name", "year", "month" and "day", the last three
                // as ints, in its result callback.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        adapter = new ContactListAdapter(getApplicationContext(), R.layout.item_aheadlist, contactArray);
        listContact.setAdapter(adapter);
    }

    private Cursor getBirthdayContacts() {
        String[] projection = new String[] {
                Contacts.DISPLAY_NAME,
                CommonDataKinds.Event.START_DATE,
        };

        // The MIME type is bound through selectionArgs, while the birthday type constant is
        // concatenated in as a number.
        String where =
                ContactsContract.Data.MIMETYPE + "= ? AND " +
                        CommonDataKinds.Event.TYPE + "=" + CommonDataKinds.Event.TYPE_BIRTHDAY;

        String[] selectionArgs = new String[] {
                CommonDataKinds.Event.CONTENT_ITEM_TYPE
        };

        // COLLATE LOCALIZED orders names by the device locale's rules rather than by raw character
        // codes.
        String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        return managedQuery(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, sortOrder);
    }

    /**
     * Holds one parsed birthday row and its preformatted list text.
     */
    private class ContactData {
        public String name;
        public int year;
        public int month;
        public int day;
        public boolean lunar;
        public String listTitle;

        public ContactData(String name, String bd) {
            this.name = name;
            // "1985-03-07" splits into year 1985, month 3 and day 7, giving the listTitle "(1985.
            // 3. 7) Name", since %2d pads with a space.
            String[] arrBirth = bd.split("-");
            year = Integer.parseInt(arrBirth[0]);
            month = Integer.parseInt(arrBirth[1]);
            day = Integer.parseInt(arrBirth[2]);
            lunar = true;
            listTitle = String.format("(%4d.%2d.%2d) %s", year, month, day, name);
        };
    }


    /**
     * Renders each ContactData as a single text row.
     */
    private class ContactListAdapter extends ArrayAdapter<ContactData> {

        private ArrayList<ContactData> items;

        public ContactListAdapter(Context context, int textViewResourceId, ArrayList<ContactData> itmes){
            super(context, textViewResourceId, itmes);
            this.items = itmes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v = convertView;
            ContactListHolder holder;

            // A row is inflated only when there is no recycled view, and its holder is stored in
            // the tag so later calls skip findViewById.
            if(v == null) {
                holder = new ContactListHolder();

                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_aheadlist, null);
                holder.text = (TextView)v.findViewById(R.id.item_aheadlist_text);

                // The shared item layout has a check view that this picker hides.
                v.findViewById(R.id.item_aheadlist_check).setVisibility(View.GONE);
                v.setTag(holder);
            } else {
                holder = (ContactListHolder)v.getTag();
            }

			ContactData item = items.get(position);
			if(item != null){
                holder.text.setText(item.listTitle);
			}

			return v;
        }

    }


    /**
     * Caches a row's TextView between getView calls.
     */
    public static class ContactListHolder {
        public TextView text;
    }

}
