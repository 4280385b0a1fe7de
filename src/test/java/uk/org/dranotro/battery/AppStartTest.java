package uk.org.dranotro.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationStartsAndLauncherOpensBothTabs() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Application);
		// No widget is placed, so the application starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		ShadowTabHost tabs = shadowOf(main.getTabHost());
		assertTab(tabs.getSpecByTag("stats"), "Details", PreviewActivity.class);
		assertTab(tabs.getSpecByTag("preferences"), "Preferences", PreferencesActivity.class);
	}

	private static void assertTab(TabHost.TabSpec spec, String label, Class<?> activity) {
		assertEquals(label, shadowOf(spec).getIndicatorLabel());
		assertEquals(activity.getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
	}
}
