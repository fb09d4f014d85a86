/*
 * Maps animation progress along two square-root curves that rise fast, flatten to 0.5 at midpoint,
 * then rise to 1.
 */
package com.lorderel.app.progressdialog;

import android.view.animation.Interpolator;

public class HesitateInterpolator implements Interpolator {
    private static double POW = 0.5;

    @Override
    public float getInterpolation(float x) {
        // For example x = 0.125 gives sqrt(0.25) * 0.5 = 0.25, and x = 0.875 gives 1 - 0.25 =
        // 0.75; both halves meet at 0.5 when x = 0.5.
        return x < 0.5
                ? (float) Math.pow(2 * x, POW) * 0.5f
                : (float) Math.pow(2 * (1 - x), POW) * -0.5f + 1;
    }
}
