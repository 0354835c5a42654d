/*
 * The display's size in pixels, as held upright (the longer side is the height) or on its side.
 */
package com.ralbebex.ble;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplaySize {

    private final int longSide;
    private final int shortSide;

    public DisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        this.shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public int getHeight(boolean vertical) {
        return vertical ? longSide : shortSide;
    }

    public int getWidth(boolean vertical) {
        return vertical ? shortSide : longSide;
    }
}
