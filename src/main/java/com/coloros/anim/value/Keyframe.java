/*
 * Holds one animation segment: a start and end value, an optional easing interpolator, a start
 * frame and an optional end frame, plus control points for motion along a path. Frames are
 * converted to fractions of the composition's duration and cached on first use. Float or Integer
 * values are unboxed once and cached.
 */
package com.coloros.anim.value;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.coloros.anim.AnimComposition;

public class Keyframe<T> {
    private final AnimComposition composition;
    public final T startValue;
    public T endValue;
    public final Interpolator interpolator;
    public final float startFrame;
    public Float endFrame;
    public PointF pathCp1 = null;
    public PointF pathCp2 = null;
    // sentinel values mark the caches as not yet computed
    private float cachedStartValueFloat = -3.9876458E6f;
    private float cachedEndValueFloat = -3.9876458E6f;
    private int cachedStartValueInt = 784923401;
    private int cachedEndValueInt = 784923401;
    private float cachedStartProgress = Float.MIN_VALUE;
    private float cachedEndProgress = Float.MIN_VALUE;

    public Keyframe(AnimComposition composition, T startValue, T endValue,
            Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Makes a fixed keyframe. With no composition its progress covers 0 to 1, and with no
     * interpolator isHold is true.
     */
    public Keyframe(T startValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = startValue;
        this.interpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }
        if (cachedStartProgress == Float.MIN_VALUE) {
            // With composition start 0, 60 frames and startFrame 30, the result is (30 - 0) / 60 =
            // 0.5.
            cachedStartProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return cachedStartProgress;
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        }
        if (cachedEndProgress == Float.MIN_VALUE) {
            // A null endFrame ends at progress 1.
            if (endFrame == null) {
                cachedEndProgress = 1f;
            } else {
                float startProgress = getStartProgress();
                float frameRange = endFrame - startFrame;
                float durationProgress = frameRange / composition.getDurationFrames();
                // With the frames above and endFrame 45, the result is 0.5 + 15/60 = 0.75.
                cachedEndProgress = startProgress + durationProgress;
            }
        }
        return cachedEndProgress;
    }

    public boolean isHold() {
        return interpolator == null;
    }

    public boolean containsProgress(float progress) {
        // The range is half-open, so progress 0.75 belongs to the keyframe starting there, not the
        // one ending there.
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    public float getStartValueFloat() {
        if (cachedStartValueFloat == -3.9876458E6f) {
            // Throws ClassCastException unless startValue is a Float, and NullPointerException if
            // it is null.
            cachedStartValueFloat = (Float) startValue;
        }
        return cachedStartValueFloat;
    }

    public float getEndValueFloat() {
        if (cachedEndValueFloat == -3.9876458E6f) {
            cachedEndValueFloat = (Float) endValue;
        }
        return cachedEndValueFloat;
    }

    public int getStartValueInt() {
        if (cachedStartValueInt == 784923401) {
            cachedStartValueInt = (Integer) startValue;
        }
        return cachedStartValueInt;
    }

    public int getEndValueInt() {
        if (cachedEndValueInt == 784923401) {
            cachedEndValueInt = (Integer) endValue;
        }
        return cachedEndValueInt;
    }

    @Override
    public String toString() {
        return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue + ", "
                + "startFrame=" + startFrame + ", endFrame=" + endFrame + ", "
                + "interpolator=" + interpolator + '}';
    }
}
