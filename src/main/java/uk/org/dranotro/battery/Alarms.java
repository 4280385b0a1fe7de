/*
 * Schedules and cancels a repeating alarm that broadcasts to NonWakeupAlarmReceiver about every
 * fifteen minutes of elapsed time. start and stop both build the same PendingIntent, so stop
 * cancels the alarm that start set.
 */
package uk.org.dranotro.battery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class Alarms {

	private static final long ONE_MINUTE = 1000 * 60;
	/**
	 * 15 * 60,000 = 900,000 ms, used both as the delay before the first alarm and as the repeat
	 * interval.
	 */
	private static final long NON_WAKEUP_DELAY = 15 * ONE_MINUTE;
	
	public static void start(Context context) {
		AlarmManager alarmManager = getAlarmManager(context);
		scheduleNonWakeup(context, alarmManager);
		
		Log.i(Constants.TAG, "Scheduled the update alarm");
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static void scheduleNonWakeup(Context context, AlarmManager alarmManager) {
	    PendingIntent pendingIntent = getPendingIntent(context);
	    // ELAPSED_REALTIME does not wake the device; a due alarm is delivered when the device next
	    // wakes. Inexact repeating lets the system batch it with other alarms.
	    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + NON_WAKEUP_DELAY,
	    		NON_WAKEUP_DELAY, pendingIntent);
	}

	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, NonWakeupAlarmReceiver.class);
	    // The same target, request code and flag on every call make the system return the matching
	    // PendingIntent rather than a new one, which is what lets cancel in stop match the
	    // scheduled alarm.
	    return PendingIntent.getBroadcast(context, 0 /* no requestCode */,
	             intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void stop(Context context) {
		AlarmManager alarmManager = getAlarmManager(context);
		alarmManager.cancel(getPendingIntent(context));
		
		Log.i(Constants.TAG, "Canceled the update alarm");
	}
}
