package uk.org.dranotro.battery;

import android.os.Build;
import android.util.Log;

public class Workarounds {

    /**
     * Gets a workaround percentage value for some devices
     * @return Percentage accuracy of the phone's battery metering algorithm (whereby 100% charge is the maximum amount as reported by the metering hardware)
     */
    public static int getAccuracyPercent(int scale) {
        boolean useHack = false;
        // Scale 100 gives 1 and scale 50 gives 2. Scale 0 gives Infinity, which casts to
        // Integer.MAX_VALUE.
        int wholePercent = (int) Math.ceil(100f/scale);

        Log.d(Constants.TAG, "Maybe applying accuracy workaround: " + "manufaturer: " + Build.MANUFACTURER + " model: " + Build.MODEL);

        // Lower-cased so the device checks below ignore case.
        String manufaturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        // Some devices only report the charge level in 10% steps
        if  (("motorola".equals(manufaturer) && model != null && (model.startsWith("droid") || model.equals("milestone"))) ||
            ("samsung".equals(manufaturer) && "moment".equals(model))) {
            useHack = true;
            Log.i(Constants.TAG, "Accuracy is 10%");
        }

        // Overrides the scale-derived value entirely on the listed devices.
        if (useHack) {
            wholePercent = 10;
        }

        return wholePercent;
    }

}
