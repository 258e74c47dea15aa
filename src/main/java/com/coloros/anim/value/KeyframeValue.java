/*
 * Supplies a value per frame. interpolateValue loads the frame's progress, endpoints and frames
 * into the one callback field and hands it to getValue. Here getValue ignores the callback and
 * returns the fixed value, which is null by default.
 */
package com.coloros.anim.value;

public class KeyframeValue<T> {

    private final ValueCallback<T> valueCallback = new ValueCallback<T>();
    protected T value = null;

    private com.coloros.anim.animation.keyframe.BaseKeyframeAnimation<?, ?> animation;

    public KeyframeValue() {
    }

    public KeyframeValue(T value) {
        this.value = value;
    }

    /**
     * A subclass can override this to compute its result from the callback.
     */
    public T getValue(ValueCallback<T> valueCallback) {
        return value;
    }

    public final T interpolateValue(float linearKeyframeProgress, float interpolatedKeyframeProgress,
            T startValue, T endValue, float startFrame, float endFrame, float frameInfo) {
        return getValue(valueCallback.set(linearKeyframeProgress, interpolatedKeyframeProgress, startValue,
                endValue, startFrame, endFrame, frameInfo));
    }

    public final void setAnimation(com.coloros.anim.animation.keyframe.BaseKeyframeAnimation<?, ?> animation) {
        this.animation = animation;
    }
}
