/*
 * Scans installed packages once, when the object is constructed, and keeps those whose string
 * resource per_name equals permission_name as themes. The constructor calls getThemes, which skips
 * system packages, sets phoneGukExist if phonedecor_pack is among the rest, and collects the
 * matching packages into tmpList. It then copies them into appList with the host app's own package
 * first, and findCurrentTheme records where that package sits. The getters only read these stored
 * results, so they reflect the packages installed at construction time.
 */
package com.peldatia.android.ddayreminder.brainpub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ExtractTheme {
	
	private static final String TAG = "ExtractTheme"; 
	private final static int INVALID_RES_ID = 0;  
	private static final String phonedecor_pack = "com.brainpub.phonedecor";
	private static final String permission_name = "com.brainpub.memo.V1";
	private Context context;
	/**
	 * Set to true once phonedecor_pack is seen during the scan, and not reset afterwards.
	 */
	private boolean phoneGukExist = false;
	/**
	 * Counts the same packages that go into tmpList, so it equals the size of appList.
	 */
	private int countThmemes = 0;	
	/**
	 * Stays -1 when the host package is not a theme; otherwise it is 0, because getThemes puts the
	 * host first.
	 */
	private int currentTheme = -1;
	private ArrayList<ThemeInfo> appList = new ArrayList<ThemeInfo>();
	private ArrayList<ThemeInfo> tmpList = new ArrayList<ThemeInfo>();
	private ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();	
	private String appPackageName;
	private PackageManager packageManager;
	private PackageInfo packageInfo;
	private String packageName;
	private CharSequence appName;
	private Drawable drawble;
	private List<PackageInfo> allPackages;
	private Resources otherRes;
	
	public ExtractTheme(Context context) {
		this.context = context;
		appPackageName = context.getApplicationInfo().packageName;
		getThemes();
	}

	/**
	 * method : isPhoneGukExist()<br>
	 * 
	 *  <pre>
	 *  폰국판이 설치되어있는지 알려주는 함수
	 *  </pre>
	 */
	public boolean isPhoneGukExist() {
		return phoneGukExist;
	}

	/**
	 * method : getCountThmemes()<br>
	 * 
	 *  <pre>
	 *  설치되어 있는 테마의 개수를 구하는 함수
	 *  </pre>
	 */
	public int getCountThmemes() {
		return countThmemes;
	}

	/**
	 * method : getCurrentTheme()<br>
	 * 
	 *  <pre>
	 *  설치되어 있는 테마중 현재 적용된 테마의 인덱스를 가져온다.
	 *  </pre>
	 */
	public int getCurrentTheme() {
		return currentTheme;
	}
	
	/**
	 * method : getThemeList()<br>
	 * 
	 *  <pre>
	 *  설치되어 있는 테마의 리스트를 가져온다.
	 *  </pre>
	 */
	public ArrayList<ThemeInfo> getThemeList() {
		// Returns the internal list itself, so any change a caller makes to it alters this
		// object's state.
		return appList;
	}
	
	private boolean isSystemApplication(PackageInfo packinfo) {
	    // Tests the FLAG_SYSTEM bit, which is set for apps installed in the system image.
	    return ((packinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
	
	private void getThemes() {
		if(packages != null) 
			packages.clear();
		if(allPackages != null)
			allPackages.clear();
		countThmemes = 0;
		tmpList.clear();
		appList.clear();
		packageManager = context.getPackageManager();
		// GET_PERMISSIONS also fills each PackageInfo's permission data.
		allPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for(int i=0;i<allPackages.size(); i++) {
			if( !isSystemApplication(allPackages.get(i)) ) {
				packages.add(allPackages.get(i));
			}
		}
		Log.d("LOG4 appList()", "appinfo.size() : " + packages.size() + "개");
		PackageManager manager = context.getPackageManager();
		ThemeInfo appInfo;
		for(int i=0; i<packages.size(); i++) {
			try {
				packageInfo = packages.get(i);
				packageName = packageInfo.applicationInfo.packageName;
				appName = packageInfo.applicationInfo.loadLabel(manager);
				drawble = packageInfo.applicationInfo.loadIcon(manager);
				// 다른 어플리케이션의 리소스 얻기
				otherRes = context.getPackageManager().getResourcesForApplication(packageName);

				if(!phoneGukExist && packageName.equals(phonedecor_pack)) {
					phoneGukExist = true;
					Log.d(TAG, "find PhoneGuk !"); 
				}

				// 이렇게 돌면서 per_name 이 있는지 체크해서 리스트에 집어넣으면 된다.
				int per_name_num = otherRes.getIdentifier( packageName + ":string/per_name", "string", packageName);
				// 필터를 통과 못한놈은 걸러내고..
				if( per_name_num != INVALID_RES_ID) {
					String per_name = (String) manager.getText(packageName, per_name_num, packageInfo.applicationInfo);		
					// The match must be exact; a package with a different or missing per_name
					// value is not counted.
					if( per_name != null && per_name.equals(permission_name) ) {
						countThmemes++;
						appInfo = new ThemeInfo( packageInfo, packageName, appName, drawble );
						tmpList.add(appInfo);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}	
		}
		int listSize = tmpList.size();
		// Two passes put the host package first and keep the scan order for the rest; for example,
		// tmpList [A, host, B] becomes appList [host, A, B].
		for( int i = 0; i < listSize; i++ ) {
			if( tmpList.get(i).getPackage().equals(appPackageName) ) {				
				appList.add(tmpList.get(i));
			}
		}
		for( int i = 0; i < listSize; i++ ) {
			if( !tmpList.get(i).getPackage().equals(appPackageName) ) {				
				appList.add(tmpList.get(i));
			}
		}
		findCurrentTheme();
	}
	
	/**
	 * Stops at the first match; with no match, currentTheme keeps its initial -1.
	 */
	private void findCurrentTheme() {
		int listSize = appList.size();
		for( int i = 0; i < listSize; i++ ) {
			if( appList.get(i).getPackage().equals(appPackageName) ) {
				currentTheme = i;	
				break;
			}
		}
	}
}
