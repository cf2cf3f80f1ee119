/*
 * Picks one app banner from a list served by a catalog API, fetches its icon and hands both to a
 * listener that builds the banner view; it also reports clicks, and later installs, back to the
 * API. The constructor first runs checkInstall. update() then either downloads a fresh list or
 * reuses the cached JSON, and both paths go through processAd, which picks a target, loads or
 * downloads its icon and calls readyToServe. A listener must be set before the list is processed,
 * since readyToServe throws without one. The cached list, icon bookkeeping and the last clicked
 * item all live in one private preference file.
 */
package com.peldatia.android.library.dodolapps.v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.peldatia.android.library.Cons;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DodolAppsV2 {

    private final static String TAG = "DodolAppsV2";
    /**
     * These codes select which statistics endpoint updateStats calls.
     */
    private final int      STATS_AD_CLICK         = 1;
    private final int      STATS_INSTALL          = 2;
    /**
     * 24 hours in ms between list downloads; the 7-day install window below is 604800000 ms, which
     * still fits in an int before widening.
     */
    private final static   long   UPDATE_CHECK_DELAY     = 24 * 60 * 60 * 1000;
    private final static   long   INSTALL_CHECK_LIMIT    = 7 * 24 * 60 * 60 * 1000;
    private final static String HOST                =  "https://api.appcatalog.example/2";
    private Context mContext;
    private SharedPreferences pref;
    private AsyncHttpClient   client;
    /**
     * A per-instance flag, so each new DodolAppsV2 may run update() once.
     */
    private boolean           updateChecked       = false;
    /**
     * When non-empty, this is appended to the list URL after a dot.
     */
    private String extra;
    private OnDodolAdReadyListener mListener;


    public DodolAppsV2(Context context) {
        mContext = context;


        pref = getContext().getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);

        client = new AsyncHttpClient();
        // Running checkInstall here reports a pending install once per construction, before any
        // list is fetched.
        checkInstall();
        Cons.log("DodolApps DodolAppsV2");
    }

    /**
     * 광고가 준비되면 호출됩니다.
     * @param listener
     */
    public void setOnDodolAdReadyListener(OnDodolAdReadyListener listener) {
        mListener = listener;
    }

    /**
     * 광고 업데이트를 시작합니다.
     * 광고업데이트가 필요한지 판단하는 로직이 들어있으므로, 한번만 호출하면 알아서 업데이트 됩니다.
     */
    public void update() {
        Cons.log("update()");
        try {
            if (!updateChecked) {
                updateChecked = true;
                long lastUpdateTime = pref.getLong("last_update", 0);

                // With no stored time, the default of 0 makes the elapsed time huge, so the first
                // run always downloads.
                if (System.currentTimeMillis() - lastUpdateTime > UPDATE_CHECK_DELAY) {
                    Cons.log("DodolApps update 1");
                    downloadJson();
                } else {
                    Cons.log("DodolApps update 2");
                    restoreFromLocalCache();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Code 100 marks an unexpected exception anywhere in the update decision.
            this.failure(100, "update");
        }
    }

    /**
     * 배너 클릭시 호출합니다. onDodolAdReady 리스너에서 모든 클릭리스너를 부착해줬습니다만 다른이유로 필요하실지도 모르겠습니다.
     * @param targetApp
     */
    public void onClick(JsonDodolAppsListItemV2 targetApp) {
        Cons.log("onClick()");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(targetApp.linkUrl));
            // NEW_TASK is required because the stored context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // Stats are sent only after startActivity succeeds; if the link cannot be opened, the
            // catch skips them.
            updateStats(STATS_AD_CLICK, targetApp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 인스톨 파악용
     */
    private void checkInstall() {
        Cons.log("checkInstall()");
        long clickItemSavedTime = pref.getLong("click_item_time", -1);
        // The default of -1 means no click is pending.
        if (clickItemSavedTime > 0) {
            //제한시간 일주일이내의 설치시에만 체크합니다.
            if (System.currentTimeMillis() - clickItemSavedTime < INSTALL_CHECK_LIMIT) {
                String lastTargetAppJsonString = pref.getString("click_item_data", "");
                JsonDodolAppsListItemV2 lastTargetApp = new Gson().fromJson(lastTargetAppJsonString, JsonDodolAppsListItemV2.class);
                // Leaving the record in place makes every later construction check again until the
                // 7-day window passes.
                if (!hasPackage(lastTargetApp.packageName)) { //설치되지 않았으면 다음 실행때 다시 확인
                    return;
                }
                updateStats(STATS_INSTALL, lastTargetApp);
            }
            // Removing only the time is enough to close the record, because the time is tested
            // first. This runs after an install is reported or once the window has expired.
            pref.edit().remove("click_item_time").commit();
        }
    }

    /**
     * 광고 요청서버에 웹상태통계를 전송합니다.
     * @param statsType
     * @param targetApp
     */
    private void updateStats(int statsType, final JsonDodolAppsListItemV2 targetApp) {
        Cons.log("updateStats()");

        String urlTail = "";
        String locale = getContext().getResources().getConfiguration().locale.toString();
        // An empty locale becomes "null", so the URL keeps all four path segments.
        if(TextUtils.isEmpty(locale)){
            locale += "null";
        }

        // For example, "/ko_KR/com.host/com.target/12". Unlike downloadJson, the locale keeps its
        // underscore here.
        urlTail = "/" + locale
                + "/" + getContext().getPackageName()
                + "/" + targetApp.packageName
                + "/" + targetApp.bannerNo;

        switch (statsType) {
            case STATS_AD_CLICK:
                Cons.log("updateStats STATS_AD_CLICK " + HOST + "/banner/stat/click" + urlTail);
                client.get(HOST + "/banner/stat/click" + urlTail, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        Cons.log("updateStats STATS_AD_CLICK");

                    }

                });
                //인스톨 했다면 저장하지 않음
                if (!hasPackage(targetApp.packageName)) {
                    SharedPreferences.Editor edit = pref.edit();
                    Gson gson = new Gson();
                    String json = gson.toJson(targetApp);
                    edit.putString("click_item_data", json);
                    edit.putLong("click_item_time", System.currentTimeMillis());
                    edit.commit();
                }
                break;
            case STATS_INSTALL:
                Cons.log("updateStats STATS_INSTALL " + HOST + "/banner/stat/install" + urlTail);

                client.get(HOST + "/banner/stat/install" + urlTail, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        Cons.log("updateStats STATS_INSTALL");

                    }

                });
                break;

        }
    }

    /**
     * SharedPreference에 있는 최근 json 다운데이터를 이용하여 배너를 구성합니다.
     */
    private void restoreFromLocalCache() {
        Cons.log("restoreFromLocalCache()");
        // With no cached list, nothing happens and the listener is never called.
        String json = pref.getString("data", null);
        if (json != null) {
            JsonDodolAppsListV2 dodolAppsList = new Gson().fromJson(json, JsonDodolAppsListV2.class);
            processAd(dodolAppsList);
        }
    }


    /**
     * 다운로드 받은 리스트와 이미지 로컬 리소스를 이용하여 배너를 구성합니다.
     */
    private void readyToServe(final Bitmap iconBitmap, final JsonDodolAppsListItemV2 targetApp) {
        Cons.log("readyToServe()");
        // Every path that reaches a banner ends here, so a missing listener fails at serve time
        // rather than at setup.
        if(mListener ==null){
            throw new NullPointerException("리스너가 없음");
        }
        // The listener builds the view. The click handler attached to it runs onClick, which opens
        // the link and records the click, before forwarding to onDodolAdClick.
        final View view = mListener.onDodolAdReady(iconBitmap, targetApp);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DodolAppsV2.this.onClick(targetApp);
                mListener.onDodolAdClick(v);
            }
        });

    }

    /**
     * 서버에서  새로운 json를 요청하고 사용합니다.
     */
    private void downloadJson() {
        Cons.log("downloadJson()");
        //locale 수정
        String locale = getContext().getResources().getConfiguration().locale.toString();
        // For example, a locale of ko_KR with host package com.host gives
        // ".../banner/list/ko-KR/com.host".
        String url = HOST + "/banner/list/" + locale.replace("_", "-") + "/" + getContext().getPackageName();
        //캠프 요청 붙이기
        if (!TextUtils.isEmpty(extra)) {
            url = url + "." + extra;
        }
        Cons.log("DodolApps url " + url);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, JSONObject response) {
                try {
                    Cons.log("DodolApps downloadUpdate " + response.toString());
                    // The "result" string is stored verbatim, so restoreFromLocalCache parses
                    // exactly the same text later.
                    String data = response.getString("result");

                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("data", data);
                    edit.putLong("last_update", System.currentTimeMillis());
                    edit.commit();
                    // The text and timestamp are committed before parsing, so a list Gson rejects
                    // is still cached and reused until 24 hours pass.
                    JsonDodolAppsListV2 dodolAppsList = new Gson().fromJson(data, JsonDodolAppsListV2.class);
                    processAd(dodolAppsList);
                } catch (JsonSyntaxException e) {
                    // Failure codes: 1 means the list JSON could not be mapped, 2 means "result"
                    // was missing, and 0 covers anything else.
                    failure(1, "");
                    e.printStackTrace();
                } catch (JSONException e) {
                    failure(2, "");
                    e.printStackTrace();
                } catch (Exception e) {
                    failure(0, "");
                    e.printStackTrace();
                }
            }
        });
    }

    public void failure(int cause, String description) {
        // Only logs the code and description; no retry or listener call follows.
        Cons.log("failure()=>" + cause + "," + description);
    }

    /**
     * 다운로드한 JSON을 처리합니다. 전체리스트 데이터를 이용하여 targetAd 결정 및 후처리
     * @param dodolAppsList
     */
    private void processAd(JsonDodolAppsListV2 dodolAppsList) {
        Cons.log("processAd()");
        // Code 5 covers a null or empty list, so no target is chosen.
        if (dodolAppsList.list == null || dodolAppsList.list.size() < 1) {
            this.failure(5, "processAd-wrong-dodolAppsList");
        } else {

            JsonDodolAppsListItemV2 targetApp = null;
            if (dodolAppsList.random) {
                targetApp = getTargetAdRandom(dodolAppsList);
            } else {
                targetApp = getTargetAdSeries(dodolAppsList);
            }

            // For banner 12 of com.target, the key is "ico_12_com.target" and the expected value
            // "ico_12". That value is written by downloadIconImage and is also the icon file name.
            String bannerNo = "ico_" + targetApp.bannerNo;
            String icoName = pref.getString("" + bannerNo + "_" + targetApp.packageName, null);
            if (icoName == null || !bannerNo.equals(icoName)) {//저장된 광고 이미지가 없거나 이전의 이미지라면
                downloadIconImage(targetApp, bannerNo);
            } else {
                Bitmap iconBitmap = readIconImage(bannerNo);
                readyToServe(iconBitmap, targetApp);
            }
        }
    }

    /**
     * 아이콘 이미지를 다운로드 받습니다.
     */
    private void downloadIconImage(final JsonDodolAppsListItemV2 targetApp, final String bannerNo) {
        Cons.log("downloadIconImage()");
        // With no image URL, the banner is served with a null bitmap and nothing is cached.
        if(TextUtils.isEmpty(targetApp.imageUrl)){
            readyToServe(null, targetApp);
        } else {
            // The handler accepts only PNG or JPEG content types.
            client.get(targetApp.imageUrl, new BinaryHttpResponseHandler(new String[]{"image/png", "image/jpeg"}) {
                @Override
                public void onSuccess(byte[] bytes) {
                    Cons.log("DodolApps downloadImage");
                    if (bytes != null && bytes.length != 0) {
                        boolean writeSuccess = writeIconImage(bytes, bannerNo);
                        if (writeSuccess) {
                            SharedPreferences.Editor edit = pref.edit();
                            // This writes the key and value that processAd looks up, so later runs
                            // read the file instead of downloading it.
                            edit.putString(bannerNo + "_" + targetApp.packageName, bannerNo);
                            edit.putLong(bannerNo + "_time_" + targetApp.packageName, System.currentTimeMillis());
                            edit.commit();
                            Bitmap iconBitmap = readIconImage(bannerNo);
                            readyToServe(iconBitmap, targetApp);
                            failure(3, "downloadIconImage-!writeSuccess");
                        } else {
                            failure(4, "downloadIconImage-!writeFail");
                        }
                    } else {
                        failure(6, "byteArray is null or empty");
                    }
                }
            });
        }

    }

    /**
     * 순차 보여주기 기능
     */
    private JsonDodolAppsListItemV2 getTargetAdSeries(JsonDodolAppsListV2 dodolAppsList) {
        Cons.log("getTargetAdSeries()");
        // Returns the first not-installed app in server order; if every app is installed, it falls
        // back to the first entry.
        for (JsonDodolAppsListItemV2 app : dodolAppsList.list) {
            if (!hasPackage(app.packageName)) { //설치되지 않았으면
                return app;
            }
        }
        return dodolAppsList.list.get(0);
    }

    /**
     * 랜덤보여주기 기능(설치되지 않은것중에서 랜덤)
     */
    private JsonDodolAppsListItemV2 getTargetAdRandom(JsonDodolAppsListV2 dodolAppsList) {
        Cons.log("getTargetAdRandom()");
        //랜덤 아이템 리스트
        ArrayList<JsonDodolAppsListItemV2> randomSortedItemList = new ArrayList<JsonDodolAppsListItemV2>();
        ArrayList<JsonDodolAppsListItemV2> randomSortedAndNotInstalledItemList = new ArrayList<JsonDodolAppsListItemV2>();
        int maxWeightNotInstalled = 0;
        int maxWeight = 0;

        for (JsonDodolAppsListItemV2 item : dodolAppsList.list) {
            if (!hasPackage(item.packageName)) { //설치되지 않았으면
                if (randomSortedAndNotInstalledItemList.isEmpty()) {
                    randomSortedAndNotInstalledItemList.add(item);
                } else {
                    // Inserting each item at a uniform random slot among size + 1 positions builds
                    // a shuffled order.
                    int index = new Random().nextInt(randomSortedAndNotInstalledItemList.size() + 1);
                    randomSortedAndNotInstalledItemList.add(index, item);
                }
                // The highest weight sets the range of the random threshold below.
                maxWeightNotInstalled = Math.max(maxWeightNotInstalled, item.weight);
            }
            //전체 뽑기
            if (randomSortedItemList.isEmpty()) {
                randomSortedItemList.add(item);
            } else {
                int index = new Random().nextInt(randomSortedItemList.size() + 1);
                randomSortedItemList.add(index, item);
            }
            maxWeight = Math.max(maxWeight, item.weight);

        }
        //우선 추출전략
        if (!randomSortedAndNotInstalledItemList.isEmpty()) {
            while (true) {
                //랜덤 weight 값
                int baseWeight = new Random().nextInt(maxWeightNotInstalled + 1);
                for (int i = 0; i < randomSortedAndNotInstalledItemList.size(); i++) {
                    JsonDodolAppsListItemV2 item = randomSortedAndNotInstalledItemList.get(i);
                    if (item.weight >= baseWeight) {
                        return item;
                    }
                }
            }
        } else {
            // 만약 쓸수 있는 배너가 없다면 다 설치해버린..
            while (true) {
                // Same threshold rule, applied over all items because every listed app is already
                // installed.
                int baseWeight = new Random().nextInt(maxWeight + 1);
                for (int i = 0; i < randomSortedItemList.size(); i++) {
                    JsonDodolAppsListItemV2 item = randomSortedItemList.get(i);
                    if (item.weight >= baseWeight) {
                        return item;
                    }
                }
            }
        }

    }


    /**
     * Icon을 파일로 저장합니다.
     */
    private boolean writeIconImage(byte[] imageBinary, String bannerNo) {
        boolean success = false;
        Cons.log("writeIconImage()");
        FileOutputStream fos = null;
        try {
            // The file is named after the banner key in app-private storage and replaces any
            // earlier copy.
            fos = getContext().openFileOutput(bannerNo, Context.MODE_PRIVATE);
            if (fos != null) {
                fos.write(imageBinary);
                fos.close();
                // Success is reported only after both the write and the close complete.
                success = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try { fos.close(); } catch (IOException ignored) { }
        }
        return success;
    }

    /**
     * 로컬 아이콘 bitmap 생성
     */
    private Bitmap readIconImage(String bannerNo) {
        Cons.log("readIconImage()");
        Bitmap iconBitmap = null;
        FileInputStream fis;
        try {
            fis = getContext().openFileInput(bannerNo);
            // Stays null if the file is missing or decodeStream cannot decode it; the listener may
            // then receive a null bitmap.
            iconBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iconBitmap;
    }


    private boolean hasPackage(String pkgname) {
        Cons.log("hasPackage()");
        boolean hasPackage = false;
        PackageInfo pInfo;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(pkgname, PackageManager.GET_META_DATA);
            // A package counts as installed only when it is found and its version code is
            // positive.
            if (pInfo.versionCode > 0) {
                hasPackage = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hasPackage;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The implementer builds the banner view in onDodolAdReady. onDodolAdClick runs after the
     * built-in click handling on that view.
     */
    public static interface OnDodolAdReadyListener 
    {
    	
        /**
         * 광고를 붙이는 시스템, 클릭을 하고 하고 <code>View</code>에 클릭리스너를 붙이지 않으면 onClick()부르지 않으므로 반드시 필요합니다.
         * 광고 이미지와 정보가 담고있는 객체 <code>JsonDodolAppsListItemV2</code> , 광고 이미지를 담고 있는 데이터<code>Bitmap</code>를 가지고 광고를 View로 만들어야 합니다.
         * bitmap을 ImageView에 연결하고 광고 정보를 다른 runnnable등에 연결지어 View로 만드는 작업을 수행합니다,
         *
         * @param bitmap   광고 이미지 데이터
         * @param adObject 광고정보 객체
         */
        public View onDodolAdReady(final Bitmap bitmap, final JsonDodolAppsListItemV2 adObject);

        /**
         * 광고 클릭시 호출
         * @param view
         */
        public void onDodolAdClick(View view);
    }

}
