package com.coloros.anim.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * The remainder of x / y with the sign of y: floorMod(-20, 100) is 80, floorMod(130, 100) is 30.
     */
    public static float floorMod(float x, float y) {
        return x - y * (float) Math.floor(x / y);
    }
}
