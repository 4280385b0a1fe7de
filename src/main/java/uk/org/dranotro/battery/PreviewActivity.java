/*
 * Shows a live copy of the home screen widget plus text lines for battery status, health,
 * reporting accuracy, voltage, temperature and technology, all read through
 * BatteryChangedReceiver's getters. onCreate ensures the background service is running, inflates
 * the widget into a container and wires the battery usage button. onResume registers
 * mBroadcastReceiver and starts a ten second Timer, and onPause undoes both. Every refresh reaches
 * updatePreview on the main thread through mHandler, either from the timer, from the receiver or
 * from updateWidgets. The preview copy is redrawn through a posted WidgetUpdater.
 */
package uk.org.dranotro.battery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity showing a live preview of the widget together with details about the battery.
 */
public class PreviewActivity extends Activity {
	protected static final int UPDATE_VIEW = 0;

	/**
	 * Root view under which updatePreview looks up every detail TextView.
	 */
	private View mPreview;

	/**
	 * Colours taken from AccuracyText before any change, so HealthText can be set back from red to
	 * the layout's own colours.
	 */
	private ColorStateList mDefaultTextColors;

	private FrameLayout mWidgetContainer;

	/**
	 * View inflated into mWidgetContainer by the latest reinflateWidget; updatePreview redraws
	 * this same instance.
	 */
	private View mWidgetView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(Constants.TAG, "Creating battery watcher activity");
        super.onCreate(savedInstanceState);

		// This also ensures the background service is running
		StartupBroadcastReceiver.startBatteryWatcherService(getApplicationContext());
		
        setContentView(R.layout.widget_preview);
        
