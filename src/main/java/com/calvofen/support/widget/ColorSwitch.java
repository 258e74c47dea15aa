package com.calvofen.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The library's switch: it can be told to play the click sound and give haptic feedback, and to
 * show that the change it stands for is loading.
 */
public class ColorSwitch extends SwitchCompat {

    private boolean loading;

    public ColorSwitch(Context context) {
        this(context, null);
    }

    public ColorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldPlaySound(boolean shouldPlaySound) {
        setSoundEffectsEnabled(shouldPlaySound);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        setHapticFeedbackEnabled(enabled);
    }

    public void startLoading() {
        loading = true;
        invalidate();
    }
}
