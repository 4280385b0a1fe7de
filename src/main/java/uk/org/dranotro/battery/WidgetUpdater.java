/*
 * Builds the battery widget's RemoteViews from the last battery readings held by
 * BatteryChangedReceiver. It then either pushes them to installed home-screen widgets through
 * AppWidgetManager or applies them to a view inside the app. Each constructor first calls init,
 * because getLayout and updateWidget both read the stored context and default preferences. It then
 * picks a Layouts set, fills the views in updateWidget and delivers them. updateWidget draws the
 * fill bar into one shared static bitmap, sets the percentage text and picks an overlay image from
 * level, health and status.
 */
package uk.org.dranotro.battery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

public class WidgetUpdater {

	/**
	 * Pixel size of the bar bitmap; the fill length is scaled against BAR_HEIGHT.
	 */
	static final int BAR_HEIGHT = 82;
	static final int BAR_WIDTH = 17;
	/**
	 * One bitmap is reused by every update and instance; each updateBar call erases it and draws
	 * over it.
	 */
	private static Bitmap sBarBitmap;

	/**
	 * Each id gets its own RemoteViews built from the same current readings, and the analytics
	 * session wraps the whole loop.
	 */
	public  WidgetUpdater(final Context context, AppWidgetManager manager, int[] appWidgetIds) {
		init(context);

		FlurryWrapper.onStartSession(context, Constants.FLURRY_KEY);

		for (int i=0; i<appWidgetIds.length; i++) {
			final int appWidgetId = appWidgetIds[i];
			Log.i(Constants.TAG, "Updating widget with ID " + appWidgetId);
			Layouts res = getLayout();
			final RemoteViews views = new RemoteViews(context.getPackageName(), res.widget);
			updateWidget(views, res);

			manager.updateAppWidget(appWidgetId, views);
		}
		FlurryWrapper.onEndSession(context);
	}

	/**
	 * Only the in-app constructors clear this, so home-screen widgets get the tap-through to
	 * MainActivity and in-app copies do not.
	 */
	private boolean mApplyOnClick = true;
	private SharedPreferences mPrefs;
	private Context mContext;
	private View mView;

	/**
	 * The reapply is posted to the handler, so the existing wholeWidget tree is updated on the
	 * handler's thread rather than a new view being inflated.
	 */
	public WidgetUpdater(final Context context, final View wholeWidget, Handler handler) {
		init(context);

		final Layouts res = getLayout();
		final RemoteViews views = new RemoteViews(context.getPackageName(), res.widget);
		mApplyOnClick = false;
	    updateWidget(views, res);

	    handler.post(new Runnable() {
			@Override
			public void run() {
				views.reapply(context, wholeWidget);
			}
		});
	}

	/**
	 * Inflates a fresh view into parent and keeps it so getInflatedView can return it; the other
	 * constructors leave mView null.
	 */
	public WidgetUpdater(final Context context, final ViewGroup parent, Handler handler) {
		init(context);
		final Layouts res = getLayout();
		final RemoteViews views = new RemoteViews(context.getPackageName(), res.widget);
		mApplyOnClick = false;
	    updateWidget(views, res);

	    View v = views.apply(context, parent);
	    parent.addView(v);
	    mView = v;
	}

	/**
	 * Updates every widget instance registered for BatteryAppWidgetProvider.
	 */
	public WidgetUpdater(Context context) {
		this(context, AppWidgetManager.getInstance(context), getWidgetIds(context));
	}

	public static boolean isWidgetInstalled(Context context) {
		return getWidgetIds(context).length > 0;
	}

	private static int[] getWidgetIds(Context context) {
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    ComponentName provider = new ComponentName(context, BatteryAppWidgetProvider.class);
		return manager.getAppWidgetIds(provider);
	}

	public View getInflatedView() {
		return mView;
	}

	private Layouts getLayout() {
	    // The preference flips the resource default by XOR, for example useHdpiByDefault true with
	    // swapHighLowRes true gives false and so LOW_DPI.
	    boolean swapRes = mPrefs.getBoolean("swapHighLowRes", false);
	    Layouts res;
	    if (mContext.getResources().getBoolean(R.bool.useHdpiByDefault) ^ swapRes) {
	    	res = Layouts.HIGH_DPI;
	    } else {
	    	res = Layouts.LOW_DPI;
	    }
		return res;
	}

