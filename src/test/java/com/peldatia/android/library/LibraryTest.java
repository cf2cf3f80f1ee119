/*
 * Robolectric tests that drive each library feature against StubServer and check both the visible
 * result and the requests the server recorded. setUp starts the server, which stays up for the
 * whole JVM, and makes a fresh activity for each test. waitFor idles the main looper so
 * asynchronous results can land, and install registers packages with the shadow package manager
 * for the ad and update logic. count tallies exact request strings, which is how the tests show
 * that a saved copy was reused or that a stat was sent.
 */
package com.peldatia.android.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldatia.android.library.dodolapps.DodolApps;
import com.peldatia.android.library.dodolapps.DodolAppsNotice;
import com.peldatia.android.library.dodolapps.JsonBanner;
import com.peldatia.android.library.dodolapps.updatechecker.UpdateChecker;
import com.peldatia.android.library.dodolapps.v2.DodolAppsV2;
import com.peldatia.android.library.dodolapps.v2.JsonDodolAppsListItemV2;
import com.peldatia.android.library.loghelper.SampleCodeLogHelper;
import com.peldatia.android.library.popupwindow.MoreMenuPopup;
import com.peldatia.android.library.popupwindow.MoreMenuPopupItem;
import com.peldatia.android.library.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * The app's own package as it appears in request paths; its PackageInfo version is edited in
	 * the update test.
	 */
	private static final String PKG = "com.peldatia.android.ddayreminder";
	private Application app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Returns at once if a server already runs, so calling it before every test keeps one
		// server and one request log for the whole JVM.
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Runs the main looper until done or 10 s pass; shared with CatalogLibraryTest.
	 */
	public static void waitFor(BooleanSupplier done) {
		// Each pass advances the main looper by 1 ms of simulated time so posted callbacks run,
		// while the 10 s limit is wall-clock time; the assert below fails the test if the
		// condition is still false when the limit passes.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		assertTrue(done.getAsBoolean());
	}

	public static void install(String pkg, int versionCode) {
		// Lookups by this package name then find it with the given versionCode, which is how the
		// tests mark apps as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static int count(String request) {
		// Counts exact matches only, so the string must carry the "https " prefix and the full
		// path?query that StubServer records.
		return Collections.frequency(StubServer.requests(), request);
	}

	@Test
	public void bannerIsShownThenReadFromTheSavedCopy() throws Exception {
		final LinearLayout layout = new LinearLayout(activity);
		new DodolApps(activity, layout).update();
		// The banner is added asynchronously, so the test waits for the tagged view before reading
		// it.
		waitFor(() -> layout.findViewWithTag("dodolApps") != null);

		View banner = layout.findViewWithTag("dodolApps");
		assertEquals("Dodol Pop", ((TextView) banner.findViewById(R.id.title)).getText().toString());
		assertEquals("Stickers for your chats", ((TextView) banner.findViewById(R.id.description)).getText().toString());
		assertTrue(((ImageView) banner.findViewById(R.id.icon)).getDrawable().getIntrinsicWidth() > 0);
		banner.performClick();
		assertEquals("market://details?id=com.peldatia.android.dodolpop", shadowOf(app).getNextStartedActivity().getDataString());

		// Counts are compared before and after, not against a fixed number, because the request
		// log is shared with earlier tests.
		String request = "https /2/banner/get/en-US/" + PKG;
		int fetched = count(request);
		LinearLayout again = new LinearLayout(activity);
		new DodolApps(activity, again).update();
		// Checked with no wait: the test expects the second update to add the banner at once from
		// its saved copy and, by the unchanged count, without fetching the banner again.
		assertTrue(again.findViewWithTag("dodolApps") != null);
		assertEquals(fetched, count(request));

		// the saved image lost, the same banner on the server: the image is fetched again
		app.deleteFile("dodol_icon");
		new DodolApps(activity, new LinearLayout(activity)).update();
		final LinearLayout third = new LinearLayout(activity);
		new DodolApps(activity, third).update();
		waitFor(() -> third.findViewWithTag("dodolApps") != null);
	}

	@Test
	public void noticeIsHandedToTheListener() throws Exception {
		final List<JsonBanner> notices = new ArrayList<JsonBanner>();
		// notices::add serves as the listener, collecting each banner passed to onNoticeReady.
		new DodolAppsNotice(app, notices::add).update();
		waitFor(() -> !notices.isEmpty());
		assertEquals("Notice", notices.get(0).title);
		assertEquals("The catalogue is closed for maintenance on Sunday night.", notices.get(0).description);
	}

	/** Runs DodolAppsV2 and returns the ad it hands over, after clicking its view. */
	private JsonDodolAppsListItemV2 pickAd() throws Exception {
		final List<JsonDodolAppsListItemV2> ads = new ArrayList<JsonDodolAppsListItemV2>();
		final List<View> views = new ArrayList<View>();
		DodolAppsV2 dodolApps = new DodolAppsV2(app);
		dodolApps.setOnDodolAdReadyListener(new DodolAppsV2.OnDodolAdReadyListener() {
			@Override
			public View onDodolAdReady(Bitmap bitmap, JsonDodolAppsListItemV2 ad) {
				// StubServer serves every /img/RRGGBB.png as a 48 by 48 image, so this checks the
				// icon is decoded at its served size.
				assertEquals(48, bitmap.getWidth());
				ads.add(ad);
				views.add(new View(app));
				// Always hands back the first view created; clicking it later must start the store
				// intent that the caller checks.
				return views.get(0);
			}

			@Override
			public void onDodolAdClick(View view) {
			}
		});
		dodolApps.update();
		waitFor(() -> !ads.isEmpty());
		views.get(0).performClick();
		return ads.get(0);
	}

	@Test
	public void adListPicksInSeriesAndCountsClickAndInstall() throws Exception {
		// With this package installed, the test expects the ad list to hand over the next package.
		install("com.peldatia.android.dodolpop", 30);
		JsonDodolAppsListItemV2 ad = pickAd();
		assertEquals("com.peldatia.android.dodolgarden", ad.packageName);
		assertEquals("market://details?id=com.peldatia.android.dodolgarden", shadowOf(app).getNextStartedActivity().getDataString());

		// Stat paths end with the locale, this app's package, the advertised package and a number;
		// the locale here uses an underscore, unlike the banner request.
		String tail = "/en_US/" + PKG + "/com.peldatia.android.dodolgarden/12";
		waitFor(() -> count("https /2/banner/stat/click" + tail) > 0);
		int installs = count("https /2/banner/stat/install" + tail);
		// Constructing DodolAppsV2 is enough for it to report a pending install, so the count must
		// stay the same over the sleep while the package is absent.
		new DodolAppsV2(app); // started again before the app is installed: no install counted yet
		Thread.sleep(1000);
		assertEquals(installs, count("https /2/banner/stat/install" + tail));
		// The installed versionCode matches the number at the end of the stat path; once
		// installed, a new instance must send the install stat.
		install("com.peldatia.android.dodolgarden", 12);
		new DodolAppsV2(app);
		waitFor(() -> count("https /2/banner/stat/install" + tail) > installs);
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void adListPicksRandomlyAmongNotInstalled() throws Exception {
		install("com.peldatia.android.dodolpop", 30);
		install("com.peldatia.launcher", 5);
		// Under the Korean locale, with both packages installed, the test expects ad number 22.
		assertEquals(22, pickAd().bannerNo);
	}

	@Test
	public void updateDialogOnlyForANewerVersion() throws Exception {
		// The checker compares the server's answer with this installed versionCode; at 2, no
		// dialog is expected.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 2;
		new UpdateChecker(activity).checkUpdate();
		// The saved last_update_check time shows that the check has finished.
		waitFor(() -> activity.getSharedPreferences("UpdateChecker", 0).contains("last_update_check"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a day later, in a new process
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 1;
		// 86400000 ms is 24 hours, so the last check looks a day old.
		activity.getSharedPreferences("UpdateChecker", 0).edit().putLong("last_update_check", System.currentTimeMillis() - 86400000).commit();
		Field checked = UpdateChecker.class.getDeclaredField("updateChecked");
		checked.setAccessible(true);
		// updateChecked is a static flag that would otherwise keep the value the first check left
		// in this JVM; clearing it through reflection, with null as the target of a static field,
		// lets the next check run as in a new process.
		checked.set(null, false);
		new UpdateChecker(activity).checkUpdate();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void logMailIsSentToTheDeveloper() {
		SampleCodeLogHelper sample = Robolectric.setupActivity(SampleCodeLogHelper.class);
		// Selects a menu item as the user would; the mail intent it starts is then read from the
		// shadow application.
		sample.onMenuItemSelected(0, new RoboMenuItem());
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "devlogs@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Send logs to the developer\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void popupShowsItemsAndRunsTheClickedOne() {
		final List<String> clicked = new ArrayList<String>();
		MoreMenuPopup popup = new MoreMenuPopup(activity);
		popup.addItem(new MoreMenuPopupItem("One", v -> clicked.add("One")));
		popup.addItem(new MoreMenuPopupItem("Two", v -> clicked.add("Two")));
		View anchor = new View(activity);
		// Making the anchor the activity's content attaches it to a window before the popup is
		// shown against it.
		activity.setContentView(anchor);
		popup.showDialog(anchor, 0, 0);

		PopupWindow window = shadowOf(app).getLatestPopupWindow();
		assertTrue(window.isShowing());
		// The popup content holds one child per item in the order added, so index 1 is the second
		// item.
		LinearLayout items = (LinearLayout) window.getContentView();
		assertEquals(2, items.getChildCount());
		assertEquals("Two", ((TextView) items.getChildAt(1)).getText().toString());
		items.getChildAt(1).performClick();
		// Only the clicked item's listener ran.
		assertEquals("[Two]", clicked.toString());
		popup.dismiss();
		// dismiss closes the same PopupWindow that showDialog opened.
		assertFalse(window.isShowing());
	}
}
