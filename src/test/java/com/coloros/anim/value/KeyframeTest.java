/*
 * Checks how a keyframe turns frame numbers into progress within a composition of frames 0 to 60,
 * and how FloatKeyframeAnimation picks a keyframe for a progress and interpolates within it. It
 * also checks that a KeyframeValue set on an animation replaces its value, either fixed or
 * computed from the frame data it is handed.
 */
package com.coloros.anim.value;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.animation.LinearInterpolator;

import com.coloros.anim.AnimComposition;
import com.coloros.anim.animation.keyframe.FloatKeyframeAnimation;

import java.util.List;

import org.junit.Test;

public class KeyframeTest {
    /**
     * Frames 0..60, so frame f maps to progress f / 60.
     */
    private final AnimComposition composition = new AnimComposition(0f, 60f);

    @Test
    public void progressFromFramesAndValues() {
        Keyframe<Integer> middle = new Keyframe<>(composition, 1, 9, new LinearInterpolator(),
                30f, 45f);
        // Start 30 / 60 = 0.5 and end 45 / 60 = 0.75.
        assertEquals(0.5f, middle.getStartProgress(), 0f);
        assertEquals(0.75f, middle.getEndProgress(), 0f);
        assertTrue(middle.containsProgress(0.5f));
        // The range includes its start and excludes its end, so 0.75 belongs to the next keyframe.
        assertFalse(middle.containsProgress(0.75f));
        assertFalse(middle.isHold());
        assertEquals(9, middle.getEndValueInt());

        // A null end frame makes the keyframe run to progress 1, and a null interpolator makes it
        // a hold.
        Keyframe<Float> last = new Keyframe<>(composition, 2f, 4f, null, 45f, null);
        assertEquals(1f, last.getEndProgress(), 0f);
        assertTrue(last.isHold());
        assertEquals(2f, last.getStartValueFloat(), 0f);

        // A keyframe made from a value alone spans the whole range 0..1.
        Keyframe<Float> still = new Keyframe<>(5f);
        assertEquals(0f, still.getStartProgress(), 0f);
        assertEquals(1f, still.getEndProgress(), 0f);
        assertEquals(5f, still.getEndValueFloat(), 0f);

        // Linear easing from 0 to 10 over frames 0..30, then a hold at 2.
        FloatKeyframeAnimation animation = new FloatKeyframeAnimation(List.of(
                new Keyframe<>(composition, 0f, 10f, new LinearInterpolator(), 0f, 30f), last));
        // Progress 0.25 is frame 15, halfway through frames 0..30, so linear easing from 0 to 10
        // gives 5.
        animation.setProgress(0.25f);
        assertEquals(5f, animation.getFloatValue(), 0.001f);
        // Progress 0.9 is frame 54, inside the last keyframe, which holds its start value 2 and
        // never reaches 4.
        animation.setProgress(0.9f);
        assertEquals(2f, animation.getFloatValue(), 0f);
    }

    @Test
    public void keyframeValueSetOnAnimationAnswers() {
        FloatKeyframeAnimation animation = new FloatKeyframeAnimation(List.of(
                new Keyframe<>(composition, 0f, 10f, new LinearInterpolator(), 0f, 30f)));
        animation.setProgress(0.25f);
        KeyframeValue<Float> fixed = new KeyframeValue<>(7f);
        animation.setValueCallback(fixed);
        // The fixed value 7 wins over the interpolated 5.
        assertEquals(7f, animation.getFloatValue(), 0f);
        assertEquals(7f, animation.getValue(), 0f);
        // The fixed value ignores all the frame arguments it is given.
        assertEquals(7f, fixed.interpolateValue(0f, 0f, 1f, 2f, 0f, 1f, 0f), 0f);

        // A value computed from the frame information it is handed.
        animation.setValueCallback(new KeyframeValue<Float>() {
            @Override
            public Float getValue(ValueCallback<Float> frame) {
                return frame.endValue * frame.interpolatedKeyframeProgress + frame.endFrame;
            }
        });
        // At progress 0.25 the keyframe progress is 0.5, the end value 10 and the end frame 30, so
        // 10 * 0.5 + 30 = 35.
        assertEquals(10f * 0.5f + 30f, animation.getFloatValue(), 0.001f);
    }
}
