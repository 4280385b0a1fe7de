/*
 * Builds battery changed intents with scale, voltage, temperature and technology held fixed, and
 * hands them straight to a new BatteryChangedReceiver.
 */
package uk.org.dranotro.battery;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Sends a battery changed broadcast to a receiver, as the system does. */
class Battery {
	/**
	 * Scale is fixed at 100, so the level equals the percent shown; voltage 4123 appears as 4.123V
	 * and temperature 250 appears as 25.0°C on the details screen.
	 */
	static Intent changed(int level, int status, int health, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}

	/**
	 * Plugged 0 means the phone is on battery.
	 */
	static void discharging(Context context, int level) {
		new BatteryChangedReceiver().onReceive(context, changed(level, BatteryManager.BATTERY_STATUS_DISCHARGING,
				BatteryManager.BATTERY_HEALTH_GOOD, 0));
	}
}
