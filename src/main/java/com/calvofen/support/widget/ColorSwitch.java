package com.calvofen.support.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The library's switch: it can be told to play the click sound and give haptic feedback, and to
 * show that the change it stands for is loading. While loading it shows a ring over itself and
 * ignores taps, until its checked state is next set.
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
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(Math.round(2 * getResources().getDisplayMetrics().density),
                getCurrentTextColor());
        setForeground(ring);
    }

    @Override
    public void setChecked(boolean checked) {
        if (loading) {
            loading = false;
            setForeground(null);
        }
        super.setChecked(checked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return loading || super.onTouchEvent(event);
    }
}
