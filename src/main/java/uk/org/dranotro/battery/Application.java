/*
 * At process start, applies the stored analytics choice to FlurryWrapper and starts the battery
 * watcher service only when a widget is installed. It also sets how long Flurry keeps a session
 * open between activities.
 */
package uk.org.dranotro.battery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class Application extends android.app.Application {

	@Override
    public void onCreate() {
		Log.i(Constants.TAG, "Application created");
        super.onCreate();
        
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the key was never saved; the same key backs the analytics checkbox
		// in PreferencesActivity.
		boolean analyticsEnabled = settings.getBoolean("enableAnalytics", true);
        FlurryWrapper.setEnabled(analyticsEnabled);

		if (WidgetUpdater.isWidgetInstalled(context)) {
			StartupBroadcastReceiver.startBatteryWatcherService(context);
        }
		// 30 * 60 * 1000 = 1,800,000 ms, i.e. thirty minutes.
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000L);
    }

	@Override
	public void onTerminate() {
		Log.i(Constants.TAG, "Application terminated");
		super.onTerminate();
	}
}
