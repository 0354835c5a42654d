/*
 * Slides a LinearLayout along one axis by a randomised offset scaled to the display size. The
 * animation runs over one second or snaps instantly.
 */
package com.ralbebex.ble;

import android.content.Context;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.widget.LinearLayout;

public class ViewUtils implements ContextConstatns {

    /**
     * Created on the first call and then reused, so the first caller's Context decides which
     * DisplaySize every later call reads.
     */
    private static DisplaySize displaySize = null;

    public static void move(Context context, LinearLayout view, boolean move, String direction, boolean isNext){
        if (displaySize == null){
            displaySize = new DisplaySize(context);
        }
        boolean vertical = direction.equals("vertical");

        int height;
        int width;

        height = displaySize.getHeight(vertical);
        width = displaySize.getWidth(vertical);

        float translation;
        double multiple;
        // Sets how far the random bounds spread. With height 1000 and isNext, Utils.randInt gets
        // about 900.9 and 1110, so the translation lands roughly between +99 and -110.
        if(isNext){
            multiple = 1.11;
        }else{
            multiple = 1.3;
        }
        if(vertical){
            translation = (float) (height - Utils.randInt(height/multiple, height *multiple));
        }else{
            translation = (float) (width - Utils.randInt(width/multiple, width *multiple));
        }
        int duration = move ? 1000 : 0;

        if (vertical) {
            view.animate().translationY(translation).setDuration(duration).setInterpolator(new FastOutSlowInInterpolator());
        } else {
            view.animate().translationX(translation).setDuration(duration).setInterpolator(new FastOutSlowInInterpolator());
        }
    }

}
