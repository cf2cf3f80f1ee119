/*
 * Holds one catalog entry and works out from the device whether it is installed, needs an update
 * and can run there. setPackageName compares the installed versionCode with the stored one, so
 * setVersionCode must be called first, or the comparison sees the default 0 and reports no update.
 * setMin_api sets canUse from the device SDK level, and setCanUse can override that. isFresh
 * returns true once and false afterwards.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * AppData Info <br>
 * (version check)
 */
public class AppData {

    private String appName;
    private String packageName;
    private String iconURL;
    private String eventURL;
    private String badge;
    private Drawable icon;
    private int score;
    private String appIntro;
    /**
     * Stays -1 until setMin_api is called.
     */
    private int min_api=-1;
    private int versionCode;
    private boolean canUse;
    /**
     * Read and cleared by isFresh; nothing sets it back to true.
     */
    private boolean updateNeeds = true;
    private boolean installState;
    private boolean needUpdate;
    private Context context;

    public AppData(Context context) {
        score = 0;
        canUse = false;
        installState = false;
        needUpdate = false;
        this.context = context;
    }

    public void setIcon(Drawable dr){
        icon = dr;
    }

    /**
     * The first call returns true and later calls return false, so only one caller sees the entry
     * as fresh.
     */
    public boolean isFresh(){
        boolean rtn = updateNeeds;
        updateNeeds = false;
        return  rtn;
    }

    public Drawable getIcon(){
        return icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // Example: stored 5, installed 4 gives true, and installed 6 also gives true because
            // the test is inequality. Stored -1 (unknown) or 0 (never set) gives false.
            if(pInfo.versionCode != versionCode && versionCode >= 1)
                needUpdate = true;
            else
                needUpdate = false;
            installState = true;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed never needs an update.
            installState = false;
            needUpdate = false;
        }
    }

    /**
     * 앱의 min api 레벨을 저장하고<br>
     * 현재 기기에서 사용 가능한지 여부를 설정한다.<br>
     */

    public void setMin_api(int min_api) {
        this.min_api = min_api;
        // Example: a device on SDK 21 with min_api 23 gives false, while min_api -1 gives true.
        if(Build.VERSION.SDK_INT<min_api)
            canUse = false;
        else
            canUse = true;
    }

    /**
     * 앱의 min api 레벨을 반환한다.<br>
     */
    public int getMinAPI() {
        return min_api;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Mapping values below 1 to -1 makes setPackageName skip the version comparison.
     */
    public void setVersionCode(int versionCode) {
        // 1 미만이면 알 수 없는 버전으로 -1 저장
        if(versionCode<1)
            this.versionCode = -1;
        else
            this.versionCode = versionCode;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public boolean isCanUse() {
        return canUse;
    }

    /**
     * This overrides the value set by setMin_api, so whichever of the two is called last wins.
     */
    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName(){
        return packageName;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public boolean isInstallState() {
        return installState;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public String getAppIntro() {
        return appIntro;
    }

    public void setAppIntro(String appIntro) {
        this.appIntro = appIntro;
    }

    public String getEventURL() {
        return eventURL;
    }

    public void setEventURL(String eventURL) {
        this.eventURL = eventURL;
    }

    public void setScore(int score)
    {
        this.score = score;
    }

    public int getScore()
    {
        return this.score;
    }
}
