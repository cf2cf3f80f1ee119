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

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: mvn -B test -Dtest=AppStart [-Dactivity=fully.qualified.Activity]
 * Draws the screen to target/<Activity>.png and prints the list rows it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", cls.getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + cls.getName() + ", screen drawn to " + png.getAbsolutePath());
		printLists(root);
	}

	private static void printLists(View view) {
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof CompoundButton) {
			row.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
		} else if (view instanceof TextView) {
			row.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rowText(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
