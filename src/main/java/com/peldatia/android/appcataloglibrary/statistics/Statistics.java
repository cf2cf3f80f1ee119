/*
 * Reports catalog usage to a stats server through GET requests whose responses are ignored, and
 * keeps a small record in private SharedPreferences so that an install can be credited to the
 * catalog. The constructor captures the converted locale string and this app's own package name,
 * and every URL carries both. When sendUsageState is called with TYPE_MARKET, it stores the target
 * package and the current time. A later checkInstallBySelf call for that same package within ten
 * minutes clears the record and sends a TYPE_INSTALL event.
 */
package com.peldatia.android.appcataloglibrary.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.peldatia.android.appcataloglibrary.util.StaticData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Locale;

public class Statistics {

    private static final String START_CHECK = "START_COUNT";
    private static final String STATIC_UPLOAD_TIME = "last_update";

    public static final int TYPE_HOMEPAGE = 1;
    public static final int TYPE_UPGRADE = 2;
    public static final int TYPE_MARKET = 3;
    public static final int TYPE_INSTALL = 4;
    public static final int TYPE_RUN = 5;

    private static final String TAG = "Statistics";
    private SharedPreferences pref;
    public static final String BASE_URL = "http://stats-test.example/1/stat/";
    public static final String USE_FILE = "http://stats-test.example/1/stat/appStats";

    public static final String PREF_INSTALL_REQ_TIME = "req_time";
    public static final String PREF_INSTALL_REQ_PKG = "req_pkg";

    public static final String RUN_FILE = "http://stats-test.example/1/stat/appRun";
    private String strLocale;
    private String currentPkgName;

    public Statistics(Context context){
        pref = context.getSharedPreferences("STATICS", Context.MODE_PRIVATE);
        Locale locale = context.getResources().getConfiguration().locale;
        strLocale = StaticData.convertLocale(locale.toString());
        currentPkgName = context.getPackageName();
    }

    public void setRequestPKG(String pkg){
        pref.edit().putString(PREF_INSTALL_REQ_PKG, pkg).commit();
    }
    public void setRequestTime(){
        pref.edit().putLong(PREF_INSTALL_REQ_TIME,System.currentTimeMillis()).commit();
    }

    /**
     * If the stored package differs, it is cleared. Example: market opened at time t; a check at
     * t+9 min sends TYPE_INSTALL, while a check at t+11 min sends nothing and leaves the package
     * stored. The default of -1 means no request time was ever saved.
     */
    public void checkInstallBySelf(String pkg){
        String compPkg = pref.getString(PREF_INSTALL_REQ_PKG, "");
        if(!TextUtils.equals(compPkg, pkg)){
            setRequestPKG("");    // change PKG reset
        }else{
            long compTime = pref.getLong(PREF_INSTALL_REQ_TIME, -1);
            if(compTime != -1){
                long currentTime = System.currentTimeMillis();
                long diffTime = currentTime - compTime;
                // 10*60*1000 = 600000 ms, the ten-minute window.
                if(diffTime < 10*60*1000){
                    setRequestPKG("");
                    sendUsageState(TYPE_INSTALL, pkg);
                }
            }
        }
    }
    public void sendRunState(){
        int count = pref.getInt(START_CHECK, 0);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(2000);

        String url = RUN_FILE+"?locale="+strLocale+"&fromPkg="+currentPkgName;
        Log.d(TAG, "RUN : "+url);
        // The empty handler discards the result, so failures and timeouts are silent.
        client.get(url, new AsyncHttpResponseHandler() {});
    }
    public void sendUsageState(int type, String tgtPkg){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(2000);
        String url = USE_FILE+"?locale="+strLocale+"&fromPkg="+currentPkgName+"&toPkg="+tgtPkg+"&type="+type;

        // The package and time are stored before the request goes out, so checkInstallBySelf can
        // match them later even if the request fails.
        if(type == TYPE_MARKET){
            setRequestTime();
            setRequestPKG(tgtPkg);
        }

        client.get(url, new AsyncHttpResponseHandler() {});
    }
}
