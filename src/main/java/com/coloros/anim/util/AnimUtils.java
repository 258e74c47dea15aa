/*
 * Static helpers for a path animation renderer: straight or cubic segments, trimming a path to a
 * wrapped window, matrix scale, cached display density, typeface style, and colour hashing and
 * ordering. getMatrixScale and applyTrimPath reuse static scratch objects, so calls to them must
 * not overlap across threads.
 */
package com.coloros.anim.util;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.coloros.anim.Trace;
import com.coloros.anim.animation.content.TrimPathContent;

import java.io.Closeable;

public final class AnimUtils {
    private static final PathMeasure pathMeasure = new PathMeasure();
    private static final Path trimPathSegment = new Path();
    private static final Path trimPathTemp = new Path();
    private static final float[] tmpPoints = new float[4];

    private static final float sqrt2 = (float) Math.sqrt(2);
    /**
     * -1 means the density has not been read yet; getDensity loads it lazily and updateDensity
     * refreshes it.
     */
    private static float density = -1F;

    public static Path createCubicPath(PointF start, PointF end, PointF cp1, PointF cp2) {
        final Path path = new Path();
        path.moveTo(start.x, start.y);

        // Control points are offsets from start and end. Start (0,0), end (10,0), cp1 (2,3) and
        // cp2 (-2,3) give controls (2,3) and (8,3). A null or all-zero pair draws a straight line.
        if (cp1 != null && cp2 != null && (cp1.length() != 0 || cp2.length() != 0)) {
            path.cubicTo(start.x + cp1.x, start.y + cp1.y, end.x + cp2.x, end.y + cp2.y, end.x, end.y);
        } else {
            path.lineTo(end.x, end.y);
        }

        return path;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    public static float getMatrixScale(Matrix matrix) {
        tmpPoints[0] = 0;
        tmpPoints[1] = 0;
        // The probe from (0,0) to (√2,√2) has length 2, and translation cancels in the difference.
        // A uniform scale of 3 gives 6/2 = 3; x scale 2 with y scale 1 gives √10/2 ≈ 1.58.
        tmpPoints[2] = sqrt2;
        tmpPoints[3] = sqrt2;

        matrix.mapPoints(tmpPoints);

        float dist = (float) Math.hypot(tmpPoints[2] - tmpPoints[0], tmpPoints[3] - tmpPoints[1]);
        return dist / 2f;
    }

    public static void applyTrimPathContent(Path path, TrimPathContent trimPath) {
        if (trimPath == null || trimPath.isHidden()) {
            return;
        }
        // Percentages and degrees become fractions: start 25, end 75 and offset 90 give 0.25, 0.75
        // and 0.25. A null or hidden trim changes nothing.
        applyTrimPath(path, 
                ((com.coloros.anim.animation.keyframe.FloatKeyframeAnimation) trimPath.getStart()).getFloatValue() / 100f,
                ((com.coloros.anim.animation.keyframe.FloatKeyframeAnimation) trimPath.getEnd()).getFloatValue() / 100f,
                ((com.coloros.anim.animation.keyframe.FloatKeyframeAnimation) trimPath.getOffset()).getFloatValue() / 360f);
    }

    public static void applyTrimPath(Path path, float start, float end, float offset) {
        Trace.beginSection("applyTrimPathIfNeeded");
        pathMeasure.setPath(path, false);
        float length = pathMeasure.getLength();

        if (start == 1f && end == 0f) {
            Trace.endSection("applyTrimPathIfNeeded");
            return;
        }

        // Paths under one unit long, or windows where end exceeds start by 1 within 0.01 (start 0,
        // end 1), stay unchanged.
        if (length < 1f || Math.abs(end - start - 1) < .01) {
            Trace.endSection("applyTrimPathIfNeeded");
            return;
        }

        start *= length;
        end *= length;
        float newStart = Math.min(start, end);
        float newEnd = Math.max(start, end);
        offset *= length;

        newStart += offset;
        newEnd += offset;

        // wrap the trimmed range back into [0, length)
        if (newStart >= length && newEnd >= length) {
            // If only newEnd passes the length, it stays unwrapped. On length 100, 0.5..0.9 with
            // offset 0.3 gives 80..120, drawn as 80..100 plus 0..20.
            newStart = MathUtils.floorMod(newStart, length);
            newEnd = MathUtils.floorMod(newEnd, length);
        }
        if (newStart < 0) {
            newStart = MathUtils.floorMod(newStart, length);
        }
        if (newEnd < 0) {
            newEnd = MathUtils.floorMod(newEnd, length);
        }

        if (newStart == newEnd) {
            path.reset();
            Trace.endSection("applyTrimPathIfNeeded");
            return;
        }

        if (newStart >= newEnd) {
            // This window crosses the seam. On length 100, 0.1..0.5 with offset -0.3 wraps to
            // 80..20 and becomes -20..20. It is drawn as 0..20 plus 80..100.
            newStart -= length;
        }

        trimPathSegment.reset();

        // getSegment clamps distances to [0, length], so the wrapped part comes from the second
        // call.
        pathMeasure.getSegment(newStart, newEnd, trimPathSegment, true);

        if (newEnd > length) {
            trimPathTemp.reset();
            pathMeasure.getSegment(0, newEnd % length, trimPathTemp, true);
            trimPathSegment.addPath(trimPathTemp);

        } else if (newStart < 0) {
            trimPathTemp.reset();
            pathMeasure.getSegment(newStart + length, length, trimPathTemp, true);
            trimPathSegment.addPath(trimPathTemp);
        }
        path.set(trimPathSegment);

        Trace.endSection("applyTrimPathIfNeeded");
    }

    public static float getDensity() {
        if (density == -1) {
            density = Resources.getSystem().getDisplayMetrics().density;
        }
        return density;
    }

    public static void updateDensity() {
        density = Resources.getSystem().getDisplayMetrics().density;
    }

    public static Typeface applyFontStyle(Typeface typeface, String fontStyle) {
        // Matching is a case-sensitive substring test, so "BoldItalic" gives BOLD_ITALIC. If the
        // style is already right, the same instance is returned.
        boolean isItalic = fontStyle.contains("Italic");
        boolean isBold = fontStyle.contains("Bold");
        int fontStyleValue = Typeface.NORMAL;
        if (isItalic && isBold) {
            fontStyleValue = Typeface.BOLD_ITALIC;
        } else if (isItalic) {
            fontStyleValue = Typeface.ITALIC;
        } else if (isBold) {
            fontStyleValue = Typeface.BOLD;
        }
        if (typeface.getStyle() == fontStyleValue) {
            return typeface;
        }
        return Typeface.create(typeface, fontStyleValue);
    }

    public static int computeHash(float r, float g, float b, float a) {
        // Zero components are skipped and each product is truncated to int. (1,1,0,1) gives 527,
        // 16337, 16337, 506447, and all zeros give 17.
        int result = (r != 0F ? (int) (527 * r) : 17);
        result = (g != 0F ? (int) (31 * result * g) : result);
        result = (b != 0F ? (int) (31 * result * b) : result);
        result = (a != 0F ? (int) (31 * result * a) : result);
        return result;
    }

    public static boolean isGreaterThan(int r, int g, int b, int r2, int g2, int b2) {
        // Compares r, then g, then b; equal triples return true.
        if (r < r2) {
            return false;
        } else if (r > r2) {
            return true;
        }
        if (g < g2) {
            return false;
        } else if (g > g2) {
            return true;
        }
        if (b >= b2) {
            return true;
        } else {
            return false;
        }
    }
}
