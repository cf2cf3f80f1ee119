/*
 * Launches an activity under Robolectric with the stub server running and lets the main looper run
 * for a while. It then draws the activity to a PNG and prints the visible text of each list's
 * on-screen rows. The activity comes from the activity system property or, if that is empty, from
 * the app's launch intent. All activity work is posted with postSync to the main looper; the
 * one-element array carries the built instance out of the lambda.
 */
package com.peldatia.android.ddayreminder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: mvn -B test -Dtest=AppStart [-Dactivity=fully.qualified.Activity]
 * Draws the screen to target/<Activity>.png and prints the list rows it shows.
 * The main looper runs on its own thread, as on a device, so answers from stubs/server show as they come.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "");
		// An empty property selects the activity named by the launch intent.
		final Intent intent = name.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name);
		final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity[] activity = new Activity[1];
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		// postSync runs the build on the main looper thread and waits for it to finish.
		main.postSync(() -> activity[0] = Robolectric.buildActivity(cls, intent).setup().get());
		// Each round sleeps 100 ms of real time and idles the looper 100 ms, so server answers and
		// posted work both get about 3 s.
		for (int i = 0; i < 30; i++) { // 3 s for the answers from stubs/server
			Thread.sleep(100);
			main.idleFor(Duration.ofMillis(100));
		}
		main.postSync(() -> show(activity[0]));
	}

	private static void show(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named after the activity's simple class name, inside target.
		File png = new File("target", activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// Wrapped as unchecked so the lambda passed to postSync can throw it.
			throw new RuntimeException(e);
		}
		System.out.println("Started " + activity.getClass().getName() + ", screen drawn to " + png.getAbsolutePath());
		printLists(root);
	}

	private static void printLists(View view) {
		// Prints the total row count but only the children on screen; lists nested inside a list
		// row are not searched.
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			System.out.println("List of " + list.getCount() + " rows, on screen:");
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				rowText(list.getChildAt(i), row);
				System.out.println("  " + row.toString().trim());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printLists(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void rowText(View view, StringBuilder row) {
		// Views that are not visible add nothing, and neither do their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof CompoundButton) {
			// Checked before TextView because CompoundButton extends TextView; checkable views
			// appear as [x] or [ ] instead of their text.
			row.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
		} else if (view instanceof TextView) {
			// Each text is followed by a space, which the caller trims from the end.
			row.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rowText(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
