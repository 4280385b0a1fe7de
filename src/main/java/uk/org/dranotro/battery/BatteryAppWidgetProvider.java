/*
 * Ties the service to the widget lifecycle. When the first instance is added it starts the battery
 * watcher service and logs an event. Each update request builds a WidgetUpdater for the given ids.
 * When the last instance is removed it logs, cancels the repeating alarm and stops the service.
 */
package uk.org.dranotro.battery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.net.Uri;

public class BatteryAppWidgetProvider extends AppWidgetProvider {
	
	public final static Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public final static Uri SMS_INBOX_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "inbox");
	public final static Uri SMS_SENT_CONTENT_URI = Uri.withAppendedPath(SMS_CONTENT_URI, "sent");

    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    	StartupBroadcastReceiver.startBatteryWatcherService(context);
    	FlurryWrapper.onEvent("widget installed");
    }
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// The constructor does the work; no reference is kept.
    	new WidgetUpdater(context, appWidgetManager, appWidgetIds);
    }
	
	@Override
    public void onDisabled(Context context) {
    	super.onDisabled(context);
    	
    	FlurryWrapper.onEvent("widget uninstalled");
    	// Cancelled first because NonWakeupAlarmReceiver restarts the service each time the alarm
    	// fires.
    	Alarms.stop(context);
    	StartupBroadcastReceiver.stopBatteryWatcherService(context);
    }
}
