/*
 * Builds a drop-down popup menu from a list of items. Callers add MoreMenuPopupItem objects, then
 * showDialog inflates a container, appends each item's view in insertion order and shows it under
 * an anchor view. The window is only created in showDialog, so dismiss needs showDialog to have
 * run first.
 */
package com.peldatia.android.library.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.peldatia.android.library.ui.R;

import java.util.ArrayList;

public class MoreMenuPopup {
    /**
     * Insertion order here is the order in which rows are added to the popup layout.
     */
    private ArrayList<MoreMenuPopupItem> itemList = new ArrayList<MoreMenuPopupItem>();
    private Context mContext;
    private PopupWindow mPopupWindow;

    public MoreMenuPopup(Context context) {
        mContext = context;
    }

    public Context getContext(Context context) {
        return mContext;
    }

    public void addItem(MoreMenuPopupItem item) {
        itemList.add(item);
    }

    /**
     * + 아이템을 화면에 추가
     *
     * @param anchor : 메뉴가 붙을 대상이 되는 View
     */
    public void showDialog(View anchor, int xOff, int yOff) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.popupwindow_moremenu, null);
        LinearLayout tempLayout = (LinearLayout) contentView.findViewById(R.id.popup_window);

        // Rows are inflated anew on every call, so items added after showing appear on the next
        // showDialog.
        for (MoreMenuPopupItem item : itemList) {
            tempLayout.addView(item.getView(mContext));
        }

        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with setOutsideTouchable, a non-null background lets touches outside the popup
        // close it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setContentView(tempLayout);
        mPopupWindow.setOutsideTouchable(true);
        // xOff and yOff shift the popup, in pixels, from the anchor's bottom-left corner.
        mPopupWindow.showAsDropDown(anchor, xOff, yOff);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
