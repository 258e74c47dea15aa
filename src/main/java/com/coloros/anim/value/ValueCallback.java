package com.coloros.anim.value;

/**
 * The frame information a KeyframeValue gets: where the animation stands in the current keyframe,
 * the keyframe's values and frames, and the animation's overall progress.
 */
public class ValueCallback<T> {
    public float linearKeyframeProgress;
    public float interpolatedKeyframeProgress;
    public T startValue;
    public T endValue;
    public float startFrame;
    public float endFrame;
    public float frameInfo;

    public ValueCallback<T> set(float linearKeyframeProgress, float interpolatedKeyframeProgress,
            T startValue, T endValue, float startFrame, float endFrame, float frameInfo) {
        this.linearKeyframeProgress = linearKeyframeProgress;
        this.interpolatedKeyframeProgress = interpolatedKeyframeProgress;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameInfo = frameInfo;
        return this;
    }
}
