/*
 * Shows a screen listing catalog apps, ordered from highest to lowest score. onCreate reads the
 * title height, closing animation and an initial success flag from the launching intent, sizes the
 * title bar, wires the back button and records the visit in preferences. Each onResume clears the
 * shared list and, 100 ms later, calls updateApp. While existInven is false, updateApp asks a
 * ReadJSON instance for the app list, and its callback stores the list and success flag and then
 * calls updateUI. updateUI shows either the failure layout or the list, sorts the list and hands
 * it to the adapter.
 */
package com.peldatia.android.appcataloglibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldatia.android.appcataloglibrary.data.PreferenceData;
import com.peldatia.android.appcataloglibrary.statistics.Statistics;
import com.peldatia.android.appcataloglibrary.util.AppData;
import com.peldatia.android.appcataloglibrary.util.ReadJSON;
import com.peldatia.android.appcataloglibrary.util.StaticData;
import com.peldatia.android.appcataloglibrary.util.UpdateListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CatalogActivity extends Activity {

    protected static final String TAG = "CatalogActivity";

    private boolean existInven = false;


    private Statistics statics;

    private ListView listView;

    /**
     * Static, so every instance of this class shares it. onResume clears it, and the ReadJSON
     * callback replaces the reference with the list it receives.
     */
    public static ArrayList<AppData> appDataList = new ArrayList<AppData>();

    private UpdateListAdapter listAdapter;

    private ReadJSON updater = null;

    /**
     * A value of -1 means no closing animation, because endAnimation runs one only when this is 0
     * or more.
     */
    private int animation = -1;

    // 창 상단의 타이틀 높이 조절
    private int titleHeight = -1;

    private LinearLayout btnBack;

    private Context context;

    private boolean loadSuccess;

    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            // Runs after finish() so the transition plays as the screen closes, the same order
            // onBackPressed uses.
            endAnimation();
        }
    };

    //상위 순위부터 앱이 리스팅 될 수 있도록 +우선순위를 부여한다.
    private Comparator<AppData> comparator = new Comparator<AppData>() {
        @Override
        public int compare(AppData lhs, AppData rhs) {
            int lScore = lhs.getScore();
            int rScore = rhs.getScore();
            // Sorts in descending order: with scores 5 and 3, compare returns -1, so the app
            // scored 5 comes first. Equal scores return 0 and keep their place, since
            // Collections.sort is stable.
            return lScore < rScore ? 1 : lScore > rScore ? -1 : 0;
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_inven_main);

        context = getApplicationContext();

        statics = new Statistics(context);

        // The value is read as dp, defaulting to 48, and converted to pixels for the title bar
        // below.
        titleHeight = getIntent().getIntExtra("height", 48);
        animation = getIntent().getIntExtra("animation", Animation.SLIDE_RIGHT_TO_LEFT);

        LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layout_title_bar);
        layoutTitle.getLayoutParams().height = (int) StaticData.pxFromDp(context, titleHeight);

        listView = (ListView) findViewById(R.id.list_view);
        btnBack = (LinearLayout) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(finishListener);

        // Initial state only; the ReadJSON callback overwrites it with the real load result.
        loadSuccess = getIntent().getBooleanExtra("success", false);

        loadContentProvider();

        PreferenceData preferenceData = new PreferenceData(this);

        preferenceData.setLastvisit();

    }

    private void loadContentProvider() {
        existInven = false;
    }


    @Override public void onBackPressed() {
        super.onBackPressed();
        endAnimation();
    }

    protected void endAnimation() {
        if (animation >= 0)
            Animation.run(this, animation);
    }

    @Override protected void onResume() {

        appDataList.clear();

        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                updateApp();
                return false;
            }
        });

        // The message content is ignored, because any message received by the handler triggers
        // updateApp.
        handler.sendEmptyMessageDelayed(0, 100);

        super.onResume();
    }


    @Override protected void onStart() {
        super.onStart();

    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }


    private void updateApp() {

        if (!existInven) {

            appDataList.clear();

            // Creates the loader only once and reuses it on later resumes, so the callback is
            // attached a single time.
            if (updater == null) {
                updater = new ReadJSON(context, StaticData.getDensity(this));
                updater.callback = new ReadJSON.PostProcess() {
                    @Override public void postProcess(ArrayList<AppData> appList, boolean success) {
                        loadSuccess = success;
                        appDataList = appList;

                        updateUI();

                    }
                };
            }

            Log.d(TAG, "call updateAppList");
            updater.updateAppList();

        } else {

            loadSuccess = true;
            updateUI();
        }
    }

    private void updateUI() {

        //실패 예외처리를 함.
        if (!loadSuccess) {
            findViewById(R.id.layout_fail).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_fail).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // Sorts before the list reaches the adapter. The first call creates the adapter and
        // attaches it to the ListView, and later calls refresh the existing adapter through
        // initList.
        Collections.sort(appDataList, comparator);
        if (listAdapter != null) {
            listAdapter.initList(appDataList);
        } else {
            listAdapter = new UpdateListAdapter(this, context, appDataList);
            listView.setAdapter(listAdapter);
        }
    }


}
