package com.dorroren.colorsensemaster;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Get a color value with compatibility to API versions.
 */
class ColorCompat {
    /**
     * Gets a color value with API compatibility
     * @param context - The Context object that belongs to the activity
     * @param nColor - The Color Resource
     * @return integer value of color
     */
    static int getCompatColor(Context context, int nColor) {
        int nColorValue;
        if (Build.VERSION.SDK_INT >= 23) {
            nColorValue = ContextCompat.getColor(context, nColor);
        }else {
            nColorValue = context.getResources().getColor(nColor);
        }
        return nColorValue;
    }
}
