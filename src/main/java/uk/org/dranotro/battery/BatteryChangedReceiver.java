/*
 * Receives screen on/off broadcasts and treats any other action as a battery-changed intent.
 * Battery extras are copied into a static map shared by all instances and read back through the
 * static getters, which fall back to a default. When any value changed, or the device is plugged
 * in, and this instance last saw the screen on, it refreshes the widget and broadcasts
 * ACTION_BATT_UPDATED.
 */
package uk.org.dranotro.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import java.util.HashMap;

public class BatteryChangedReceiver extends BroadcastReceiver {

	public static final String ACTION_BATT_UPDATED = "uk.org.dranotro.battery.PREFS_UPDATED";
	public static final String EXTRA_LAST_PLUGGED_IN = "last_plugged_in_sys";
	
	/**
	 * Holds Integer values for int extras, a String for technology and a Long for the
	 * last-plugged-in time; the getters cast to these types.
	 */
	private static HashMap<String, Object> sValues = new HashMap<String,Object>();
	/**
	 * Starts true so battery events arriving before any screen broadcast still update the widget.
	 */
	private boolean 	mScreenOn 	= true;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    		String action = intent.getAction();	

    		if(Intent.ACTION_SCREEN_OFF.equals(action)) {
    			onScreenOff();
    		} else if(Intent.ACTION_SCREEN_ON.equals(action)) {
    			onScreenOn();
    			// Refreshes at once because battery updates are not shown while the screen is off.
    			new WidgetUpdater(context);
    		} else {
    			onBatteryChanged(context, intent);
    		}

    	} catch(Exception e) {
    		// Reports the message plus at most the first two stack frames, so an error from any
    		// broadcast is logged rather than crashing the receiver.
    		StackTraceElement[] st = e.getStackTrace();
    		String stack = "";
    		if(st != null && st.length > 0) {
    			stack += st[0];
    			if(st.length > 1) {
    				stack += st[1];
    			}
    		}
    		FlurryWrapper.onError("onrecverror", e.getMessage() + ": " + stack, e.getClass().getSimpleName());
    	}
    }
    
    private void onScreenOff() {
    	mScreenOn = false;
	}

	private void onScreenOn() {
		mScreenOn = true;
	}

	private void onBatteryChanged(Context context, Intent intent) {
    	try {
    		Log.i(Constants.TAG, "Battery update, refreshing stats");
    		
        	boolean btChange 	= false;
        	// Read before the copies below overwrite the stored plugged value; reads 0 when
        	// nothing is stored yet.
        	boolean wasPluggedIn= getInt(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    		
        	// |= rather than || so every copy still runs and every value is stored after a change
        	// is found.
        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_HEALTH,	BatteryManager.BATTERY_HEALTH_UNKNOWN);
        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_SCALE,	100);
        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_STATUS,	BatteryManager.BATTERY_STATUS_UNKNOWN);
        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_LEVEL,	0);
        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_VOLTAGE,	-1);
        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_TEMPERATURE,	-1);

        	btChange |= copyIntExtra( intent, BatteryManager.EXTRA_PLUGGED,	0);
        	boolean currPluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        	// While plugged in, every event counts as a change, so the widget refreshes on each
        	// broadcast during charging.
        	btChange |= currPluggedIn;
        	// Stamps the time when the device goes from plugged to unplugged, or on the first
        	// event, when getLong returns -1. Example: stored plugged 2 and new plugged 0 give a
        	// new timestamp.
        	if((wasPluggedIn && !currPluggedIn) || getLong(EXTRA_LAST_PLUGGED_IN, -1) == -1) {
        		btChange = true;
        		sValues.put(EXTRA_LAST_PLUGGED_IN, Long.valueOf(System.currentTimeMillis()));
        	}
        	btChange |= copyStringExtra( intent, BatteryManager.EXTRA_TECHNOLOGY,	"Unknown");

        	// With the screen off, values are still stored but neither the widget nor listeners
        	// are told.
        	if(btChange && mScreenOn) {
            	Log.d(Constants.TAG, "Screen on, updating the widget");
                new WidgetUpdater(context);
          	
            	context.sendBroadcast(new Intent(ACTION_BATT_UPDATED));
            	Log.d(Constants.TAG, "Sent battery updated broadcast");
        	} 	
        } catch(Exception e) {
        	Log.e(Constants.TAG, "Error in BatteryChangeReceiver", e);
    		FlurryWrapper.onError("batt change error", e.getMessage(), getClass().getName());
        }
	}

	/**
	 * A missing key fails on unboxing null and a wrong type fails the cast; both return def.
	 */
	public static long getLong(String key, int def) {
        long value = def;
        try {
        	value = ((Long)sValues.get(key)).longValue();
        } catch(Exception e) {}
		return value;
	}
	
	public static int getInt(String key, int def) {
        int value = def;
        try {
        	value = ((Integer)sValues.get(key)).intValue();
        } catch(Exception e) {}
		return value;
	}
	
	public static String getString(String key, String def) {
        String value = def;
        try {
        	// A value stored under this key with another type fails the cast, and a missing key
        	// gives null; both end as def.
        	value = (String)sValues.get(key);
        } catch(Exception e) {}
        if(value == null) {
        	value = def;
        }
		return value;
	}

	private boolean copyIntExtra(Intent intent, String key, int defaultValue) {
		int value = intent.getIntExtra(key, defaultValue);
		
		// Sentinel for "not stored yet", so the first copy reports a change unless the value
		// itself is Integer.MIN_VALUE.
		int oldValue = Integer.MIN_VALUE;
        try {
        	oldValue = ((Integer)sValues.get(key)).intValue();
        } catch(Exception e) {}
		if(Log.isLoggable(Constants.TAG, Log.DEBUG)) {
			Log.d(Constants.TAG, "Saving battery " + key + ": " + value);
        }

		// Autoboxed to Integer, matching the casts in getInt and here.
		sValues.put(key, value);
        return (oldValue != value);
	}


	private boolean copyStringExtra(Intent intent, String key, String defaultValue) {
		String value = intent.getStringExtra(key);

		String oldValue = null;
        try {
        	oldValue = (String)sValues.get(key);
        } catch(Exception e) {}
        if(value == null) {
        	value = defaultValue;
        }
		Log.d(Constants.TAG, "Saving battery " + key + ": " + value);

		sValues.put(key, value);
        // A change when nothing was stored before or the text differs.
        return ((oldValue == null) || (oldValue.equals(value) == false));
	}
}
