/*
 * Robolectric tests of the app's screens: MainActivity's start-up dialogs, the details screen
 * (PreviewActivity) showing the values BatteryChangedReceiver stored, the preferences screen's
 * defaults and their immediate effects, and PreviewActivity.millisToDuration. Battery values go in
 * first by calling a receiver directly, and the screens then read them back. Where the tab
 * matters, a screen is built from the content intent its tab uses. Dialogs are read through
 * ShadowDialog, whose list of shown dialogs lasts until reset.
 */
package uk.org.dranotro.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Lists the titles in the order the dialogs were shown; the cast means a shown dialog that
	 * isn't an AlertDialog fails with ClassCastException.
	 */
	private static List<String> dialogTitles() {
		List<String> titles = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			titles.add(shadowOf((AlertDialog) d).getTitle().toString());
		}
		return titles;
	}

	/**
	 * Builds a whole MainActivity only to take the content intent of the tab with this tag.
	 */
	private Intent tab(String tag) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	@Test
	public void mainShowsTheWarningAndWhatsNewOnce() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(List.of("Widget not installed", "What's new"), dialogTitles());
		// Pausing and resuming must not show the dialogs again.
		main.pause().resume();
		assertEquals(2, dialogTitles().size());

		// reset empties the shown-dialog list, so only the second launch is counted; its single
		// warning shows that What's new is remembered after the first launch.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(List.of("Widget not installed"), dialogTitles());
	}

	@Test
	public void detailsShowTheStoredBatteryValues() {
		new BatteryChangedReceiver().onReceive(app, Battery.changed(50, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC));
		PreviewActivity details = Robolectric.buildActivity(PreviewActivity.class, tab("stats")).setup().get();
		// Idling runs anything the screen posted to the main thread before its text is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Charging on AC gives "charging (on AC)"; scale 100 gives 1% blocks; 4123 gives 4.123V
		// and 250 gives 25.0°C.
		assertEquals("Status: charging (on AC)", text(details, R.id.StatusText));
		assertEquals("Health: battery is in good health", text(details, R.id.HealthText));
		assertEquals("Accuracy: phone reports in 1% blocks", text(details, R.id.AccuracyText));
		assertEquals("Voltage: 4.123V", text(details, R.id.VoltageText));
		assertEquals("Temperature: 25.0°C", text(details, R.id.TempText));
		assertEquals("Technology: Li-ion", text(details, R.id.TechText));
		assertEquals("50%", text(details, R.id.TextOverlay));
		// The button stays hidden because nothing resolves for the battery usage screen here; the
		// usage-button test registers one.
		assertEquals(View.GONE, details.findViewById(R.id.UsageButton).getVisibility());

		BatteryChangedReceiver screenOff = new BatteryChangedReceiver();
		// This receiver has had the screen turned off, so it stores FULL and sends no update. The
		// test sends ACTION_BATT_UPDATED itself, and the open screen must pick up "full (on USB)".
		screenOff.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		screenOff.onReceive(app, Battery.changed(50, BatteryManager.BATTERY_STATUS_FULL,
				BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_USB));
		app.sendBroadcast(new Intent(BatteryChangedReceiver.ACTION_BATT_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Status: full (on USB)", text(details, R.id.StatusText));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The cast fails with ClassCastException if the key belongs to a preference that isn't a
	 * CheckBoxPreference.
	 */
	private static boolean checked(PreferencesActivity prefs, String key) {
		return ((CheckBoxPreference) prefs.findPreference(key)).isChecked();
	}

	@Test
	public void preferencesOpenWithTheirDefaultsAndChangesApplyAtOnce() {
		// A widget is placed first so that the effect of unticking showLabel shows on its label.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryAppWidgetProvider.class, R.layout.hdpi_widget);
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, tab("preferences")).setup().get();
		CheckBoxPreference showLabel = (CheckBoxPreference) prefs.findPreference("showLabel");
		CheckBoxPreference analytics = (CheckBoxPreference) prefs.findPreference("enableAnalytics");
		ListPreference unit = (ListPreference) prefs.findPreference("tempUnit");
		// Defaults: every checkbox is ticked except swapHighLowRes, and the unit is C, with a
		// summary naming Celsius.
		assertTrue(showLabel.isChecked() && analytics.isChecked() && checked(prefs, "animate") && checked(prefs, "showWarning"));
		assertFalse(checked(prefs, "swapHighLowRes"));
		assertEquals("C", unit.getValue());
		assertTrue(unit.getSummary().toString().endsWith("currently Celsius"));

		// Preference.onClick is protected, so ReflectionHelpers calls it to toggle each box as a
		// tap would.
		ReflectionHelpers.callInstanceMethod(showLabel, "onClick");
		ReflectionHelpers.callInstanceMethod(analytics, "onClick");
		// Idling lets posted widget updates run. Unticking showLabel must hide the label at once,
		// and unticking analytics must stop FlurryWrapper from passing events on.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
				.findViewById(R.id.label).getVisibility());
		ShadowLog.clear();
		FlurryWrapper.onEvent("after unticking");
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
	}

	@Test
	public void warningIsLeftOutWithAWidgetPlacedOrWithShowWarningOff() {
		// Two ways to leave out the warning: showWarning false with no widget, then showWarning
		// true with a widget placed. ShadowDialog isn't reset between them, so neither launch may
		// add the warning.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showWarning", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(dialogTitles().contains("Widget not installed"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showWarning", true).commit();
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryAppWidgetProvider.class, R.layout.hdpi_widget);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(dialogTitles().contains("Widget not installed"));
	}

	@Test
	public void detailsFollowTheUnitTheHealthAndMissingValues() {
		new BatteryChangedReceiver().onReceive(app, Battery.changed(50, BatteryManager.BATTERY_STATUS_CHARGING,
				BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC));
		ActivityController<PreviewActivity> details = Robolectric.buildActivity(PreviewActivity.class).setup();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tempUnit", "F").commit();
		// The unit is read again on resume. 25.0°C gives 25 * 9 / 5 + 32 = 77.0°F, and 25.0 +
		// 273.15 shows as 298.1°K.
		details.pause().resume();
		assertEquals("Temperature: 77.0°F", text(details.get(), R.id.TempText));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tempUnit", "K").commit();
		details.pause().resume();
		assertEquals("Temperature: 298.1°K", text(details.get(), R.id.TempText));

		// This intent has no scale, plugged, voltage, temperature or technology extras.
		// Discharging right after the AC change makes the time since unplugging 0mins.
		new BatteryChangedReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		details.pause().resume();
		assertEquals("Status: discharging (0mins)", text(details.get(), R.id.StatusText));
		TextView health = details.get().findViewById(R.id.HealthText);
		assertEquals("Health: battery is overheated!", health.getText().toString());
		// Overheating is shown in red; the missing voltage and temperature hide their rows, and
		// the missing technology reads Unknown.
		assertEquals(Color.RED, health.getCurrentTextColor());
		assertEquals(View.GONE, details.get().findViewById(R.id.VoltageText).getVisibility());
		assertEquals(View.GONE, details.get().findViewById(R.id.TempText).getVisibility());
		assertEquals("Technology: Unknown", text(details.get(), R.id.TechText));
	}

	@Test
	public void usageButtonOpensTheSettingsBatteryScreenWhereOneResolves() {
		ComponentName usage = new ComponentName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary");
		// The settings screen is added with a MAIN/LAUNCHER filter so that it resolves, which
		// shows the button and lets the click start it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(usage);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(usage, launcher);
		PreviewActivity details = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		details.findViewById(R.id.UsageButton).performClick();
		assertEquals(usage, shadowOf(details).getNextStartedActivity().getComponent());
	}

	@Test
	public void millisToDurationGivesDaysHoursAndMinutes() {
		// Durations count whole minutes only, so 59 s gives 0mins. The singular is used for 1.
		// Once days appear, hours and minutes are shown even at 0, as 24 h gives "1day 0hours
		// 0mins".
		assertEquals("0mins", PreviewActivity.millisToDuration(59 * 1000));
		assertEquals("1hour 1min", PreviewActivity.millisToDuration(61 * 60 * 1000));
		assertEquals("1day 0hours 0mins", PreviewActivity.millisToDuration(24 * 60 * 60 * 1000));
		assertEquals("2days 3hours 4mins", PreviewActivity.millisToDuration(((2 * 24 + 3) * 60 + 4) * 60 * 1000));
	}
}
