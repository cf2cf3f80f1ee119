/*
 * Asks the catalog server, once per process, for the host app's badge and version state and
 * reports the answer through an Android Handler. On success the handler first gets the
 * normal-button drawable id as `what`, then the new-badge id if the server's badge expiry is later
 * than the stored last visit, then a HANDLER_TYPE_VERSION message. The server's lastUpdated value
 * is also compared with the stored one to set the JSON update flag that ReadJSON.updateAppList
 * reads when choosing between the cache and a download.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.peldatia.android.appcataloglibrary.R;
import com.peldatia.android.appcataloglibrary.data.PreferenceData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카탈로그 new 배지 및 버전 확인 <br>
 * (version check)
 */
public class CheckNew {

    /**
     * A negative `what` value, so the handler can tell the version message apart from the messages
     * whose `what` is a drawable resource id.
     */
    public static final int HANDLER_TYPE_VERSION = -193212;

    /**
     * These ids are sent as Message.what, so the handler can use `what` directly as the button
     * image; they are public and not final, so callers can swap the images.
     */
    public static int imageResIdNormal = R.drawable.selector_btn_catalog;
    public static int imageResIdNew = R.drawable.selector_btn_catalog_new;

    /**
     * Set when a request starts and cleared only in onFailure, so after a request has been sent,
     * later calls skip the network and just send the normal image.
     */
    private static boolean updated = false;
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static boolean update(final Handler handler, final Context context){
        boolean rtn = false;
        Log.v("dcatal","updates trial");
        if(updated){
            Log.v("dcatal","updates return");
            if(handler != null){
                handler.sendEmptyMessage(imageResIdNormal);
            }
        }else{
            Log.v("dcatal","updates ACTUAL");
            final PreferenceData pref = new PreferenceData(context);
            // With a null handler nothing is sent, updated stays false and false is returned, so a
            // later call that passes a handler still makes the request.
            if(handler != null){
                updated = true;
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(2000);
                String initUrl = StaticData.VERSION_CHECK_URL + context.getPackageName();
                client.get(initUrl, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject json = null;
                        try {
                            json = response.getJSONObject("result");
                            if(json != null){
                                String newBadgeExipresAt = json.getString("newBadgeExpiresAt");
                                Log.v("dcatal","newBadgeExipresAt "+newBadgeExipresAt);
                                handler.sendEmptyMessage(imageResIdNormal);
                                if(!TextUtils.isEmpty(newBadgeExipresAt)){
                                    Date date = DATE_FORMAT.parse(newBadgeExipresAt);
                                    pref.setNewBadgeExpiresAt(date.getTime());
                                    Log.v("dcatal","pref.getLastViewsit() "+pref.getLastVisit());
                                    Log.v("dcatal","date.getTime() "+date.getTime());
                                    // 마지막 방문 이후 갱신되었으면 new 배지 표시
                                    if(pref.getLastVisit() < date.getTime()){
                                        // The expiry is stored even when no badge is shown. Last
                                        // visit defaults to -1 until the badge is first clicked,
                                        // so any parsed time after the epoch then shows the badge,
                                        // since -1 < date.getTime().
                                        handler.sendEmptyMessage(imageResIdNew);
                                    }
                                }
                                // 버전 업데이트를 체크한다.
                                int lastVersion = json.getInt("versionCode");

                                // getVersion returns -1 when the lookup fails; arg1 carries the
                                // installed version code and arg2 the server's, and the comparison
                                // is left to the handler.
                                int myVersion = getVersion(context, context.getPackageName());
                                Message msg = new Message();
                                msg.arg1 = myVersion;
                                msg.arg2 = lastVersion;
                                msg.what = HANDLER_TYPE_VERSION;
                                handler.sendMessage(msg);
                                // 마지막 업데이트 체크
                                String lastUpdated = json.getString("lastUpdated");
                                // A changed value is stored and raises the flag, so the next
                                // ReadJSON.updateAppList downloads the list instead of reading the
                                // cache.
                                if (pref.getLastJson().equals(lastUpdated)) {
                                    // no change
                                    pref.setUpdateJson(false);
                                } else {
                                    // 버전이 달라졌음
                                    pref.setLastJson(lastUpdated);
                                    pref.setUpdateJson(true);
                                }
                                // Returning skips the fallback below; any exception thrown above
                                // lands on that fallback instead, so the handler still gets at
                                // least the normal image.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(imageResIdNormal);
                    }

                    @Override
                    public void onFailure(Throwable e, String s) {
                        // Clearing the flag lets the next update call retry the request.
                        updated = false;
                        handler.sendEmptyMessage(imageResIdNormal);
                    }
                });
                rtn = true;
            }
        }
        // True only when a request was actually sent.
        return rtn;
    }

    public static int getVersion(Context context, String packToFind){
        int currentVer = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packToFind, PackageManager.GET_META_DATA);
            currentVer = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVer;
    }
}
