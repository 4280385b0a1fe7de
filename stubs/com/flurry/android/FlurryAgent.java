/*
 * Stand-in for Flurry's analytics SDK, an analytics service that can't be had here: the releases
 * served lack the members the app calls. Each member only logs what it was given; nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		Log.i(TAG, "setContinueSessionMillis " + millis);
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled " + enabled);
	}

	/**
	 * The context is ignored in this stub, while the real SDK uses it to start the session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "onEvent " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
	}
}
