/*
 * Touch listener that shows a pressed look on a TextView only when a press lands strictly inside
 * its current selection. The look is cleared on release or cancel. It never consumes an event, so
 * the view still handles every touch. The textView field must be set before the first touch
 * arrives.
 */
package com.calvofen.support.preference;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class TextTouchListener implements View.OnTouchListener {
    /**
     * Must be assigned before use; onTouch reads it on every event.
     */
    TextView textView;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // true unless the touch lies inside a non-empty selection
        boolean outsideSelection = true;
        int selectionStart = textView.getSelectionStart();
        int selectionEnd = textView.getSelectionEnd();
        int offset = textView.getOffsetForPosition(event.getX(), event.getY());
        // Strict bounds: with a selection from 5 to 10, offsets 6 to 9 count as inside. Offsets 5
        // and 10 count as outside, as does any touch when start equals end.
        if (selectionStart != selectionEnd && offset > selectionStart && offset < selectionEnd) {
            outsideSelection = false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!outsideSelection) {
                    textView.setPressed(true);
                    textView.invalidate();
                }
                // Returns false so the TextView still handles the press.
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                textView.setPressed(false);
                // Redraws after 70 ms so the released look shows a moment after the finger lifts.
                textView.postInvalidateDelayed(70L);
        }
        return false;
    }
}
