/*
 * On each firing of the repeating alarm scheduled by Alarms, asks StartupBroadcastReceiver to
 * start the battery watcher service.
 */
package uk.org.dranotro.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NonWakeupAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Constants.TAG, "Non-wakeup alarm popped");
	    StartupBroadcastReceiver.startBatteryWatcherService(context);
	}
}
