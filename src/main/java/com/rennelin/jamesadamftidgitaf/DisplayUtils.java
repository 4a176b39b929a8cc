package com.rennelin.jamesadamftidgitaf;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

// Display helpers for the app's layouts
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    // The display's width in pixels when held in portrait: its shorter side
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
