/*
 * Converts density-independent pixels to pixels by the screen density. For example, 50 dip at
 * density 2.0 is 100 px.
 */
package com.oblario.brandboost.util;

import android.content.Context;

public class DisplayUtil {

    public static float dipToPixels(float dip, Context context) {
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
