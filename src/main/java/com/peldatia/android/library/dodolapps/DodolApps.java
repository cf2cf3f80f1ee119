/*
 * Fetches one banner description as JSON and its icon image over HTTP, then shows them as a
 * clickable view inside a ViewGroup. It caches the JSON and timestamps in shared preferences and
 * the icon in a private file. On its first call per instance, update checks whether the cache is
 * missing or more than a day old and starts the asynchronous downloads. When no handler is passed,
 * it also builds the view from what is cached. The download callbacks store the results, then
 * either build the view or notify the caller's handler. View building goes through
 * GenerateViewInterface, which defaults to this class's own generateView, and the preference keys
 * data, has_icon and last_update carry state between all these steps.
 */
package com.peldatia.android.library.dodolapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.android.library.Cons;
import com.peldatia.android.library.ui.R;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This analyze json from the banner server in background ans show
 * icon
 * 
 * 1. DodolApps(Context c) <br />
 * mainLayout(ViewGroup)에 adding 하여 주고 기본 형태를 기다리거나 setGenerateView를 통해 개인화 할수 있음. <br/>
 * 
 * 2. DodolApps(Context c, ViewGroup v) <br />
 * ViewGroup view에 직접 추가될것이기때문에 보이는 형태를 충분히 customizing만 하고 나머지는 setGenerate함.<br />
 */
public class DodolApps implements GenerateViewInterface {
	private static final String HOST = "https://api.banner-catalog.example/2";
	/**
	 * One day in milliseconds (86,400,000); a cache older than this is fetched again.
	 */
	private static final long UPDATE_GAP = 24 * 60 * 60 * 1000;
	/**
	 * Set on the first update call, so later calls on the same instance only rebuild the view from
	 * the cache.
	 */
	private boolean updateChecked = false;
	private Context context;
	private SharedPreferences pref;

	private ViewGroup mainView;
	private GenerateViewInterface generateViewInterface;

	private int mTitleFontColor = INVALID_FONT_COLOR;
	private int mDescriptionFontColor = INVALID_FONT_COLOR;
	private int mCopyrightFontColor = INVALID_FONT_COLOR;

	/**
	 * Sentinel meaning no custom layout was set; generateView then inflates R.layout.dodol_apps.
	 */
	private static final int INVALID_GENERATE_LAYOUT = -1;
	/**
	 * Sentinel meaning no font color was set; generateView then leaves the layout's own text
	 * color.
	 */
	private static final int INVALID_FONT_COLOR = -2;
	private int mGenerateLayout = INVALID_GENERATE_LAYOUT;

	/**
	 * Creates its own LinearLayout as the container, which the caller obtains with getView and
	 * adds to its own hierarchy; the preferences file is named after the runtime class's simple
	 * name.
	 */
	public DodolApps(Context c) {
		context = c;
		mainView = new LinearLayout(context);
		pref = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		generateViewInterface = this;
		Cons.log("dodolapps 1");
	}

	public DodolApps(Context c, ViewGroup view) {
		context = c;
		mainView = view;
		pref = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		generateViewInterface = this;
		Cons.log("dodolapps 0");
	}

	/**
	 * To make view yourself<br>
	 * 
	 * generateViewInterface should do work after pref, context field set<br>
	 * 
	 * @param generateView
	 *            to generate view
	 */
	public void setGenerateView(GenerateViewInterface generateView) {
		// Must be called before update for the replacement to be used when the view is built.
		generateViewInterface = generateView;
	}

	public void setFontColor(int titleFontColor, int itemFontColor, int copyrightFontColor) {
		mTitleFontColor = titleFontColor;
		mDescriptionFontColor = itemFontColor;
		mCopyrightFontColor = copyrightFontColor;
	}

	public ViewGroup getView() {
		return mainView;
	}

