/*
 * Preferences screen. Opening it starts the watcher service. A change to any of four preferences
 * posts a message to a Handler, which refreshes the temperature summary, reapplies the analytics
 * flag and updates widgets. Each resume also refreshes everything and reschedules the repeating
 * alarm, each pause updates widgets, and start and stop bracket a Flurry session. millisToDuration
 * is a standalone formatter.
 */
package uk.org.dranotro.battery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PreferencesActivity extends PreferenceActivity {
	
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
	private static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

	/**
	 * Message code that also refreshes preference state; any other code only updates widgets.
	 */
	protected static final int UPDATE_VIEW = 0;

	private CheckBoxPreference mShowLabel;
	private CheckBoxPreference mAnimate;
	private ListPreference mTempUnit;
	private CheckBoxPreference mEnableAnalytics;
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(Constants.TAG, "Creating battery watcher activity");
		super.onCreate(savedInstanceState);

		StartupBroadcastReceiver.startBatteryWatcherService(getApplicationContext());
		
		addPreferencesFromResource(R.xml.preferences);
		
		// Posting to this Handler defers the work until onPreferenceChange has returned true and
		// the new value is saved, so updatePreferences reads the new value.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == UPDATE_VIEW) {
					updatePreferences();
				}

				updateWidgets();
			}
		};

		
		// findPreference returns null for a key missing from the XML, and the listener setup below
		// would then fail.
		mShowLabel = (CheckBoxPreference) findPreference( "showLabel");
		mAnimate = (CheckBoxPreference) findPreference( "animate");
		mTempUnit = (ListPreference) findPreference( "tempUnit");
		mEnableAnalytics = (CheckBoxPreference) findPreference( "enableAnalytics");

		// register common preference change listener to trigger update
		Preference.OnPreferenceChangeListener updateListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				dispatchUpdateMessage();
				// Returning true accepts the change so it is saved.
				return true;
			}
		};
		
		Preference prefsToTriggerUpdate [] = {
			mShowLabel,
			mTempUnit,
			mAnimate,
			mEnableAnalytics,
		};

		for(Preference p : prefsToTriggerUpdate) {
			p.setOnPreferenceChangeListener(updateListener);
		}
		
		updatePreferences();
	}
	

	private void dispatchUpdateMessage() {
		mHandler.sendMessage(Message.obtain(mHandler, UPDATE_VIEW));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updatePreferences();
		updateWidgets();
		
		// Called on every resume; the same PendingIntent replaces any existing schedule instead of
		// adding a second alarm.
		Alarms.start(getApplicationContext());
	}


	private void updatePreferences() {
		// getEntry gives the display label of the selected value, not the stored value.
		mTempUnit.setSummary("Set the unit used to display the battery temperature, currently " + mTempUnit.getEntry());
		
		FlurryWrapper.setEnabled(mEnableAnalytics.isChecked());
	}


	@Override
	protected void onPause() {
		
		updateWidgets();
		
		super.onPause();
	}


	private void updateWidgets() {
		Log.i(Constants.TAG, "Updating widgets from activity");
    	new WidgetUpdater(getApplicationContext());
	}


	/**
	 * Example: 90,061,000 ms is 1 day, (25 % 24) = 1 hour and (1501 % 60) = 1 minute, giving "1day
	 * 1hour 1min"; seconds are dropped. Hours appear whenever days do, even as "0hours", and
	 * minutes always appear, so 0 gives "0mins".
	 */
	public static String millisToDuration(long onBatteryForMillis) {
		long onBatteryForDays = onBatteryForMillis / MILLIS_PER_DAY;
		long onBatteryForHours = (onBatteryForMillis / MILLIS_PER_HOUR) % 24;
		long onBatteryForMinutes = (onBatteryForMillis / MILLIS_PER_MINUTE) % 60;
		
		String status = ""; 
		if(onBatteryForDays > 0) {
			status += onBatteryForDays + (onBatteryForDays != 1 ? "days " : "day ");
		}
		
		if(onBatteryForDays > 0 || onBatteryForHours > 0) {
			status += onBatteryForHours + (onBatteryForHours != 1 ? "hours " : "hour ");
		}

		status += (onBatteryForMinutes) + (onBatteryForMinutes != 1 ? "mins" : "min");
		return status;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryWrapper.onStartSession(this, Constants.FLURRY_KEY);
	}


	@Override
	protected void onStop() {
		FlurryWrapper.onEndSession(this);
		super.onStop();
	}

}
