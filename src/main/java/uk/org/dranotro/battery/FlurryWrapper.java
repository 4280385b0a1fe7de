/*
 * Gates each Flurry call on one static flag. While disabled, the session, event and error calls do
 * nothing; setEnabled also switches Flurry's own logging on or off. Application and
 * PreferencesActivity set the flag from the stored analytics preference.
 */
package uk.org.dranotro.battery;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryWrapper {

	/**
	 * False until setEnabled is called, so calls made earlier are dropped.
	 */
	private static boolean sEnabled;
	public static void onStartSession(Context context, String flurryKey) {
		if(sEnabled) {
			FlurryAgent.onStartSession(context, flurryKey);
		}
	}

	public static void onEndSession(Context context) {
		if(sEnabled) {
			FlurryAgent.onEndSession(context);
		}
	}

	public static void onEvent(String eventId) {
		if(sEnabled) {
			FlurryAgent.onEvent(eventId);
		}
	}
	
	public static void onError(String errorTag, String message, String className) {
		if(sEnabled) {
			// The device name is prefixed to the message.
			FlurryAgent.onError(errorTag, Build.DEVICE + ": " + message, className);
		}
	}

	public static void onEvent(String eventId, Map<String, String> analytics) {
		if(sEnabled) {
			FlurryAgent.onEvent(eventId, analytics);
		}
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
		FlurryAgent.setLogEnabled(enabled);
	}
}
