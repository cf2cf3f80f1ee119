/*
 * Builds one vertical screen that starts each library feature in turn. A More button opens a popup
 * menu whose items mail the logs or close it, and a text view is filled by the notice listener.
 * The banner and the ad views are appended to the same layout, and then an update check runs.
 * Every feature is started from onCreate and reports back through listeners that write into views
 * created here, so those views are declared final before the listeners that capture them.
 */
package com.peldatia.android.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.android.library.dodolapps.DodolApps;
import com.peldatia.android.library.dodolapps.DodolAppsNotice;
import com.peldatia.android.library.dodolapps.JsonBanner;
import com.peldatia.android.library.dodolapps.updatechecker.UpdateChecker;
import com.peldatia.android.library.dodolapps.v2.DodolAppsV2;
import com.peldatia.android.library.dodolapps.v2.JsonDodolAppsListItemV2;
import com.peldatia.android.library.loghelper.LogHelper;
import com.peldatia.android.library.popupwindow.MoreMenuPopup;
import com.peldatia.android.library.popupwindow.MoreMenuPopupItem;
import com.peldatia.android.library.ui.R;

/**
 * Example: banner, notice, ad list, update check, popup menu and log mail.
 * mvn -B test -Dtest=AppStart -Dactivity=com.peldatia.android.library.LibraryExample
 */
public class LibraryExample extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		final Button more = new Button(this);
		more.setText("More");
		layout.addView(more);
		// Items appear in the order they are added; the popup is declared final so the Close
		// item's own listener can dismiss it.
		final MoreMenuPopup popup = new MoreMenuPopup(this);
		popup.addItem(new MoreMenuPopupItem(getString(R.string.logHelper_send_email_to_developer), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LogHelper(LibraryExample.this, "devlogs@mail.example", "dodoll").send();
			}
		}));
		popup.addItem(new MoreMenuPopupItem("Close", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		}));
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anchors the popup to the More button with no x or y offset.
				popup.showDialog(more, 0, 0);
			}
		});

		final TextView notice = new TextView(this);
		layout.addView(notice);
		new DodolAppsNotice(this, new DodolAppsNotice.DodolAppsNoticeListener() {
			@Override
			public void onNoticeReady(JsonBanner banner) {
				// Runs once the notice arrives; the text view stays empty until then.
				notice.setText(banner.title + ": " + banner.description);
			}
		}).update();

		// Adds its banner view into this layout when the banner is ready, not during this call.
		new DodolApps(this, layout).update();

		DodolAppsV2 ad = new DodolAppsV2(this);
		ad.setOnDodolAdReadyListener(new DodolAppsV2.OnDodolAdReadyListener() {
			@Override
			public View onDodolAdReady(Bitmap bitmap, JsonDodolAppsListItemV2 app) {
				ImageView icon = new ImageView(LibraryExample.this);
				icon.setImageBitmap(bitmap);
				layout.addView(icon);
				// The returned view is the one the library makes clickable: clicking it opens the
				// ad's store page.
				return icon;
			}

			@Override
			public void onDodolAdClick(View view) {
			}
		});
		ad.update();

		new UpdateChecker(this).checkUpdate();
	}
}
