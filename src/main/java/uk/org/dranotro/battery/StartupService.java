/*
 * Long-running service that owns the runtime registration of BatteryChangedReceiver for battery
 * changed and screen on or off broadcasts. The first onStartCommand registers the receiver,
 * refreshes the widget and starts the alarms. Later start requests find mReceiver set and do
 * nothing more. onDestroy unregisters the receiver only if it was registered, and both onCreate
 * and onDestroy report to FlurryWrapper.
 */
package uk.org.dranotro.battery;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that keeps the battery changed receiver registered and refreshes the widget.
 */
public class StartupService extends Service {
	private IBinder mBinder;

	private BatteryChangedReceiver mReceiver = null;

	public StartupService() {
		// An empty Binder, so binding clients get a token with no methods of its own.
		mBinder = new Binder() { }; 
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d(Constants.TAG, "Created background service");
		super.onCreate();
		
    	FlurryWrapper.onStartSession(this, Constants.FLURRY_KEY);
    	
    	Map<String, String> analytics = new HashMap<String, String>();
    	analytics.put("model", Build.MODEL);
    	analytics.put("manuf", Build.MANUFACTURER);
    	FlurryWrapper.onEvent("startup service started", analytics);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(Constants.TAG, "Starting background service");
		
        // onStartCommand runs on every startService call, including the one made by each
        // PreviewActivity.onCreate, so this guard keeps the receiver registered only once.
        if (mReceiver == null) {
    		Log.i(Constants.TAG, "Registering battery changed receiver");
    		mReceiver = new BatteryChangedReceiver();
    		// register
    		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    		// Battery changed and screen on or off broadcasts reach only receivers registered at
    		// run time, which is why the receiver lives in this service.
    		registerReceiver(mReceiver, intentFilter);
    		
    		Log.i(Constants.TAG, "Service started, refreshing widget");
    		// And try to initialize the widget with the last record
    		new WidgetUpdater(getApplicationContext());
    		
    		// Make sure the alarms are running
    		Alarms.start(getApplicationContext());
    	}

		// Asks the system to recreate the service after killing it; onStartCommand then runs on
		// the new instance and registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receiver is only registered once onStartCommand has run
		if (mReceiver != null) {
			Log.i(Constants.TAG, "Shutting down StartupService");
			unregisterReceiver(mReceiver);
		}
		
		FlurryWrapper.onEvent("startup service shutdown");
    	FlurryWrapper.onEndSession(this);
		
		super.onDestroy();
	}
}
