/*
 * Small helpers for the plug-in: the Android version check and a bounded random whole number.
 */
package com.ralbebex.ble;

import android.os.Build;

public class Utils {

    /**
     * True from API 23 (M) on, where Settings.System.canWrite exists.
     */
    public static boolean isAndroidNewerThanM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A random whole number between min and max, both included after rounding them inwards.
     */
    public static int randInt(double min, double max) {
        int low = (int) Math.ceil(min);
        int high = (int) Math.floor(max);
        return low + (int) (Math.random() * (high - low + 1));
    }
}
