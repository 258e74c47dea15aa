/*
 * Returns a third of stepWidth, shrunk linearly as the offset magnitude grows toward max; for
 * example, stepWidth 90, offset -30 and max 60 give (int)(90 × 0.5 / 3) = 15.
 */
package com.calvofen.support.math;

public class ScaleCalculator {
    public static int scaleForOffset(int stepWidth, int offset, int max) {
        float stepPercent = Math.abs(offset) * 1.0f / max;
        return (int) (stepWidth * (1.0f - stepPercent) / 3.0f);
    }
}