        // Created on the main thread, so posted work runs there; it must exist before
        // reinflateWidget below, which hands it to WidgetUpdater.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateWidgets();
			}
		};

		mPreview = findViewById(R.id.WidgetPreview);
		
		mWidgetContainer = (FrameLayout) findViewById(R.id.WidgetFrameLayout);
		reinflateWidget();
		
		mDefaultTextColors = ((TextView) findViewById(R.id.AccuracyText)).getTextColors();
		
		// The button is shown only when some activity resolves the settings usage intent;
		// otherwise it is hidden.
		Intent i = getBatteryUsageIntent();
		ResolveInfo ri = getApplicationContext().getPackageManager().resolveActivity(i, 0);
		Button usageButton = (Button) findViewById(R.id.UsageButton);
		if (ri != null) {
			usageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// A fresh intent is built on each click; any Throwable from the launch
						// shows a toast and is reported with the device and release names.
						Intent i = getBatteryUsageIntent();
						startActivity(i);
					}
					catch (Throwable e) {
						Toast t = Toast.makeText(getApplicationContext(), 
								"Sorry!  I failed to start battery usage monitor, the problem has been reported",
								Toast.LENGTH_LONG);
						t.show();
						FlurryWrapper.onError("show_usage_failed", e.getMessage() + "; device: " + Build.DEVICE + 
								"; version: " + Build.VERSION.RELEASE, e.getClass().getSimpleName());
					}
				}
			});
		}
		else {
			usageButton.setVisibility(View.GONE);
		}
    }

	private String mTempUnit;
	
	/**
	 * Registers a receiver for the prefs updated intent and starts the periodic preview refresh.
	 * Both are undone again in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(Constants.TAG, "PreviewActivity.onResume");
		
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Temperature unit preference, re-read on each resume; only "K" and "F" are matched, and
		// any other value is shown as Celsius.
		mTempUnit = prefs.getString("tempUnit", "C");

		// Inflates the widget again, so the preview follows any preference change made while the
		// activity was paused.
		reinflateWidget();
		
		IntentFilter filter = new IntentFilter(BatteryChangedReceiver.ACTION_BATT_UPDATED);
		// Must stay paired with unregisterReceiver in onPause; registering twice or unregistering
		// an unregistered receiver would break the pairing.
		registerReceiver(mBroadcastReceiver, filter);
		
		Log.d(Constants.TAG, "Registered bettery update receiver");
		
		updateWidgets();
		
        // schedule a task to update the preview itself every 10 seconds
        mUpdate = new TimerTask() {
            // Runs on the Timer's own thread, so it only posts the refresh to mHandler instead of
            // touching views.
            public void run() {
                mHandler.post(mUpdateRunnable);
            }
        };
        // First run after 10 s, then every 10 s, until onPause cancels the task.
        mTimer.schedule(mUpdate, 10000, 10000);
        
        Alarms.start(getApplicationContext());
	}

	/**
	 * Explicit launcher intent for the system settings' power usage screen.
	 */
	private Intent getBatteryUsageIntent() {
		Intent i = new Intent("android.intent.action.MAIN", null);
		i.addCategory("android.intent.category.LAUNCHER");
		ComponentName cn = new ComponentName("com.android.settings", 
				"com.android.settings.fuelgauge.PowerUsageSummary");
		i.setComponent(cn);
		return i;
	}

	/**
	 * Clears the container first so only one inflated widget is kept, then stores the new view for
	 * later redraws.
	 */
	private void reinflateWidget() {
		mWidgetContainer.removeAllViews();
		
		WidgetUpdater updater = new WidgetUpdater(getApplicationContext(), mWidgetContainer, mHandler);
		mWidgetView = updater.getInflatedView();
	}
	
	/**
	 * Unregisters the prefs receiver and stops the periodic preview refresh.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
        updateWidgets();
        
        // A cancelled TimerTask cannot be scheduled again, so onResume builds a new one; mTimer
        // itself keeps running until onDestroy.
        mUpdate.cancel();
        
		super.onPause();
	}

	/**
	 * When the preview activity runs, it propagates any prefs to the widget.
	 */
	private void updateWidgets() {
		Log.i(Constants.TAG, "Updating widgets from activity");
		
		// Constructed only for its side effect of refreshing the real widgets; the result is
		// discarded.
		new WidgetUpdater(getApplicationContext());
		
		updatePreview();
	}

	private Handler mHandler;
	/**
	 * Created once per activity instance and cancelled only in onDestroy; each resume schedules a
	 * new TimerTask on it.
	 */
	Timer mTimer = new Timer();
	TimerTask mUpdate;

	Runnable mUpdateRunnable = new Runnable() {
		public void run() {
			updatePreview();
		}
	};
	
	/**
	 * updates the preview live representation with the current data
	 */
	private void updatePreview() {
		// Posted rather than run inline, so the widget copy is redrawn after the text lines below
		// have been set.
		mHandler.post(new Runnable() {
			public void run() {
				new WidgetUpdater(getApplicationContext(), mWidgetView, mHandler);
			}
		});

		TextView statusText = (TextView) mPreview.findViewById(R.id.StatusText);
		
		String status = getStatusAsString();

		statusText.setText(status);

		TextView healthText = (TextView) mPreview.findViewById(R.id.HealthText);
		
		setupHealthText(healthText);

		TextView accuracyText = (TextView) mPreview.findViewById(R.id.AccuracyText);
		// The scale defaults to 100 when the receiver has no stored value.
		int accuracy = Workarounds.getAccuracyPercent(BatteryChangedReceiver.getInt(BatteryManager.EXTRA_SCALE, 100));
		String accuracyString = "Accuracy: phone reports in " + accuracy + "% blocks"; 
		accuracyText.setText(accuracyString);

		//
		// A missing value (-1) hides the voltage line
		//
		TextView voltageText = (TextView) mPreview.findViewById(R.id.VoltageText);
		// The stored value is in millivolts, e.g. 4123 becomes 4.123f and is shown as "Voltage:
		// 4.123V".
		float voltageValue = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_VOLTAGE, -1) / 1000f;
		
		// A missing value arrives as the default -1, which divides to the same float as -1 /
		// 1000f, so the exact comparison matches it.
		if (voltageValue == -1 / 1000f) {
			voltageText.setVisibility(View.GONE);
		}
		else {
			voltageText.setVisibility(View.VISIBLE);
			
			Formatter f = new Formatter();
			f.format("Voltage: %.3fV", voltageValue);
			String v = f.out().toString();

			voltageText.setText(v);
		}

		//
		// A missing value (-1) hides the temperature line
		//
		TextView tempText = (TextView) mPreview.findViewById(R.id.TempText);
		// The stored value is in tenths of a degree Celsius, e.g. 305 becomes 30.5.
		float tempCelsius = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f;
		
		if (tempCelsius == -1 / 10f) {
			tempText.setVisibility(View.GONE);
		}
		else {
			// For 30.5 °C this gives 303.65 K and 30.5 * 9 / 5 + 32 = 86.9 °F.
			float tempKelvin = tempCelsius + 273.15f;
			float tempFarenheit = tempCelsius * 9 / 5 + 32.0f;

			tempText.setVisibility(View.VISIBLE);
			
			Formatter f = new Formatter();
			
			if ("K".equals(mTempUnit)) {
				f.format("Temperature: %.1f°K", tempKelvin);
			}
			else if ("F".equals(mTempUnit)) {
				f.format("Temperature: %.1f°F", tempFarenheit);
			}
			else {
				f.format("Temperature: %.1f°C", tempCelsius);
			}
			
			String temp = f.out().toString();

			tempText.setText(temp);
		}

		TextView techText = (TextView) mPreview.findViewById(R.id.TechText);
		// Falls back to "unknown" when no technology string is stored.
		techText.setText("Technology: " + BatteryChangedReceiver.getString(BatteryManager.EXTRA_TECHNOLOGY, "unknown"));
    }

	/**
	 * Sets both the text and the colour of the health line from the stored health code.
	 */
	private void setupHealthText(TextView healthText) {
		String health;
		int healthValue = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		if (healthValue == BatteryManager.BATTERY_HEALTH_DEAD) {
			health = "Health: battery is dead!";
		}
		else if (healthValue == BatteryManager.BATTERY_HEALTH_GOOD) {
			health = "Health: battery is in good health";
		}
		else if (healthValue == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
			health = "Health: battery is over voltage!";
		}
		else if (healthValue == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
			health = "Health: battery is overheated!";
		}
		else if (healthValue == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
			health = "Health: battery has failed!";
		}
		else {
			health = "Health: unknown";
		}
		
		healthText.setText(health);
		
		// Only GOOD and UNKNOWN keep the default colours, so any code not listed above shows
		// "unknown" text in red.
		if (healthValue == BatteryManager.BATTERY_HEALTH_GOOD || healthValue == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
			healthText.setTextColor(mDefaultTextColors);
		}
		else {
			healthText.setTextColor(Color.RED);
		}
	}

	/**
	 * Builds the status line, e.g. "Status: discharging (1hour 30mins)"; a status code not listed
	 * adds nothing after "Status: ".
	 */
	private String getStatusAsString() {
		String status = "Status: ";
		int statusValue = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		if (statusValue == BatteryManager.BATTERY_STATUS_CHARGING) {
			status += "charging";
		}
		else if (statusValue == BatteryManager.BATTERY_STATUS_DISCHARGING) {
			status += "discharging";
		}
		else if (statusValue == BatteryManager.BATTERY_STATUS_FULL) {
			status += "full";
		}
		else if (statusValue == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
			status += "not charging";
		}
		else if (statusValue == BatteryManager.BATTERY_STATUS_UNKNOWN) {
			status += "unknown";
		}
		
		// Plug types other than AC, USB or 0 add no suffix.
		int pluggedValue = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_PLUGGED, 0);
		
		if (pluggedValue == BatteryManager.BATTERY_PLUGGED_AC) {
			status += " (on AC)";
		}
		else if (pluggedValue == BatteryManager.BATTERY_PLUGGED_USB) {
			status += " (on USB)";
		}
		else if (pluggedValue == 0) {
			// Not plugged in, but maybe I can tell you how long we've been on battery
			long lastPluggedIn = BatteryChangedReceiver.getLong(BatteryChangedReceiver.EXTRA_LAST_PLUGGED_IN, -1);
			// Elapsed time since the last unplug is shown only when a plug time has been stored.
			if (lastPluggedIn != -1) {
				status += " (";
				// Calculate how long it has been on battery
				long onBatteryForMillis = System.currentTimeMillis() - lastPluggedIn;
				status += millisToDuration(onBatteryForMillis);
				status += ")";
			}
		}
		return status;
	}
	
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
	
	/**
	 * Splits a millisecond count into whole days, hours within the day and minutes within the
	 * hour, truncating each part.
	 */
	public static String millisToDuration(long onBatteryForMillis) {
		long onBatteryForDays = onBatteryForMillis / MILLIS_PER_DAY;
		long onBatteryForHours = (onBatteryForMillis / MILLIS_PER_HOUR) % 24;
		long onBatteryForMinutes = (onBatteryForMillis / MILLIS_PER_MINUTE) % 60;
		String status = "";
		if (onBatteryForDays > 0) {
			// The number is joined to its unit without a space, e.g. 90,060,000 ms gives "1day
			// 1hour 1min".
			status += onBatteryForDays + (onBatteryForDays != 1 ? "days " : "day ");
		}
		// Hours are shown whenever days are, even at zero, e.g. "2days 0hours 5mins"; below one
		// hour only minutes appear, so 0 gives "0mins".
		if (onBatteryForDays > 0 || onBatteryForHours > 0) {
			status += onBatteryForHours + (onBatteryForHours != 1 ? "hours " : "hour ");
		}
		status += onBatteryForMinutes + (onBatteryForMinutes != 1 ? "mins" : "min");
		return status;
	}

	/**
	 * Listens for the receiver's update action while the activity is resumed and redraws the
	 * preview.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(Constants.TAG, 
					"Received prefs updated intent, updating preview");
			updatePreview();
		}
    };
	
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

    @Override
    protected void onDestroy() {
    	// Stops the Timer thread; after this the Timer cannot schedule further tasks, which is
    	// fine because the activity is finished.
    	mTimer.cancel();
    	super.onDestroy();
    }
}
