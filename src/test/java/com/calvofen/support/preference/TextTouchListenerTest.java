/*
 * Checks that the touch listener presses its EditText only when a down event lands inside the
 * current selection, leaves the selection as it was, and releases the press on the following up
 * event. Offsets equal x, so each event's x is the text offset it touches.
 */
package com.calvofen.support.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextTouchListenerTest {

    @Test
    public void touchInsideSelectionPressesAndKeepsIt() {
        // Text offsets stand at x = offset, free of the host's text measuring.
        EditText text = new EditText(RuntimeEnvironment.getApplication()) {
            @Override
            public int getOffsetForPosition(float x, float y) {
                return (int) x;
            }
        };
        text.setText("0123456789");
        text.setSelection(3, 8);
        TextTouchListener listener = new TextTouchListener();
        // The listener is handed its text view through this field before any touch reaches it.
        listener.textView = text;

        // With the selection 3..8, a touch at offset 3, its start, does not count as inside, so
        // nothing is pressed. Both calls return false, so the event is not consumed and the view
        // keeps handling it.
        assertFalse(listener.onTouch(text, down(3)));
        assertFalse(text.isPressed());
        assertFalse(listener.onTouch(text, down(5)));
        assertTrue(text.isPressed());
        // Pressing inside leaves the selection unchanged at 3..8.
        assertEquals(3, text.getSelectionStart());
        assertEquals(8, text.getSelectionEnd());
        listener.onTouch(text, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
        assertFalse(text.isPressed());
    }

    private static MotionEvent down(int offset) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, offset, 0, 0);
    }
}
