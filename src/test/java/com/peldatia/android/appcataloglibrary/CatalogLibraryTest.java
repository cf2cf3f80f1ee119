/*
 * Robolectric tests for the catalog library, run against a local stub server that starts before
 * each test. They cover the slide animation ids, the catalog button's new badge and version
 * callback, the list rows per install state with icon caching and stat reporting, the
 * previous-version request, and the fail layout. Server answers arrive asynchronously, so tests
 * poll with waitFor before asserting. Tests that stop the server to check failure handling restart
 * it in finally, so later tests find it running.
 */
package com.peldatia.android.appcataloglibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.appcataloglibrary.data.PreferenceData;
import com.peldatia.android.appcataloglibrary.util.CheckNew;
import com.peldatia.android.appcataloglibrary.util.ReadJSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;

import static com.peldatia.android.library.LibraryTest.install;
import static com.peldatia.android.library.LibraryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogLibraryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void animationPassesThePinnedIds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each row holds an animation constant, the expected enter resource and the expected exit
        // resource.
        int[][] cases = {
                {Animation.SLIDE_LEFT_TO_RIGHT, R.anim.slide_left_to_right_a, R.anim.slide_left_to_right_b},
                {Animation.SLIDE_RIGHT_TO_LEFT, R.anim.slide_right_to_left_a, R.anim.slide_right_to_left_b},
                {Animation.SLIDE_TOP_TO_BOTTOM, R.anim.slide_top_to_bottom_a, R.anim.slide_top_to_bottom_b},
                {Animation.SLIDE_BOTTOM_TO_TOP, R.anim.slide_bottom_to_top_a, R.anim.slide_bottom_to_top_b}};
        for (int[] c : cases) {
            Animation.run(activity, c[0]);
            assertEquals(c[1], shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
            assertEquals(c[2], shadowOf(activity).getPendingTransitionExitAnimationResourceId());
            // Also checks that both resources load as translate animations.
            assertTrue(AnimationUtils.loadAnimation(activity, c[1]) instanceof TranslateAnimation);
            assertTrue(AnimationUtils.loadAnimation(activity, c[2]) instanceof TranslateAnimation);
        }
    }

    /** A gray CatalogButton as a layout gives it, once the listing server answered (or failed, with no versions). */
    private CatalogButton button(Activity activity, List<String> versions) throws Exception {
        // Resets the static flag through reflection so each call runs a fresh check instead of
        // reusing the process-wide result.
        Field updated = CheckNew.class.getDeclaredField("updated"); // checked once per process
        updated.setAccessible(true);
        updated.set(null, false);
        // Cleared so the list holds only the callbacks from this button.
        versions.clear();
        CatalogButton button = new CatalogButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.image_type, "gray").build());
        button.setOnVersionCheckListener((count, total) -> versions.add(count + "<" + total));
        // The drawable is set only after the check finishes, so waiting for it also makes the
        // callback result ready.
        waitFor(() -> button.getDrawable() != null);
        return button;
    }

    @Test
    public void catalogButtonShowsNewBadgeOnlyWhenUpdatedSinceLastVisit() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> versions = new ArrayList<String>();
        // never visited: the list updated 2025-01-10 is new
        CatalogButton button = button(activity, versions);
        // No visit recorded yet, so the button shows the gray image with the new badge and reports
        // "1<2".
        assertEquals(R.drawable.selector_btn_catalog_new_gray, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("[1<2]", versions.toString());

        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.anim.slide_left_to_right_a, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        // Creating CatalogActivity records the last visit, which the next button compares against.
        Robolectric.buildActivity(CatalogActivity.class, intent).create();
        assertTrue(new PreferenceData(app).getLastVisit() > 0);

        button = button(activity, versions);
        // After the visit, the plain gray image is shown.
        assertEquals(R.drawable.selector_btn_catalog_gray, shadowOf(button.getDrawable()).getCreatedFromResId());

        // the listing server down: the plain image, no versions
        StubServer.stop();
        // The finally block restarts the server even if an assertion fails.
        try {
            button = button(activity, versions);
            assertEquals(R.drawable.selector_btn_catalog_gray, shadowOf(button.getDrawable()).getCreatedFromResId());
            // A failed check produces no callback at all.
            assertTrue(versions.isEmpty());
        } finally {
            StubServer.start();
        }
    }

    private ListView openCatalog(final int rows) throws Exception {
        final CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Waits until the adapter holds the expected row count, because the list loads
        // asynchronously.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        Button func = (Button) row.findViewById(R.id.item_btn_func);
        Button event = (Button) row.findViewById(R.id.item_btn_event);
        // Summarizes a row as "title button-text", plus " (off)" when the function button is
        // disabled and the event button's text when that button is visible.
        return ((TextView) row.findViewById(R.id.item_text_title)).getText() + " " + func.getText()
                + (func.isEnabled() ? "" : " (off)") + (event.getVisibility() == View.VISIBLE ? " " + event.getText() : "");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: cached icons are decoded for real
    public void catalogListsAppsWithTheButtonForEachInstallState() throws Exception {
        // Two packages are installed first, so their rows show run and update buttons while the
        // other rows show install or a disabled button.
        install("com.peldatia.android.dodolpop", 30);
        install("com.peldatia.android.dodolgarden", 10);
        final ListView list = openCatalog(4);
        assertEquals("Dodol Pop Run Event", row(list, 0));
        assertEquals("Dodol Garden Update", row(list, 1));
        assertEquals("Dodol Launcher Install", row(list, 2));
        assertEquals("Data Usage Unavailable (off)", row(list, 3));
        // Waits for the third row's icon to be cached before going on.
        waitFor(() -> new File(app.getCacheDir(), "com.peldatia.launcher.png").exists());

        // Clicking the install button starts a market link and, asynchronously, a stat request
        // naming both packages.
        list.getAdapter().getView(2, null, list).findViewById(R.id.item_btn_func).performClick();
        assertEquals("market://details?id=com.peldatia.launcher", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> StubServer.requests().contains("/1/stat/appStats?locale=en-US&fromPkg=com.peldatia.android.ddayreminder"
                + "&toPkg=com.peldatia.launcher&type=3"));

        // opened again: read from the saved copy, each row's icon drawn at once from the cache
        for (String pkg : new String[] {"com.peldatia.android.dodolpop", "com.peldatia.android.dodolgarden", "demo.galmoori.datausage"})
            waitFor(() -> new File(app.getCacheDir(), pkg + ".png").exists());
        String listRequest = "https /1/app/list?locale=en-US";
        // Counts list fetches so far; reopening must add none, which shows the saved copy is read.
        int fetched = Collections.frequency(StubServer.requests(), listRequest);
        assertTrue(fetched > 0);
        ListView again = openCatalog(4);
        assertEquals("Dodol Pop Run Event", row(again, 0));
        assertEquals(fetched, Collections.frequency(StubServer.requests(), listRequest));
        // Every row's icon is a BitmapDrawable as soon as the view is made, so it comes from the
        // cache.
        for (int i = 0; i < 4; i++) {
            ImageView icon = (ImageView) again.getAdapter().getView(i, null, again).findViewById(R.id.item_icon);
            assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        }

        // a row scrolled from an icon still downloading to a cached one keeps the cached icon
        File launcherIcon = new File(app.getCacheDir(), "com.peldatia.launcher.png");
        // Deleting the cached file makes row 2's view start a download; that view is then reused
        // for row 0, whose icon is cached.
        launcherIcon.delete();
        View row = again.getAdapter().getView(2, null, again);
        ImageView icon = (ImageView) again.getAdapter().getView(0, row, again).findViewById(R.id.item_icon);
        Drawable cached = icon.getDrawable();
        waitFor(launcherIcon::exists);
        // When the download finishes, the reused view still holds row 0's cached drawable.
        assertSame(cached, icon.getDrawable());
    }

    @Test
    public void previousVersionCheckAsksForThisPackage() throws Exception {
        ReadJSON updater = new ReadJSON(app, 160);
        List<Boolean> results = new ArrayList<Boolean>();
        // Records each success flag passed to the callback.
        updater.callback = (list, success) -> results.add(success);
        updater.checkPrevVersion();
        waitFor(() -> results.contains(true));
        assertTrue(StubServer.requests().contains("https /1/app/lastUpdated?packageName=com.peldatia.android.ddayreminder"));
    }

    private void assertFailLayout() throws Exception {
        final CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // Waits until the fail layout is visible, then checks that the list is gone.
        waitFor(() -> activity.findViewById(R.id.layout_fail).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    @Config(qualifiers = "ja")
    public void catalogShowsTheFailLayoutOnABadMessageOrWhenTheServerIsDown() throws Exception {
        assertFailLayout(); // no list for ja-JP: message NOT_FOUND
        StubServer.stop();
        try {
            // Second case: the server is stopped.
            assertFailLayout();
        } finally {
            StubServer.start();
        }
    }
}
