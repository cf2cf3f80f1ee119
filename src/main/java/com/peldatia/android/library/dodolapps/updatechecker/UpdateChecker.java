/*
 * Decides whether to prompt the user to update the running app, and shows that prompt. checkUpdate
 * first compares the installed version code, read through getVersion, with a server version cached
 * in private preferences. Only when no newer version is cached and a day has passed since the last
 * check does it query the server in the background. It then caches the answer and may show
 * showUpdateDialog from the response callback.
 */
package com.peldatia.android.library.dodolapps.updatechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.peldatia.android.library.ui.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
	
	/**
	 * Static, so the check runs at most once per process across every instance. It is set before
	 * any work, so a failed request is not retried until the process restarts.
	 */
	private static boolean updateChecked = false;
	private SharedPreferences pref;
	/**
	 * 86400000 ms is 24 hours, the minimum spacing between server queries.
	 */
	private static final long UPDATE_GAP = 86400000;
	private static final String URL = "http://api.appcatalog.example/1/app/lastUpdated?packageName=";
	private static boolean DEBUG = false;
	private Activity activity;

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * 
	 * @param activity
	 */
	public UpdateChecker(Activity activity) {
		this.activity = activity;
		// Preferences are named after the class's simple name, so every instance shares the same
		// stored versions and timestamp.
		pref = activity.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Must be called on the UI thread, since it may show a dialog.
	 */
	public boolean checkUpdate() {
		boolean result = false;
		if (updateChecked) {
			return result;
		}
		updateChecked = true;
		final int currentVersion = getVersion(activity, activity.getPackageName());
		// For example, installed 5 with a cached server version of 6 shows the dialog at once,
		// without any network call. Only this branch returns true; a dialog shown later by the
		// async callback still leaves the return value false.
		if(currentVersion < this.pref.getInt("version_server", 0)) {
			showUpdateDialog(activity);
			result = true;
		} else if (System.currentTimeMillis() >= this.pref.getLong("last_update_check", 0) + UPDATE_GAP) {
			// get information from update server
			AsyncHttpClient client = new AsyncHttpClient();
			// The request gives up after 2000 ms and ends in onFailure.
			client.setTimeout(2000);
			String initUrl = URL + activity.getPackageName();
			client.get(initUrl, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject jsonResponse) {
					try {
						JSONObject json = jsonResponse.getJSONObject("result");
						int versionCodeFromServer = json.getInt("versionCode");
						int versionCodeCurrent = getVersion(activity, activity.getPackageName());
						SharedPreferences.Editor edit = pref.edit();
						// The timestamp is written only after "result" and "versionCode" parse, so
						// a malformed reply leaves the next eligible call free to query again.
						edit.putLong("last_update_check", System.currentTimeMillis());
						edit.putInt("version_current", versionCodeFromServer);
						// For example, installed 5 and server 6 stores version_server 6 and shows
						// the dialog; the next process launch then takes the cached branch at the
						// top of checkUpdate.
						if (versionCodeCurrent < versionCodeFromServer || DEBUG) {
							edit.putInt("version_server", versionCodeFromServer);
							showUpdateDialog(activity);
						} 
						edit.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {
				}
			});
		}
		return result;
	}

	protected void showUpdateDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The negative button is the "update now" action and opens the store page for this
		// package; the positive button only dismisses.
		builder.setTitle(R.string.update_title).setMessage(R.string.update_content).setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
				activity.startActivity(intent);
			}
		}).setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static int getVersion(Context context, String packageName) {
		// Stays -1 when the package is not installed, which is lower than any real version code.
		int version = -1;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
