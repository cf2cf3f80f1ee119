/*
 * Fetches a title-and-message notice from a banner server, caches its raw JSON in private
 * preferences, and passes it to a listener. update picks either a network fetch or the cached
 * copy, and both routes end in setNotice, which reports only a non-null notice with a non-empty
 * title. Only the first update on an instance consults the network or cache; later calls resend
 * the in-memory notice.
 */
package com.peldatia.android.library.dodolapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.peldatia.android.library.Cons;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This returns title and message which are saved in json file at
 * the banner server.
 */
public class DodolAppsNotice {
	private static final String HOST = "https://api.banner-catalog.example/2";
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final long UPDATE_GAP = 60 * 60 * 1000;
	private boolean updateChecked = false;
	private Context context;
	private SharedPreferences pref;
	private JsonBanner notice;
	private DodolAppsNoticeListener listener;

	public interface DodolAppsNoticeListener {
		void onNoticeReady(JsonBanner notice);
	}

	public DodolAppsNotice(Context c, DodolAppsNoticeListener l) {
		context = c;
		listener = l;
		if (context == null || listener == null) {
			throw new NullPointerException("need context and DodolAppsNoticeListener");
		}
		// Keys used: "data" holds the raw notice JSON, "last_update" the fetch time in epoch
		// milliseconds.
		pref = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	public void update() {
		// Passes the class's simple name, which downloadUpdate appends to the URL after a dot.
		update(getClass().getSimpleName());
	}

	private void setNotice(JsonBanner notice) {
		this.notice = notice;
		if (this.notice != null && !TextUtils.isEmpty(this.notice.title)) {
			listener.onNoticeReady(this.notice);
		}
	}

	private void update(String lang) {
		Cons.log("asdd 1");
		if (updateChecked) {
			Cons.log("asdd 2");
			// A download started by the first call may not have answered yet, leaving notice null,
			// so nothing is reported.
			setNotice(notice);
		} else {
			Cons.log("asdd 3");
			updateChecked = true;
			try {
				Cons.log("asdd 4");
				if (needUpdate()) {
					Cons.log("asdd 5");
					downloadUpdate(lang);
				} else {
					Cons.log("asdd 6");
					if (hasDataToShow()) {
						Cons.log("asdd 7");
						getSavedData();
						setNotice(notice);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void getSavedData() {
		notice = new Gson().fromJson(pref.getString("data", ""), JsonBanner.class);
	}

	private String[] downloadUpdate(String lang) {
		final Resources res = context.getResources();
		// Example: locale en_US becomes en-US, giving
		// HOST/banner/get/en-US/<package>.DodolAppsNotice.
		final String lc = res.getConfiguration().locale.toString();
		String url = HOST + "/banner/get/" + lc.replace("_", "-") + "/" + context.getPackageName();

		if (!TextUtils.isEmpty(lang)) {
			url += "." + lang;
		}
		Cons.log("asdd 8 " + url);

		AsyncHttpClient android_async_http = new AsyncHttpClient();
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, JSONObject response) {
				try {

					final String result = response.getString("result");
					// The listener hears of the new notice before it is saved.
					setNotice(new Gson().fromJson(result, JsonBanner.class));

					// Saves and stamps the time only when the text changed; an identical reply
					// keeps the old last_update.
					if (!pref.getString("data", "").equals(result)) {
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("data", result);
						edit.putLong("last_update", System.currentTimeMillis());
						edit.commit();
					}

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		android_async_http.get(url, handler);
		return null;
	}

	private boolean needUpdate() {
		long lastFetchTimeStamp = pref.getLong("last_update", 0);
		boolean needUpdate = false;

		if (lastFetchTimeStamp == 0) {
			needUpdate = true;
		} else if (!hasDataToShow()) {
			needUpdate = true;
		} else if (lastFetchTimeStamp + UPDATE_GAP < System.currentTimeMillis()) {
			needUpdate = true;
		}

		return needUpdate;
	}

	private boolean hasDataToShow() {
		return !TextUtils.isEmpty(pref.getString("data", ""));
	}
}
