package com.peldatia.android.appcataloglibrary.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceData {

    private static final String TAG = "PreferenceData";

    private static final String PREF_LIBRARY = "pref_library";

    // 마지막 확인 JSON 버전
    private static final String APP_JSON_LAST_VERSION = "last_json";
    // JSON 업데이트 필요 여부
    private static final String APP_JSON_UPDATE_STATE = "json_state";
    // 마지막 JSON 업데이트 시간
    private static final String APP_JSON_UPDATE_TIME = "json_update_time";

    private static final String APP_JSON_FILE = "json_file";

    private static final String APP_LAST_VISIT = "app_last_visit";

    private static final String APP_NEW_BADGE_EXPIRES_AT = "new_badge_exires_at";

    private Context context;
    private SharedPreferences pref;

    public PreferenceData(Context context) {
        this.context = context;
        pref = this.context.getSharedPreferences(PREF_LIBRARY, Context.MODE_PRIVATE);
    }

    /**
     * 업데이트가 필요한 지 여부 확인
     *
     * @return true is need to update json
     */
    public boolean checkUpdateJson() {
        return pref.getBoolean(APP_JSON_UPDATE_STATE, false);
    }

    /**
     * saving 업데이트가 필요한 지 여부
     *
     */
    public void setUpdateJson(boolean update) {
        pref.edit().putBoolean(APP_JSON_UPDATE_STATE, update).commit();
    }

    /**
     * json 파일이 마지막으로 확인된 시간 불러오기
     *
     */
    public String getLastJson() {
        return pref.getString(APP_JSON_LAST_VERSION, "");
    }

    /**
     * 마지막으로 확인된 서버 시간 saving
     *
     */
    public void setLastJson(String version) {
        pref.edit().putString(APP_JSON_LAST_VERSION, version).commit();
    }

    /**
     * 마지막 json 업데이트 된 시간
     *
     */
    public long getLastJsonUpdateTime() {
        return pref.getLong(APP_JSON_UPDATE_TIME, System.currentTimeMillis());
    }

    /**
     * 마지막 json 업데이트 된 시간 설정
     *
     */
    public void setLastJsonUpdateTime(long last) {
        pref.edit().putLong(APP_JSON_UPDATE_TIME, last).commit();
    }

    /**
     * saving된 app json string 불러오기
     */
    // 저장된 APP_LIST JSON값 불러오기
    public String getAppJson() {
        return pref.getString(APP_JSON_FILE, "");
    }

    /**
     * APP_LIST JSON값 저장하기
     */
    public void setAppJson(String json) {
        pref.edit().putString(APP_JSON_FILE, json).commit();
    }

    /**
     * 새로운 앱이 있으면 배지가 표시되어야 하는 시간을 저장한다.
     */
    public void setNewBadgeExpiresAt(long expiresAt) {
        pref.edit().putLong(APP_NEW_BADGE_EXPIRES_AT, expiresAt).commit();
    }

    /**
     * 새로운 앱이 있으면 배지가 표시되어야 하는 시간을 반환한다.
     */
    public long getNewBadgeExpiresAt() {
        return pref.getLong(APP_NEW_BADGE_EXPIRES_AT, -1);
    }

    /**
     * 마지막으로 배지클릭한 시간을 돌려준다.
     */
    public long getLastVisit() {
        return pref.getLong(APP_LAST_VISIT, -1);
    }

    /**
     * 마지막으로 배지클릭한 시간을 저장한다.
     *
     */
    public void setLastvisit() {
        pref.edit().putLong(APP_LAST_VISIT, System.currentTimeMillis()).commit();
    }

}
