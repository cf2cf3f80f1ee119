/*
 * Builds the list of AppData entries for the catalog, from the app-list JSON cached in
 * PreferenceData or downloaded for the system locale. Results go through the public callback
 * field, which must be set before updateAppList or checkPrevVersion is called. updateAppList uses
 * the update flag that CheckNew sets to pick the cache or the network, while checkPrevVersion
 * makes the same choice from its own version request. Parsed entries are added one at a time on
 * the calling thread's Looper, and the callback fires after each one with the growing list.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.peldatia.android.appcataloglibrary.data.PreferenceData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json읽는 객체 <br>
 * (outer class need to give Callback) <br>
 *
 */
public class ReadJSON {
    
    protected static final String TAG = "Updater";

    private Context context;
    /**
     * Filled only by the handler in processingAppJson and cleared before each download; the
     * callback receives this same list object.
     */
    private ArrayList<AppData> appList;
    private String pkgName;
    private PreferenceData pref;
    private Locale systemLocale;
    private int resolution;

    public ReadJSON(Context context, int resolution) {
        appList = new ArrayList<AppData>();
        this.context = context;
        this.resolution = resolution;
        pkgName = context.getPackageName();
        pref = new PreferenceData(context);
        systemLocale = context.getResources().getConfiguration().locale;
    }

	public ArrayList<AppData> getAppDataList() {
		return appList;
	}
	
	public void updateAppList() {
		
        boolean update = pref.checkUpdateJson();
        // The flag is true after CheckNew saw a changed lastUpdated value, and it stays true until
        // a download succeeds.
        if(!update) {
        	loadAppJsonFromLocal();
        }else {
        	loadAppJsonFromWeb();
        }
	}

	/**
	 * 이전 버전을 체크한다 <br>
	 * Json을 재로딩할 필요가 있는지 여부를 결정
	 */
	public void checkPrevVersion() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(3000);

		String initUrl = StaticData.VERSION_CHECK_URL + pkgName;

		client.get(initUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String rMsg = json.getString("message");
					// A stored value that differs from the server's result is replaced before the
					// download, so the next check compares against the new value; any message
					// other than SUCCESS falls back to the cache.
					if (rMsg.equals("SUCCESS")) {
						String result = json.getString("result");
						if (result.equals(pref.getLastJson())) {
							loadAppJsonFromLocal();
						} else {
							pref.setLastJson(result);
							loadAppJsonFromWeb();
						}
					} else {
						loadAppJsonFromLocal();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse errors and network failures report false along with the current list,
					// which may be empty.
					callback.postProcess(appList, false);
				}
			}

