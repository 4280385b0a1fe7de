/*
 * Robolectric tests of what happens when the application process starts. They check that the
 * application class is Application, that the launcher intent opens MainActivity with a Details tab
 * and a Preferences tab, that the analytics setting decides whether FlurryWrapper passes calls on,
 * and that StartupService starts only when a widget is placed. Calls that reach FlurryAgent are
 * counted through ShadowLog, because the FlurryAgent used here logs each call under its tag. After
 * a setting changes, the test calls onCreate again by hand so the application reads the setting
 * anew.
 */
package uk.org.dranotro.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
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
		// setup() runs the activity through create, start, resume and visible, so the tab host is
		// filled in before its specs are read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		ShadowTabHost tabs = shadowOf(main.getTabHost());
		assertTab(tabs.getSpecByTag("stats"), "Details", PreviewActivity.class);
		assertTab(tabs.getSpecByTag("preferences"), "Preferences", PreferencesActivity.class);
	}

	/**
	 * Checks the tab's indicator text and that the tab's content intent names the given activity
	 * class.
	 */
	private static void assertTab(TabHost.TabSpec spec, String label, Class<?> activity) {
		assertEquals(label, shadowOf(spec).getIndicatorLabel());
		assertEquals(activity.getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
	}

	/**
	 * Counts every line logged under the FlurryAgent tag since the last ShadowLog.clear(), so each
	 * caller clears the log first.
	 */
	private static int flurryCalls() {
		return ShadowLog.getLogsForTag("FlurryAgent").size();
	}

	@Test
	public void analyticsFollowsItsSettingAndTheServiceStartsOnlyWithAWidget() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		ShadowLog.clear();
		// No analytics setting is stored yet, so analytics is on by default and one event logs
		// exactly one line.
		FlurryWrapper.onEvent("on by default");
		assertEquals(1, flurryCalls());

		// commit() writes at once, and onCreate runs again so the application picks up the new
		// value before the next event.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableAnalytics", false).commit();
		app.onCreate();
		ShadowLog.clear();
		FlurryWrapper.onEvent("off");
		assertEquals(0, flurryCalls());

		// A placed widget is what makes onCreate start StartupService; earlier started services
		// are cleared so the service read next comes from this onCreate.
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryAppWidgetProvider.class, R.layout.hdpi_widget);
		shadowOf(app).clearStartedServices();
		app.onCreate();
		assertEquals(StartupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Calls each of the five FlurryWrapper members once and returns how many log lines reached
	 * FlurryAgent: 5 when every call passes through, 0 when none does.
	 */
	private static int flurryCallsFromEveryWrapperMember(Context app) {
		ShadowLog.clear();
		FlurryWrapper.onStartSession(app, Constants.FLURRY_KEY);
		FlurryWrapper.onEvent("event");
		FlurryWrapper.onEvent("event", Collections.singletonMap("key", "value"));
		FlurryWrapper.onError("error", "message", "class");
		FlurryWrapper.onEndSession(app);
		return flurryCalls();
	}

	@Test
	public void flurryWrapperPassesCallsOnOnlyWhileEnabled() {
		Context app = RuntimeEnvironment.getApplication();
		// setEnabled sets the switch directly, so this test does not depend on the stored
		// preference.
		FlurryWrapper.setEnabled(true);
		assertEquals(5, flurryCallsFromEveryWrapperMember(app));
		FlurryWrapper.setEnabled(false);
		assertEquals(0, flurryCallsFromEveryWrapperMember(app));
	}
}
