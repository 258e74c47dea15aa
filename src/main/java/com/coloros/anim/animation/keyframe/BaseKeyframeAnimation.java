package com.coloros.anim.animation.keyframe;

import com.coloros.anim.value.Keyframe;
import com.coloros.anim.value.KeyframeValue;

import java.util.List;

/**
 * Animates a value of type A through keyframes holding values of type K. The progress (0 to 1)
 * picks the current keyframe; a KeyframeValue set on the animation answers in its place.
 *
 * @param <K> the keyframes' value type
 * @param <A> the animated value's type
 */
public abstract class BaseKeyframeAnimation<K, A> {
    private final List<? extends Keyframe<K>> keyframes;
    protected float progress = 0f;
    protected KeyframeValue<A> valueCallback;

    BaseKeyframeAnimation(List<? extends Keyframe<K>> keyframes) {
        this.keyframes = keyframes;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setValueCallback(KeyframeValue<A> valueCallback) {
        this.valueCallback = valueCallback;
        if (valueCallback != null) {
            valueCallback.setAnimation(this);
        }
    }

    /**
     * The keyframe that contains the progress; before the first one it is the first, after the
     * last one the last.
     */
    protected Keyframe<K> getCurrentKeyframe() {
        for (Keyframe<K> keyframe : keyframes) {
            if (keyframe.containsProgress(progress)) {
                return keyframe;
            }
        }
        Keyframe<K> first = keyframes.get(0);
        return progress < first.getStartProgress() ? first : keyframes.get(keyframes.size() - 1);
    }

    /**
     * How far the progress is through the current keyframe, 0 to 1; always 0 on a hold keyframe.
     */
    protected float getLinearCurrentKeyframeProgress() {
        Keyframe<K> keyframe = getCurrentKeyframe();
        if (keyframe.isHold()) {
            return 0f;
        }
        float linear = (progress - keyframe.getStartProgress())
                / (keyframe.getEndProgress() - keyframe.getStartProgress());
        return Math.max(0f, Math.min(1f, linear));
    }

    protected float getInterpolatedCurrentKeyframeProgress() {
        Keyframe<K> keyframe = getCurrentKeyframe();
        if (keyframe.isHold()) {
            return 0f;
        }
        return keyframe.interpolator.getInterpolation(getLinearCurrentKeyframeProgress());
    }

    public A getValue() {
        return getValue(getCurrentKeyframe(), getInterpolatedCurrentKeyframeProgress());
    }

    abstract A getValue(Keyframe<K> keyframe, float keyframeProgress);
}