	/**
	 * Must run before getLayout or updateWidget, since both read mContext and mPrefs.
	 */
	private void init(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private void updateWidget(final RemoteViews views, Layouts res) {
		Log.d(Constants.TAG, "Updating widget");

		// The second arguments are the values used when no reading has been stored for that key.
		final int health = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		final int scale = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_SCALE, 100);
		final int status = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		final int chargeRemaining = BatteryChangedReceiver.getInt(BatteryManager.EXTRA_LEVEL, 0);

		updateBar(views, chargeRemaining, scale);

		// Integer division truncates, for example level 150 on scale 200 gives 75.
		int percentage = (100 * chargeRemaining) / scale;
		views.setTextViewText(R.id.TextOverlay, percentage + "%");

		Integer imageResource = null;

		// Level buckets: 75 falls in the over-66 branch and gets charging25, 84 and above get
		// charging3, 16 and below get charging05.
		if (percentage >= 84) {
			imageResource = res.charging3;
		} else if (percentage > 66) {
			imageResource = res.charging25;
		} else if (percentage > 50) {
			imageResource = res.charging2;
		} else if (percentage > 33) {
			imageResource = res.charging15;
		} else if (percentage > 16) {
			imageResource = res.charging1;
		} else {
			imageResource = res.charging05;
		}

		// Health and status override the level image: a bad health always shows the problem
		// overlay, and full shows charging3. Charging shows a static image when animation is off,
		// and null otherwise.
		if (health == BatteryManager.BATTERY_HEALTH_GOOD || health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				Log.i(Constants.TAG, "Battery is charging");
				if (!mPrefs.getBoolean("animate", true)) {
					imageResource = res.battery_overlay_charging;
				} else {
					imageResource = null;
				}
			} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
				imageResource = res.charging3;
			}
		} else {
			Log.i(Constants.TAG, "Battery is not in good health");
			imageResource = res.battery_overlay_problem;
		}

		// Set a regular asset
		if (imageResource != null) {
			views.setImageViewResource(R.id.overlay, imageResource);
			views.setViewVisibility(R.id.ChargingOverlayWrapper, View.GONE);
		} else {
			views.setImageViewResource(R.id.overlay, res.battery_overlay);
			views.setViewVisibility(R.id.ChargingOverlayWrapper, View.VISIBLE);
		}

		views.setViewVisibility(R.id.label, mPrefs.getBoolean("showLabel", true) ? View.VISIBLE : View.GONE);

		if (mApplyOnClick) {
			final Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 0 with an immutable intent, set on the whole widget so any tap opens
			// MainActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			views.setOnClickPendingIntent(R.id.whole_widget, pendingIntent);
		}
	}

	/**
	 * Alpha is zero, so erasing with it clears the previous bar completely.
	 */
	private static final int COLOR_TRANSPARENT = 0x00ffffff;

	private void updateBar(RemoteViews views, int chargeRemaining, int scale) {
		// Colour by fraction of scale: with scale 100, level 10 is red, level 20 is orange, and
		// level 30 or more keeps the default bar.
		int drawableId = R.drawable.bar;
		if (chargeRemaining < (scale * 0.15))
			drawableId = R.drawable.red_bar;
		else if (chargeRemaining < (scale * 0.30))
			drawableId = R.drawable.orange_bar;

		NinePatchDrawable back = (NinePatchDrawable) mContext.getResources().getDrawable(drawableId);
		try {
			if (sBarBitmap == null) {
				sBarBitmap = Bitmap.createBitmap(BAR_WIDTH, BAR_HEIGHT, Bitmap.Config.ARGB_8888);
			}
			sBarBitmap.eraseColor(COLOR_TRANSPARENT);
			Canvas c = new Canvas(sBarBitmap);

			// For example level 50 on scale 100 gives 50*82/100 = 41 pixels; the result is capped
			// at BAR_HEIGHT, and a zero scale draws a full bar.
			int length = (scale != 0) ? Math.min((chargeRemaining * BAR_HEIGHT) / scale, BAR_HEIGHT) : BAR_HEIGHT
				;
            Log.i(Constants.TAG, "Bar length: " + length);

            // Anchored at the bottom edge so the bar grows upward; for a length of 41 the top is
            // at 82-41 = 41.
            back.setBounds(0, BAR_HEIGHT - length, BAR_WIDTH, BAR_HEIGHT);
			back.draw(c);

			views.setImageViewBitmap(R.id.BarView, sBarBitmap);
		} catch (OutOfMemoryError e) {
			FlurryWrapper.onError("bitmap create failure", e.getMessage(), e.getClass().getCanonicalName());
		}
	}

	/**
	 * Each constant holds one density's resource ids, with the constructor choosing the hdpi_ or
	 * ldpi_ drawables and widget layout.
	 */
	private static enum Layouts {

		LOW_DPI    (false),
		HIGH_DPI   (true)
		;

		public final int widget;
		public final int charging05;
		public final int charging1;
		public final int charging15;
		public final int charging2;
		public final int charging25;
		public final int charging3;
		public final int battery_overlay;
		public final int battery_overlay_problem;
		public final int battery_overlay_charging;

		Layouts(boolean highRes) {
			if (highRes) {
				charging05 = R.drawable.hdpi_charging05;
				charging1 = R.drawable.hdpi_charging1;
				charging15 = R.drawable.hdpi_charging15;
				charging2 = R.drawable.hdpi_charging2;
				charging25 = R.drawable.hdpi_charging25;
				charging3 = R.drawable.hdpi_charging3;
				battery_overlay = R.drawable.hdpi_battery_overlay;
				battery_overlay_problem = R.drawable.hdpi_battery_overlay_problem;
				battery_overlay_charging = R.drawable.hdpi_battery_overlay_charging;
				widget = R.layout.hdpi_widget;
			} else {
				charging05 = R.drawable.ldpi_charging05;
				charging1 = R.drawable.ldpi_charging1;
				charging15 = R.drawable.ldpi_charging15;
				charging2 = R.drawable.ldpi_charging2;
				charging25 = R.drawable.ldpi_charging25;
				charging3 = R.drawable.ldpi_charging3;
				battery_overlay = R.drawable.ldpi_battery_overlay;
				battery_overlay_problem = R.drawable.ldpi_battery_overlay_problem;
				battery_overlay_charging = R.drawable.ldpi_battery_overlay_charging;
				widget = R.layout.ldpi_widget;
			}
		}
	}

}
