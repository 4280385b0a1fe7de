/*
 * Robolectric tests of battery watching in the background. StartupService registers a
 * BatteryChangedReceiver for battery and screen broadcasts. The receiver stores each change in
 * values read through its static getInt and getLong, and it redraws widgets only while the screen
 * is on. A repeating alarm and the boot broadcast start the service. Workarounds sets the
 * reporting accuracy per device. Widgets are read back through ShadowAppWidgetManager, alarms
 * through ShadowAlarmManager, and started services and registered receivers through
 * ShadowApplication.
 */
package uk.org.dranotro.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BatteryWatchingTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * JUnit makes a new instance for each test, so these shadows belong to that test's
	 * application.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private String percent(int widgetId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.TextOverlay)).getText().toString();
	}

	/**
	 * Counts a receiver only if it is a BatteryChangedReceiver whose filter holds all three
	 * actions: battery changed, screen on and screen off. A receiver registered for fewer actions
	 * is not counted.
	 */
	private int batteryReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowApp.getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof BatteryChangedReceiver && w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)
					&& w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON) && w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) {
				n++;
			}
		}
		return n;
	}

	private String nextStartedService() {
		return shadowApp.getNextStartedService().getComponent().getClassName();
	}

	@Test
	public void serviceRegistersOneReceiverRefreshesWidgetsAndStartsTheAlarm() {
		int id = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.hdpi_widget);
		BatteryChangedReceiver screenOff = new BatteryChangedReceiver();
		// Turning the screen off first makes the receiver store 77 without drawing it, so the 77%
		// checked below has to come from the service's own refresh.
		screenOff.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		screenOff.onReceive(app, Battery.changed(77, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 0));

		// startCommand(0, 1) passes flags 0 and start id 1. A second start, with id 2, must not
		// register a second receiver, and destroy must unregister the one there is.
		ServiceController<StartupService> service = Robolectric.buildService(StartupService.class).create().startCommand(0, 1);
		assertEquals(1, batteryReceivers());
		assertEquals("77%", percent(id));
		// One scheduled alarm shows that the service also started the repeating alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());

		service.startCommand(0, 2);
		assertEquals(1, batteryReceivers());
		service.destroy();
		assertEquals(0, batteryReceivers());
	}

	@Test
	public void batteryChangesAreStoredAndShownOnlyWhileTheScreenIsOn() {
		int id = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.hdpi_widget);
		BatteryChangedReceiver receiver = new BatteryChangedReceiver();
		receiver.onReceive(app, Battery.changed(61, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 0));
		assertEquals(61, BatteryChangedReceiver.getInt(BatteryManager.EXTRA_LEVEL, 0));
		assertEquals("61%", percent(id));
		// The first broadcast sent after a change is ACTION_BATT_UPDATED, which open screens
		// listen for.
		assertEquals(BatteryChangedReceiver.ACTION_BATT_UPDATED, shadowApp.getBroadcastIntents().get(0).getAction());

		// The list is cleared so the empty check below sees only what follows the screen-off.
		shadowApp.clearBroadcastIntents();
		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		receiver.onReceive(app, Battery.changed(62, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 0));
		// With the screen off, the level is still stored, but the widget keeps 61% and no update
		// is broadcast; turning the screen on draws the stored 62.
		assertEquals(62, BatteryChangedReceiver.getInt(BatteryManager.EXTRA_LEVEL, 0));
		assertEquals("61%", percent(id));
		assertTrue(shadowApp.getBroadcastIntents().isEmpty());

		receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals("62%", percent(id));
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so the looper is idled before the started
		// service is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StartupService.class.getName(), nextStartedService());
	}

	@Test
	public void repeatingAlarmStartsTheServiceUntilStopped() {
		Alarms.start(app);
		// A second start must still leave a single alarm.
		Alarms.start(app);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		// 15 * 60 * 1000 ms is fifteen minutes between repeats, on the elapsed-realtime clock,
		// with the heuristic window and no fixed one.
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());

		// Firing sends the alarm's pending intent, and its delivery waits on the main looper.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StartupService.class.getName(), nextStartedService());

		Alarms.stop(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void unplugTimeIsKeptFromTheMomentOfUnplugging() throws InterruptedException {
		BatteryChangedReceiver receiver = new BatteryChangedReceiver();
		receiver.onReceive(app, Battery.changed(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD,
				BatteryManager.BATTERY_PLUGGED_USB));
		// The 2 ms sleeps make the charging broadcast, the unplug and the next change fall at
		// different times, so a time taken at the wrong moment fails the checks.
		Thread.sleep(2);
		long before = System.currentTimeMillis();
		Battery.discharging(app, 50);
		// -1 comes back only if nothing was stored. The stored time must lie between before and
		// now.
		long unplugged = BatteryChangedReceiver.getLong(BatteryChangedReceiver.EXTRA_LAST_PLUGGED_IN, -1);
		assertTrue(unplugged >= before && unplugged <= System.currentTimeMillis());

		Thread.sleep(2);
		// A later change that is still discharging, at level 49, must leave the unplug time as it
		// was.
		Battery.discharging(app, 49);
		assertEquals(unplugged, BatteryChangedReceiver.getLong(BatteryChangedReceiver.EXTRA_LAST_PLUGGED_IN, -1));
	}

	@Test
	public void listedDevicesReportInTenPercentSteps() {
		// ShadowBuild sets Build.MANUFACTURER and Build.MODEL. DROID2 and Moment get steps of 10
		// whatever the argument. An unlisted razr gets 100 divided by the argument: 50 gives 2.
		ShadowBuild.setManufacturer("Motorola");
		ShadowBuild.setModel("DROID2");
		assertEquals(10, Workarounds.getAccuracyPercent(100));
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("Moment");
		assertEquals(10, Workarounds.getAccuracyPercent(100));
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setModel("razr");
		assertEquals(2, Workarounds.getAccuracyPercent(50));
	}
}
