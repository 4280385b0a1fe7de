/*
 * Log tag and analytics key shared by the app's classes.
 */
package uk.org.dranotro.battery;

public interface Constants {
	public static final String TAG = "BatteryWatcher";
	
	// Flurry API key
	public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
}
