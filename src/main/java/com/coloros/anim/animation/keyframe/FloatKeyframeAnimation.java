/*
 * Produces the float for the current progress: the base class picks the keyframe and its eased
 * progress, and the result is a straight blend of that keyframe's start and end values, unless a
 * value callback gives its own answer.
 */
package com.coloros.anim.animation.keyframe;

import com.coloros.anim.value.Keyframe;

import java.util.List;

/**
 * A float eased from each keyframe's start value to its end value.
 */
public class FloatKeyframeAnimation extends BaseKeyframeAnimation<Float, Float> {

    public FloatKeyframeAnimation(List<Keyframe<Float>> keyframes) {
        super(keyframes);
    }

    @Override
    Float getValue(Keyframe<Float> keyframe, float keyframeProgress) {
        return getFloatValue(keyframe, keyframeProgress);
    }

    public float getFloatValue() {
        return getFloatValue(getCurrentKeyframe(), getInterpolatedCurrentKeyframeProgress());
    }

    float getFloatValue(Keyframe<Float> keyframe, float keyframeProgress) {
        if (valueCallback != null) {
            // A last keyframe without an end frame runs to the end.
            float endFrame = keyframe.endFrame == null ? Float.MAX_VALUE : keyframe.endFrame;
            // The callback gets both the linear and the eased progress within the keyframe; a null
            // answer falls back to the blend below.
            Float value = valueCallback.interpolateValue(getLinearCurrentKeyframeProgress(),
                    keyframeProgress, keyframe.startValue, keyframe.endValue,
                    keyframe.startFrame, endFrame, progress);
            if (value != null) {
                return value;
            }
        }
        float start = keyframe.getStartValueFloat();
        // Example: start 10, end 30 and eased progress 0.25 give 10 + 0.25 × 20 = 15.
        return start + keyframeProgress * (keyframe.getEndValueFloat() - start);
    }
}
