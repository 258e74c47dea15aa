package com.coloros.anim;

/**
 * Trace sections of the animation library, shown in system traces. Sections nest: each
 * endSection closes the latest open one.
 */
public final class Trace {

    private Trace() {
    }

    public static void beginSection(String section) {
        android.os.Trace.beginSection(section);
    }

    public static void endSection(String section) {
        android.os.Trace.endSection();
    }
}
