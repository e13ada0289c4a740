package com.quaderio.slow_rock_songs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Display measures for layouts that adapt to the screen.
 */
public class DisplayUtils {

    /**
     * Returns the width of the screen in portrait, in pixels: the smaller display dimension.
     */
    public static int getBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns true when the screen is in landscape, where columns adapt to the wider width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
