/*
 * Checks which installed packages ExtractTheme lists as themes. install() registers fake packages
 * in Robolectric's package manager, some with a string/per_name resource, and the list is read as
 * seen from one theme-carrying package. Of five packages, only the two non-system ones sharing the
 * same per_name value are listed, with the calling package first.
 */
package com.peldatia.android.ddayreminder.brainpub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExtractThemeTest {

	/**
	 * With a non-null perName, the package gets Resources whose getIdentifier answers 1 for any
	 * name ending in ":string/per_name" and 0 otherwise, and its resource 1 is set to perName;
	 * with null it has no such string.
	 */
	private void install(Application app, String name, int flags, String perName) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = name;
		pi.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(pi);
		if (perName != null) {
			// the package's string/per_name resource
			ShadowPackageManager.resources.put(name, new Resources(app.getAssets(), null, null) {
				@Override
				public int getIdentifier(String id, String type, String pkg) {
					return id.endsWith(":string/per_name") ? 1 : 0;
				}
			});
			shadowOf(app.getPackageManager()).addStringResource(name, 1, perName);
		}
	}

	@Test
	public void listsInstalledThemesThisAppFirst() {
		final Application app = RuntimeEnvironment.getApplication();
		install(app, "com.theme.a", 0, "com.brainpub.memo.V1");
		install(app, "com.theme.b", 0, "com.brainpub.memo.V1");
		install(app, "com.theme.system", ApplicationInfo.FLAG_SYSTEM, "com.brainpub.memo.V1");
		install(app, "com.theme.other", 0, "com.brainpub.other");
		install(app, "com.plain", 0, null);

		// seen from a theme-carrying app com.theme.b
		ExtractTheme themes = new ExtractTheme(new ContextWrapper(app) {
			@Override
			public ApplicationInfo getApplicationInfo() {
				ApplicationInfo ai = new ApplicationInfo();
				ai.packageName = "com.theme.b";
				return ai;
			}
		});
		ArrayList<String> names = new ArrayList<String>();
		for (ThemeInfo t : themes.getThemeList()) {
			names.add(t.getPackage());
		}
		// The system package, the one with another per_name and the one with none are left out.
		assertEquals("[com.theme.b, com.theme.a]", names.toString());
		assertEquals(2, themes.getCountThmemes());
		// The current theme is position 0, the calling package's own entry.
		assertEquals(0, themes.getCurrentTheme());
	}
}
