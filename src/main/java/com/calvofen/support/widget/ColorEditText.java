/*
 * Shows a clear button at the end of the field while fast deletion is on and the field holds text,
 * and empties the field when a touch is lifted over that button. Every text change rechecks the
 * flag and the length, and setFastDeletable refreshes the button at once, so turning the flag off
 * also removes an icon already shown.
 */
package com.calvofen.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The library's edit field. When fast deletable, a delete button shows at its end while it holds
 * text, and a tap on the button clears the text.
 */
public class ColorEditText extends EditText {

    private boolean fastDeletable;

    public ColorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFastDeletable(boolean fastDeletable) {
        this.fastDeletable = fastDeletable;
        updateDeleteButton();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (fastDeletable) {
            updateDeleteButton();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a touch clears the text, and returning true keeps the edit field from
        // also handling that lift; with no text the touch passes on as usual.
        if (fastDeletable && length() > 0 && event.getActionMasked() == MotionEvent.ACTION_UP
                && onDeleteButton(event.getX())) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean onDeleteButton(float x) {
        // The button sits at the end side, which is the left in right-to-left layouts; total
        // padding includes the compound drawable, so the hit area is the strip from that edge to
        // the text.
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? x <= getTotalPaddingLeft() : x >= getWidth() - getTotalPaddingRight();
    }

    private void updateDeleteButton() {
        Drawable delete = fastDeletable && length() > 0
                ? getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel) : null;
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, delete, null);
    }
}
