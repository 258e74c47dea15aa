/*
 * Checks that the helper exposes a provider's items as virtual accessibility children of a host
 * view. Node bounds and descriptions come from the provider, and the host's own node has one child
 * per item. A click action reaches the provider's performClick, while a long click is refused and
 * recorded nowhere.
 */
package com.calvofen.support.widget.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtualViewHelperTest {

    /** Two cells side by side, each 50 px wide. */
    private static class Cells implements VirtualViewHelper.VirtualViewProvider {
        final List<Integer> clicked = new ArrayList<>();

        public int getAccessibilityFocusedId() { return -1; }
        public CharSequence getDescription(int i) { return "cell " + i; }
        public CharSequence getGlobalDescription() { return null; }
        public void getItemBounds(int i, Rect rect) { rect.set(i * 50, 0, i * 50 + 50, 40); }
        public int getItemCount() { return 2; }
        public int getKeyboardFocusedId() { return -1; }
        /**
         * Maps x to a cell by integer division, so x = 70 gives cell 1. Any x from 100 on lies
         * past both cells and gives -1.
         */
        public int hitTest(float x, float y) { return x < 100 ? (int) x / 50 : -1; }
        /**
         * Only the index is recorded; action and flag are ignored, so the test checks just which
         * cell received clicks.
         */
        public void performClick(int i, int action, boolean z) { clicked.add(i); }
    }

    @Test
    public void virtualViewsAreReportedAndClicked() {
        View host = new View(RuntimeEnvironment.getApplication());
        // Lays out the host as 100 by 40 px, so the two 50 px cells fill it.
        host.layout(0, 0, 100, 40);
        VirtualViewHelper helper = new VirtualViewHelper(host);
        Cells cells = new Cells();
        helper.setProvider(cells);
        AccessibilityNodeProviderCompat provider = helper.getAccessibilityNodeProvider(host);

        // Id 1 is the second cell, so getItemBounds sets 50..100 across and 0..40 down.
        AccessibilityNodeInfoCompat node = provider.createAccessibilityNodeInfo(1);
        Rect bounds = new Rect();
        node.getBoundsInParent(bounds);
        assertEquals(new Rect(50, 0, 100, 40), bounds);
        assertEquals("cell 1", node.getContentDescription().toString());
        // View.NO_ID asks for the host's node itself, whose child count follows getItemCount, here
        // 2.
        assertEquals(2, provider.createAccessibilityNodeInfo(View.NO_ID).getChildCount());

        assertTrue(provider.performAction(1, AccessibilityNodeInfo.ACTION_CLICK, null));
        // The long click returns false and adds nothing, so clicked holds only the single click on
        // cell 1.
        assertFalse(provider.performAction(1, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertEquals(List.of(1), cells.clicked);
    }
}
