/*
 * Robolectric tests of the home-screen widget. They cover the level text, the bar bitmap drawn by
 * WidgetUpdater and its colour bands, and the overlay chosen for level, charging, full and bad
 * health. They also cover the label and the high/low resolution swap, and the provider starting
 * and stopping StartupService and the alarm. Battery values go in through BatteryChangedReceiver,
 * which redraws placed widgets. After a setting changes, constructing a WidgetUpdater redraws
 * them. Each widget is read back through ShadowAppWidgetManager's inflated view.
 */
package uk.org.dranotro.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Expected bar colours as ARGB ints, compared with pixels read from the bar bitmap.
	 */
	private static final int PLAIN = 0xff4caf50, ORANGE = 0xffff9800, RED = 0xfff44336;

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private int placeWidget() {
		return widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.hdpi_widget);
	}

	/**
	 * Returns the resource id the overlay drawable was made from, so overlays compare as
	 * R.drawable ids.
	 */
	private static int overlay(View widget) {
		return shadowOf(((ImageView) widget.findViewById(R.id.overlay)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads the middle column of the bar bitmap; y counts from the top, so the fill grows upwards
	 * from BAR_HEIGHT - 1.
	 */
	private static int barPixel(View widget, int y) {
		Bitmap bar = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.BarView)).getDrawable()).getBitmap();
		return bar.getPixel(WidgetUpdater.BAR_WIDTH / 2, y);
	}

	@Test
	public void placedWidgetShowsTheBatteryAndOpensMainActivity() {
		Battery.discharging(app, 50);
		View widget = widgets.getViewFor(placeWidget());

		assertEquals("50%", ((TextView) widget.findViewById(R.id.TextOverlay)).getText().toString());
		// 50 of 100 draws the bar over the lower 41 of its 82 pixels.
		assertEquals(PLAIN, barPixel(widget, 42));
		// Pixel 40 lies above the filled half, and a pixel with nothing drawn reads as 0.
		assertEquals(0, barPixel(widget, 40));
		assertEquals(R.drawable.hdpi_charging15, overlay(widget));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.label).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.ChargingOverlayWrapper).getVisibility());

		placeWidget(); // a second widget must leave the first one's tap working
		// The click runs the first widget's pending intent, which must start MainActivity.
		widget.findViewById(R.id.whole_widget).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void placingStartsTheServiceAndRemovingStopsItAndTheAlarm() {
		BatteryAppWidgetProvider provider = new BatteryAppWidgetProvider();
		// ENABLED and DISABLED are the broadcasts sent when the first widget is placed and when
		// the last one is removed.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(StartupService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// The alarm is started by hand so that the next check shows that DISABLED cancels it.
		Alarms.start(app);
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertEquals(StartupService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void barColourAndOverlayFollowTheLevelBands() {
		int id = placeWidget();
		// The bar turns orange at 15 and plain at 30. The overlay is charging15 at 50 (first test)
		// and charging2 at 51, and it moves from charging25 to charging3 between 83 and 84.
		int[][] cases = { // level, bar colour, overlay
				{ 14, RED, R.drawable.hdpi_charging05 }, { 15, ORANGE, R.drawable.hdpi_charging05 },
				{ 29, ORANGE, R.drawable.hdpi_charging1 }, { 30, PLAIN, R.drawable.hdpi_charging1 },
				{ 51, PLAIN, R.drawable.hdpi_charging2 }, { 83, PLAIN, R.drawable.hdpi_charging25 },
				{ 84, PLAIN, R.drawable.hdpi_charging3 } };
		for (int[] c : cases) {
			Battery.discharging(app, c[0]);
			View widget = widgets.getViewFor(id);
			// The bottom row is filled even at 14, so it always carries the bar colour.
			assertEquals("level " + c[0], c[1], barPixel(widget, WidgetUpdater.BAR_HEIGHT - 1));
			assertEquals("level " + c[0], c[2], overlay(widget));
		}
	}

	private void battery(int status, int health) {
		// Level 50 on AC throughout, so only status and health vary.
		new BatteryChangedReceiver().onReceive(app, Battery.changed(50, status, health, BatteryManager.BATTERY_PLUGGED_AC));
	}

	@Test
	public void chargingFullAndBadHealthReplaceTheLevelOverlay() {
		int id = placeWidget();
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		View widget = widgets.getViewFor(id);
		// With animation on, charging shows the plain battery overlay and makes the separate
		// charging overlay visible. With animate off, the redraw uses the static charging overlay
		// and hides the wrapper.
		assertEquals(R.drawable.hdpi_battery_overlay, overlay(widget));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.ChargingOverlayWrapper).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("animate", false).commit();
		new WidgetUpdater(app);
		widget = widgets.getViewFor(id);
		assertEquals(R.drawable.hdpi_battery_overlay_charging, overlay(widget));
		assertEquals(View.GONE, widget.findViewById(R.id.ChargingOverlayWrapper).getVisibility());

		battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		// Full shows the top overlay, charging3, even at level 50; unknown health isn't treated as
		// a problem.
		assertEquals(R.drawable.hdpi_charging3, overlay(widgets.getViewFor(id)));

		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT);
		// Overheating wins over charging.
		assertEquals(R.drawable.hdpi_battery_overlay_problem, overlay(widgets.getViewFor(id)));
	}

	@Test
	public void labelAndLayoutFollowTheSettings() {
		int id = placeWidget();
		// The default layout has the hdpi border overlay. swapHighLowRes switches to the plain
		// border overlay and the ldpi drawables.
		assertNotNull(widgets.getViewFor(id).findViewById(R.id.hdpi_border_overlay));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showLabel", false)
				.putBoolean("swapHighLowRes", true).commit();
		Battery.discharging(app, 50);
		new WidgetUpdater(app);
		View widget = widgets.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.label).getVisibility());
		assertNotNull(widget.findViewById(R.id.border_overlay));
		assertEquals(R.drawable.ldpi_charging15, overlay(widget));
	}
}
