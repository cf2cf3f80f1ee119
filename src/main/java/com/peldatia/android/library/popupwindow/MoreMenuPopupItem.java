/*
 * A single popup menu entry holding a title and a click listener. getView inflates a new TextView
 * row on each call and binds both to it, so MoreMenuPopup gets fresh rows every time it shows.
 */
package com.peldatia.android.library.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.peldatia.android.library.ui.R;

public class MoreMenuPopupItem {
    View.OnClickListener listner;
    String title;

    public MoreMenuPopupItem(String title, View.OnClickListener listener) {
        this.listner = listener;
        this.title = title;
    }

    public View getView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        TextView view = (TextView) inflater.inflate(R.layout.popupwindow_moremenu_item, null);
        view.setText(title);
        view.setOnClickListener(listner);
        return view;
    }
}