			@Override
			public void onFailure(Throwable arg0, String fail) {
				super.onFailure(arg0, fail);
				callback.postProcess(appList, false);
			}
		});
	}

    /**
     * 저장된 JSON 스트링을 읽어서 UI에 보여줄 AppList를 생성한다.
     * 저장된 값이 없으면 웹에서 받아온다.
     */

	private void loadAppJsonFromLocal() {
		String appJson = pref.getAppJson();
		// An empty string is the stored default, so an app that has never cached a list downloads
		// it.
		if(appJson.length() == 0) {
			loadAppJsonFromWeb();
		}else{
            Log.d(TAG, "load JSON from local");
			processingAppJson(appJson);
		}		
	}

	private void loadAppJsonFromWeb() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(3000);

		// Cleared before the request, so a failed download hands the callback an empty list rather
		// than stale entries.
		appList.clear();
		Log.d(TAG, "updateAppList");

		String strLocale = StaticData.convertLocale(systemLocale.toString());
		String initUrl = StaticData.APP_LIST_URL + strLocale;
        Log.d(TAG, "init URL : "+initUrl);
		client.get(initUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
                if(response == null || response.length()==0){
                    callback.postProcess(appList, false);
                }else{
                    try {
                        JSONObject json = new JSONObject(response);
                        String rMsg = json.getString("message");
                        if (rMsg.equals("SUCCESS")) {
                            // The cache, the cleared flag and the update time are written only for
                            // a SUCCESS reply, and before parsing starts.
                            pref.setAppJson(response);
                            pref.setUpdateJson(false);
                            pref.setLastJsonUpdateTime(System.currentTimeMillis());
                            processingAppJson(response);
                        } else {
                            callback.postProcess(appList, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.postProcess(appList, false);
                    }
                }
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
                Log.d(TAG, "fail in getCampInfo()");
				callback.postProcess(appList, false);
			}

		});
	}
	
	private void processingAppJson(String response) {
		JSONObject json;
		try {
			json = new JSONObject(response);
			final JSONArray arrArray = json.getJSONArray("result");
			final int appCount = arrArray.length();
			
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Sends one message per array index with a 1 ms pause; with an empty result
					// array no message is sent and the callback is never called.
					for (int i = 0; i < appCount; i++) {
						handler.sendEmptyMessage(i);
						SystemClock.sleep(1);
					}				
				}
				// This Handler is created when the Runnable is constructed, so it binds to the
				// Looper of the thread running processingAppJson. The worker thread only posts
				// indexes; parsing and list changes happen on that Looper's thread.
				Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						try {
							JSONObject objJSonData = arrArray.getJSONObject(msg.what);
							// The score counts down from appCount, so the first entry ranks
							// highest: with 3 apps, indexes 0, 1 and 2 get scores 3, 2 and 1.
							AppData appData = getAppInfo(objJSonData, (appCount - msg.what));
							if (appData != null) addAppList(appData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs for every index, including entries that failed to parse, so the
						// callback fires appCount times, each time with true.
						callback.postProcess(appList, true);
					}
					
					private void addAppList(AppData appData){
						String appPkgName = appData.getPackageName();
						// The host app's own package is never listed, and on the two device models
						// below four more packages are left out.
						if(!TextUtils.equals(appPkgName, pkgName)){
							Log.d(TAG, "my phone model : "+Build.MODEL+", pkgName : "+appPkgName);

							if(TextUtils.equals(Build.MODEL, "gboard 8.9") || TextUtils.equals(Build.MODEL, "gboard 7.9")){
                                if(TextUtils.equals(appPkgName, "com.peldatia.launcher")
                                        || TextUtils.equals(appPkgName, "demo.galmoori.datausage")
                                        || TextUtils.equals(appPkgName, "com.peldatia.android.dodolpop")
                                        || TextUtils.equals(appPkgName, "com.peldatia.android.dodolgarden")){
                                }
                                else{
                                    appList.add(appData);
                                }
                            }else{
								appList.add(appData);
							}
						}                                
					}
				};
			});
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
			callback.postProcess(appList, false);
		}
	}

	/**
	 * Any missing or mistyped field makes the whole entry null, and the caller then skips it.
	 */
	private AppData getAppInfo(JSONObject objJson, int score) {
		AppData appData = new AppData(context);
		try {
			appData.setAppName(objJson.getString("appName"));
			appData.setVersionCode(objJson.getInt("versionCode"));
			appData.setPackageName(objJson.getString("packageName"));
			appData.setAppIntro(objJson.getString("appDesc"));
			appData.setIconURL(objJson.getString("iconUrl"));
			appData.setEventURL(objJson.getString("eventUrl"));
			appData.setMin_api(objJson.getInt("minApi"));
			appData.setBadge(objJson.getString("badge"));
			appData.setScore(score);
		} catch (JSONException e1) {
            Log.d(TAG, "Json error in getAppInfo()");
			e1.printStackTrace();
			return null;
		}
		return appData;
	}

	

	/*************************
	 * Callback <br>
	 * - postprocess를 Override해야한다
	 **************************/

	public PostProcess callback;

    /**
     * appList를 생성후 적용될 콜백메서드<br>
     */
    public interface PostProcess {
		/**
		 * rslt is true after each handled entry and false when the download, the reply or the list
		 * parse fails; the list passed in is the shared appList.
		 */
		public void postProcess(ArrayList<AppData> appData, boolean rslt);
	}
}