	/**
	 * With a handler, update skips building the view, and once the icon is saved the handler's
	 * onSuccess is called with null instead.
	 */
	public void preloadData(String lang, AsyncHttpResponseHandler asyncHttpResonseHandler) {
		if (asyncHttpResonseHandler == null) {
			throw new NullPointerException("Need AsyncHttpResponseHandler");
		}
		update(lang, asyncHttpResonseHandler);
	}

	public void update() {
		update(null, null);
	}

	public void update(String lang) {
		update(lang, null);
	}

	public void update(String lang, AsyncHttpResponseHandler asyncHttpResponseHandler) {
		if (updateChecked) {
			Cons.log("DodolApps already checked");
			addView();
		} else {
			updateChecked = true;

			try {
				// The download is asynchronous, so the addView below only renders what is already
				// cached; a newly fetched banner is rendered later from the image callback.
				if (needUpdate()) {
					Cons.log("DodolApps ACTUAL UPDATE");
					downloadUpdate(lang, asyncHttpResponseHandler);
				}

				if (asyncHttpResponseHandler == null) {
					addView();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void addView() {
		Cons.log("DodolApps addView");
		long lastFetchTimeStamp = pref.getLong("last_update", 0);
		// No fetch has ever been recorded, so nothing is cached to show.
		if (lastFetchTimeStamp == 0) {
			Cons.log("DodolApps addView1");
			return;
		}

		if (hasDataToShow()) {
			Cons.log("DodolApps addView2");
			// The view is built from the stored JSON, not from a network response.
			final JsonBanner banner = new Gson().fromJson(pref.getString("data", ""), JsonBanner.class);
			generateViewInterface.generateView(getIcon(), banner);
		}
		Cons.log("DodolApps addView3");
	}

	private String[] downloadUpdate(String lang, final AsyncHttpResponseHandler asyncHttpResponseHandler) {
		final Resources res = context.getResources();
		// A locale such as en_US becomes en-US in the path. The path then takes the package name
		// and, when lang is non-empty, a dot followed by lang.
		final String lc = res.getConfiguration().locale.toString();
		String url = HOST + "/banner/get/" + lc.replace("_", "-") + "/" + context.getPackageName();

		if (!TextUtils.isEmpty(lang)) {
			url += "." + lang;
		}

		AsyncHttpClient android_async_http = new AsyncHttpClient();
		JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					Cons.log("DodolApps downloadUpdate");

					final String result = response.getString("result");
					final JsonBanner banner = new Gson().fromJson(result, JsonBanner.class);

					Cons.log("DodolApps result " + result);

					// An identical cached result that already has an icon is left alone. Otherwise
					// the image download starts, and the new JSON is stored with has_icon false
					// and last_update set to now. has_icon becomes true only after the image
					// callback writes the file.
					if (pref.getString("data", "").equals(result) && hasDataToShow()) {
						Cons.log("DodolApps SAME BANNER");
					} else {
						downloadImage(banner.imageUrl, asyncHttpResponseHandler);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("data", result);
						edit.putBoolean("has_icon", false);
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
		android_async_http.get(url, jsonHttpResponseHandler);
		Cons.log("downlaodu " + url);
		// The request is asynchronous and the return value is always null; results arrive only
		// through the callback.
		return null;
	}

	protected void downloadImage(String imageUrl, final AsyncHttpResponseHandler asyncHttpResponseHandler) {
		AsyncHttpClient android_async_http = new AsyncHttpClient();
		// The handler accepts only PNG and JPEG content types.
		BinaryHttpResponseHandler binaryHttpResponseHandler = new BinaryHttpResponseHandler(new String[] { "image/png",
				"image/jpeg" }) {
			@Override
			public void onSuccess(byte[] imageData) {
				Cons.log("DodolApps downloadImage");
				boolean success = writeIconImage(imageData);
				// The flag mirrors whether the write succeeded, so after a failed write,
				// needUpdate asks for a new fetch.
				pref.edit().putBoolean("has_icon", success).commit();

				if (success) {
					try {
						if (asyncHttpResponseHandler == null) {
							addView();
						} else {
							asyncHttpResponseHandler.onSuccess(null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		android_async_http.get(imageUrl, binaryHttpResponseHandler);
	}

	/**
	 * This is called from {@link #addView} method. Reads the saved icon file;
	 * if the file is missing, has_icon flag is cleared so the icon is
	 * downloaded again.
	 * 
	 * @return Bitmap this is icon image
	 * */
	public Bitmap getIcon() {
		final String filename = "dodol_icon";
		try {
			FileInputStream in = context.openFileInput(filename);
			// decodeStream yields null when the bytes are not a decodable image, and that null is
			// passed on to the view builder.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			// It will be downloaded again.
			pref.edit().putBoolean("has_icon", false).commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param imageData
	 *            image bytes to save as the icon file
	 */
	protected boolean writeIconImage(byte[] imageData) {
		// Returns true only when opening, writing and closing the file all succeed; each write
		// replaces the previous file.
		boolean success = false;
		String FILENAME = "dodol_icon";
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write(imageData);
			fos.close();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			try { fos.close(); } catch (IOException ignored) { }
		}
		return success;
	}

	/**
	 * Private
	 */

	private boolean needUpdate() {
		// Fetches again when nothing was ever fetched, when the data or icon is missing, or when
		// the last fetch is over a day old. For example, fetched at T and checked at T plus 25
		// hours: T plus 24 hours is before now, so it returns true.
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
		boolean hasIcon = pref.getBoolean("has_icon", false);
		boolean hasData = !TextUtils.isEmpty(pref.getString("data", ""));
		return hasIcon && hasData;
	}

	public void generateView(Bitmap bitmap, final JsonBanner banner) {

		// The tag marks a banner already added to this container, so repeated calls add it only
		// once.
		View dodolApps = mainView.findViewWithTag("dodolApps");
		if (dodolApps == null) {

			int genereateLayout = (mGenerateLayout == INVALID_GENERATE_LAYOUT ? R.layout.dodol_apps : mGenerateLayout);
			dodolApps = LayoutInflater.from(context).inflate(genereateLayout, null);
			dodolApps.setTag("dodolApps");

			// A spacer 1 pixel wide and 15 pixels tall goes above the banner; its LinearLayout
			// params match the container the first constructor creates.
			View end = new View(context);
			final int padding = 15;
			end.setLayoutParams(new LinearLayout.LayoutParams(1, padding));
			mainView.addView(end);
			mainView.addView(dodolApps);

			if (bitmap != null) {
				ImageView icon = (ImageView) dodolApps.findViewById(R.id.icon);
				if (icon != null) {
					icon.setImageBitmap(bitmap);
				}

			}

			TextView appname = (TextView) dodolApps.findViewById(R.id.title);
			if (appname != null) {
				// Concatenating with an empty string shows a null title as the text null instead
				// of throwing; the description below works the same way.
				appname.setText(banner.title + "");
				if (mTitleFontColor != INVALID_FONT_COLOR) {
					appname.setTextColor(mTitleFontColor);
				}
			}

			TextView desc = (TextView) dodolApps.findViewById(R.id.description);
			if (desc != null) {
				desc.setText(banner.description + "");
				if (mDescriptionFontColor != INVALID_FONT_COLOR) {
					desc.setTextColor(mDescriptionFontColor);
				}
			}

			TextView copyright = (TextView) dodolApps.findViewById(R.id.copyright);
			if (copyright != null && mCopyrightFontColor != INVALID_FONT_COLOR) {
				copyright.setTextColor(mCopyrightFontColor);
			}

			dodolApps.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Opens the banner's linkUrl with whichever activity handles ACTION_VIEW for
					// that URI.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(banner.linkUrl));
					context.startActivity(intent);
				}
			});

		}

	}

	/**
	 * Takes effect only on the first generateView call for a container, since an existing banner
	 * is not inflated again.
	 */
	public void setGenerateLayout(int generateLayout) {
		mGenerateLayout = generateLayout;
	}

}
