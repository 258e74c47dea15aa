package com.calvofen.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calvofen.support.widget.ColorEditText;

/**
 * An edit field that scrolls its own lines: while its text can scroll, its parent does not take
 * the touch.
 */
public class ColorScrolledEditText extends ColorEditText {

    public ColorScrolledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null && (canScrollVertically(1) || canScrollVertically(-1))) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
