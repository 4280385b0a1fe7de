package uk.org.dranotro.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Constants.TAG, "Got startup event");
		FlurryWrapper.onEvent("got startup broadcast");
		// Sending the start again to a running service runs onStartCommand, not a second service.
		startBatteryWatcherService(context);
	}
	
	/**
	 * Fires off the startup service, which registers the battery changed receiver
	 */
	public static void startBatteryWatcherService(Context context) {
		// Start up the service
		Log.i(Constants.TAG, "Sending service start intent");
		Intent intent = getServiceIntent(context);
		context.startService(intent);
	}

	/**
	 * Stops the service that updates the battery information
	 */
	public static void stopBatteryWatcherService(Context context) {
		Log.i(Constants.TAG, "Stopping battery service");
		Intent intent = getServiceIntent(context);
		context.stopService(intent);
	}

	/**
	 * Start and stop share this explicit intent, so both address the same StartupService.
	 */
	private static Intent getServiceIntent(Context context) {
		return new Intent(context, StartupService.class);
	}
}
