package com.coloros.anim.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.coloros.anim.animation.content.TrimPathContent;
import com.coloros.anim.animation.keyframe.FloatKeyframeAnimation;
import com.coloros.anim.value.Keyframe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPathMeasure;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimUtilsTest.SegmentRecorder.class)
public class AnimUtilsTest {
    /**
     * Static because Robolectric creates the shadow instances itself and the test cannot reach
     * them; forget clears it before each test.
     */
    private static final List<String> kept = new ArrayList<>();

    /** Robolectric's path measure cuts no segment: this one notes the segments asked for. */
    @Implements(PathMeasure.class)
    public static class SegmentRecorder extends ShadowPathMeasure {
        /**
         * Measured once when the path is set, so getSegment can clip each end to it.
         */
        private float length;

        @Implementation
        protected void setPath(Path path, boolean forceClosed) {
            // Reuses the shadow's constructor handling so the new path is measured before its
            // length is read.
            __constructor__(path, forceClosed);
            length = getLength();
        }

        @Implementation
        protected boolean getSegment(float start, float end, Path dst, boolean startWithMoveTo) {
            // Clips to 0..length before noting, so a request for 90..110 on length 100 is noted as
            // "90..100".
            kept.add((int) Math.max(start, 0) + ".." + (int) Math.min(end, length));
            // Reports success without writing into dst; only the note matters here.
            return true;
        }
    }

    @Before
    public void forget() {
        kept.clear();
    }

    @Test
    public void trimKeepsTheRightPart() {
        // A start after the end is reordered: 0.5 and 0.2 give the part 20..50.
        AnimUtils.applyTrimPath(line(), 0.5f, 0.2f, 0f);
        // Offsets past either end wrap: 90..110 and -10..10 of a length of 100.
        AnimUtils.applyTrimPath(line(), 0.7f, 0.9f, 0.2f);
        // Offset -0.2 moves 0.1..0.3 to -0.1..0.1, so both ends of the line are kept: 0..10 and
        // 90..100.
        AnimUtils.applyTrimPath(line(), 0.1f, 0.3f, -0.2f);
        // Values past 1 wrap around: 1.1..1.3 becomes 10..30.
        AnimUtils.applyTrimPath(line(), 1.1f, 1.3f, 0f);
        // Start and end in percent, offset in degrees.
        AnimUtils.applyTrimPathContent(line(), new TrimPathContent(value(20f), value(50f),
                value(90f), false));
        // With the last argument true no segment is noted; the expected list ends at the previous
        // call's 45..75.
        AnimUtils.applyTrimPathContent(line(), new TrimPathContent(value(20f), value(50f),
                value(0f), true));
        assertEquals(List.of("20..50", "90..100", "0..10", "0..10", "90..100", "10..30", "45..75"),
                kept);
    }

    @Test
    public void trimOfEmptyPathOrEmptyRange() {
        Path empty = new Path();
        // An empty path stays empty and no segment is asked for.
        AnimUtils.applyTrimPath(empty, 0.2f, 0.5f, 0f);
        assertTrue(empty.isEmpty());
        Path path = line();
        // Equal start and end keep nothing: the path is emptied without any segment request.
        AnimUtils.applyTrimPath(path, 0.5f, 0.5f, 0f);
        assertTrue(path.isEmpty());
        assertEquals(List.of(), kept);
    }

    @Test
    public void smallHelpers() {
        // With null control points the curve is the straight chord from (0,0) to (3,4), length 5.
        assertEquals(5f, length(AnimUtils.createCubicPath(new PointF(0, 0), new PointF(3, 4),
                null, null)), 0.01f);
        // Control points at (0,10) bow the curve, so it runs longer than 10.
        assertTrue(length(AnimUtils.createCubicPath(new PointF(0, 0), new PointF(3, 4),
                new PointF(0, 10), new PointF(0, 10))) > 10f);
        Matrix matrix = new Matrix();
        matrix.setScale(3f, 3f);
        assertEquals(3f, AnimUtils.getMatrixScale(matrix), 0.001f);

        Typeface bold = AnimUtils.applyFontStyle(Typeface.DEFAULT, "Bold");
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(Typeface.BOLD_ITALIC,
                AnimUtils.applyFontStyle(Typeface.DEFAULT, "BoldItalic").getStyle());
        // A typeface already in the asked style comes back as the same instance.
        assertSame(bold, AnimUtils.applyFontStyle(bold, "Bold"));

        // All-zero inputs give the seed 17.
        assertEquals(17, AnimUtils.computeHash(0f, 0f, 0f, 0f));
        // Expects (int)(31 * 527 * 0.5) = (int) 8168.5 = 8168.
        assertEquals((int) (31 * 527 * 0.5f), AnimUtils.computeHash(1f, 0.5f, 0f, 0f));

        // Equal triples count as greater, so this is a greater-or-equal test.
        assertTrue(AnimUtils.isGreaterThan(1, 2, 3, 1, 2, 3));
        assertFalse(AnimUtils.isGreaterThan(1, 2, 2, 1, 2, 3));
        // The first part decides alone: 2 beats 1 even though 0,0 trails 9,9.
        assertTrue(AnimUtils.isGreaterThan(2, 0, 0, 1, 9, 9));
    }

    private static Path line() {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(100, 0);
        return path;
    }

    private static FloatKeyframeAnimation value(float value) {
        // A keyframe built from a single value holds it over the whole animation.
        return new FloatKeyframeAnimation(List.of(new Keyframe<>(value)));
    }

    private static float length(Path path) {
        return new PathMeasure(path, false).getLength();
    }
}
