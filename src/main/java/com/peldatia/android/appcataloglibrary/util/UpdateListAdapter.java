/*
 * Feeds a ListView of catalog apps, reusing row views through AppViewHolder and choosing each
 * row's icon, badge, description and two buttons from the AppData flags. Icons come first from
 * ImageCache; when none is found, an UpdateIcon task downloads one and later fills the row,
 * matched through the ImageView tag. Button listeners record a usage statistic and then open the
 * item's web page, the market listing or the installed app. The list is a static field, so it is
 * shared by every adapter instance and replaced by initList.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.android.appcataloglibrary.R;
import com.peldatia.android.appcataloglibrary.statistics.Statistics;

import java.util.ArrayList;
import java.util.TreeMap;

public class UpdateListAdapter extends BaseAdapter {
    private static final String TAG =  "UpdateListAdapter";
    /**
     * Positions found in dataTypeMap use TYPE_CAMP and show the mapped text as the title; all
     * other positions are app rows. TYPE_MAX is the number of types, which lets ListView keep a
     * separate recycle pool for each.
     */
    private static final int TYPE_CAMP  = 0;
    private static final int TYPE_APP   = 1;
    private static final int TYPE_MAX   = 2;

    public static ArrayList<AppData> listItems;
    private TreeMap<Integer, String> dataTypeMap = new TreeMap<Integer, String>();
    private LayoutInflater mInflater;
    private Context context;
    private Activity activity;
    private Statistics statics;

    public UpdateListAdapter(Activity act, Context mContext, ArrayList<AppData> data) {
        context         = mContext;
        activity        = act;
        statics         = new Statistics(mContext);
        mInflater       = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Starts from an empty list so that a null argument still gives a getCount of zero instead
        // of failing.
        listItems = new ArrayList<AppData>();
        initList(data);
    }

    public void initList(ArrayList<AppData> data){
        if(data != null ) {
            // Keeps the caller's list reference, so later changes the caller makes to it show up
            // after the next notifyDataSetChanged.
            listItems = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(dataTypeMap.containsKey(position)) return TYPE_CAMP;
        else return TYPE_APP;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public AppData getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        AppViewHolder holder;

        int type = getItemViewType(position);
        // A new view is inflated and its child views are looked up once, then kept in the tag.
        // Recycled views reuse that holder, which is why every property set below must be set
        // again on each call.
        if(v == null){
            holder = new AppViewHolder();
            switch (type) {
                case TYPE_APP:
                    v = mInflater.inflate(R.layout.item_app, null);

                    holder.textTitle = (TextView)v.findViewById(R.id.item_text_title);
                    holder.btnEvent = (Button)v.findViewById(R.id.item_btn_event);
                    holder.btnFunc = (Button)v.findViewById(R.id.item_btn_func);
                    holder.imageIcon = (ImageView)v.findViewById(R.id.item_icon);
                    holder.imageBadge = (ImageView)v.findViewById(R.id.item_badge);
                    holder.textDesc = (TextView)v.findViewById(R.id.item_text_desc);
                    break;

                case TYPE_CAMP:
                    break;
            }
            v.setTag(holder);
        }else{
            holder = (AppViewHolder)v.getTag();
        }

        switch (type) {
            case TYPE_CAMP:
                holder.textTitle.setText(dataTypeMap.get(position));
                break;

            case TYPE_APP:
                AppData data = listItems.get(position);

                if(data != null){
                    holder.textTitle.setText(data.getAppName());

                    // Alpha 255 is fully opaque; 96 of 255 dims icons of apps not yet installed to
                    // about 38 percent.
                    if (data.isInstallState()) holder.imageIcon.setAlpha(255);
                    else holder.imageIcon.setAlpha(96);

                    //Icon
                    ImageCache imgCache = new ImageCache(context);
                    // Whatever ImageCache returns for the package replaces the icon the item held
                    // before.
                    data.setIcon(imgCache.load(data.getPackageName()));
                    // Tagging the view with this item lets UpdateIcon check on completion that the
                    // row was not recycled for another item.
                    holder.imageIcon.setTag(data);

                    if (data.getIcon() == null) {
                        // execute returns at once and the result arrives later in onPostExecute on
                        // the UI thread, so the placeholder is shown until then.
                        UpdateIcon updateIcon = new UpdateIcon(holder.imageIcon, data, context);
                        updateIcon.execute(data.getIconURL());
                        if (data.getIcon() == null) {
                            holder.imageIcon.setImageResource(R.drawable.no_icon);
                        } else {
                            holder.imageIcon.setImageDrawable(data.getIcon());
                        }
                    }else{
                        holder.imageIcon.setImageDrawable(data.getIcon());
                    }

                    holder.imageBadge.setVisibility(View.VISIBLE);
                    // getBadge must not return null, since equals is called on it. For usable
                    // apps, new, event and hot each pick their icon. Any other value shows the
                    // upgrade badge when an update is needed and hides the badge otherwise.
                    String badge = data.getBadge();
                    if (data.isCanUse()) {
                        if(badge.equals("new")) holder.imageBadge.setImageResource(R.drawable.ico_new);
                        else if(badge.equals("event")) holder.imageBadge.setImageResource(R.drawable.ico_event);
                        else if(badge.equals("hot")) holder.imageBadge.setImageResource(R.drawable.ico_hot);
                        else{
                            if(data.isNeedUpdate()) holder.imageBadge.setImageResource(R.drawable.ico_upgrade);
                            else holder.imageBadge.setVisibility(View.GONE);
                        }
                        holder.textDesc.setText(data.getAppIntro());
                    }else{
                        // Unusable apps always get the unable badge, the cannot-install text and a
                        // dimmed icon, overriding the full alpha set above for installed apps.
                        holder.imageBadge.setImageResource(R.drawable.ico_unable);
                        holder.textDesc.setText(context.getResources().getString(R.string.cannot_install_msg));
                        holder.imageIcon.setAlpha(96);
                    }
                    // An empty event URL hides the button. Otherwise both labels open the same
                    // URL, and only the event badge changes the text from home to event.
                    if (data.getEventURL().length() != 0) {
                        if (badge.equals("event")) {
                            holder.btnEvent.setText(context.getResources().getString(R.string.list_btn_event));
                            holder.btnEvent.setOnClickListener(webListener(data.getEventURL(), data.getPackageName()));
                        } else {
                            holder.btnEvent.setText(context.getResources().getString(R.string.list_btn_home));
                            holder.btnEvent.setOnClickListener(webListener(data.getEventURL(), data.getPackageName()));
                        }
                        holder.btnEvent.setVisibility(View.VISIBLE);
                    } else {
                        holder.btnEvent.setVisibility(View.GONE);
                    }
                    // Visibility and enabled state are reset because a recycled view may come from
                    // an unusable row where the button was disabled.
                    holder.btnFunc.setVisibility(View.VISIBLE);
                    holder.btnFunc.setEnabled(true);
                    //install_state
                    if (data.isInstallState()) {
                        if (data.isNeedUpdate()) {
                            holder.btnFunc.setOnClickListener(upgradeListener(data.getPackageName()));
                            holder.btnFunc.setText(context.getResources().getString(R.string.list_btn_update));
                            holder.btnFunc.setBackgroundResource(R.drawable.selector_btn_yellow);
                            holder.btnFunc.setTextColor(Color.rgb(113, 77, 0));
                        } else {
                            holder.btnFunc.setOnClickListener(runListener(data.getPackageName()));
                            holder.btnFunc.setText(context.getResources().getString(R.string.list_btn_run));
                            holder.btnFunc.setBackgroundResource(R.drawable.selector_btn_grey);
                            holder.btnFunc.setTextColor(Color.rgb(62, 62, 62));
                        }
                    } else {
                        if (data.isCanUse()) {

                            holder.btnFunc.setTextColor(Color.rgb(49, 67, 7));
                            holder.btnFunc.setBackgroundResource(R.drawable.selector_btn_green);
                            holder.btnFunc.setText(context.getResources().getString(R.string.list_btn_install));
                            holder.btnFunc.setOnClickListener(installListener(data.getPackageName()));

                        } else {
                            holder.btnFunc.setTextColor(Color.rgb(62, 62, 62));
                            holder.btnFunc.setBackgroundResource(R.drawable.selector_btn_grey);
                            holder.btnFunc.setText(context.getResources().getString(R.string.list_btn_cannot_install));
                            holder.btnFunc.setEnabled(false);
                            holder.btnFunc.setOnClickListener(null);
                        }
                    }
                }
                break;
        }

        return v;
    }

    /**
     * Child views of one row, found once per inflated view and stored in its tag.
     */
    static public class AppViewHolder
    {
        public ImageView imageBadge;
        public ImageView imageIcon;
        public TextView textTitle;
        public TextView textDesc;
        public Button btnEvent;
        public Button btnFunc;
    }

    ////Events
    private View.OnClickListener webListener(final String eventPage, final String pkgName) {
        // Records a homepage statistic, then opens the URL in whatever app handles ACTION_VIEW.
        // FLAG_ACTIVITY_NEW_TASK is set because the start goes through the stored Context, which
        // need not be an Activity.
        return new View.OnClickListener() {
            public void onClick(View v) {
                statics.sendUsageState(Statistics.TYPE_HOMEPAGE, pkgName);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(eventPage));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
    }

    private void goMaket(String packageName){
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme opens the store's details page for the package; the same NEW_TASK flag
        // applies as for web links.
        intent.setData(Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private View.OnClickListener runListener(final String pkgName) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The launch intent is started from the Activity, so no new-task flag is needed.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                // Packages without a launcher activity have no launch intent
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        };
    }

    private View.OnClickListener upgradeListener(final String packageName) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Upgrade and install both open the market page and differ only in the statistic
                // type recorded first.
                statics.sendUsageState(Statistics.TYPE_UPGRADE, packageName);
                goMaket(packageName);
            }
        };
    }

    private View.OnClickListener installListener(final String packageName) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                statics.sendUsageState(Statistics.TYPE_MARKET, packageName);
                goMaket(packageName);
            }
        };
    }
}
