/*
 * Adapts ExploreByTouchHelper to a single View whose items are drawn rather than being real child
 * views, taking everything about them from a VirtualViewProvider. Virtual view ids are the item
 * indexes 0 to getItemCount minus one, and hit tests, descriptions, bounds, focus ids and clicks
 * are all forwarded to the provider by index. setProvider must be called before the helper is
 * queried, since every callback reads the provider without a null check.
 */
package com.calvofen.support.widget.accessibility;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.List;

public class VirtualViewHelper extends ExploreByTouchHelper {
    private final Rect mTempRect = new Rect();
    private View mView = null;
    private VirtualViewProvider mProvider = null;

    public interface VirtualViewProvider {
        int getAccessibilityFocusedId();

        CharSequence getDescription(int virtualViewId);

        CharSequence getGlobalDescription();

        void getItemBounds(int virtualViewId, Rect bounds);

        int getItemCount();

        int getKeyboardFocusedId();

        int hitTest(float x, float y);

        void performClick(int virtualViewId, int action, boolean z);
    }

    public VirtualViewHelper(View v) {
        super(v);
        this.mView = v;
    }

    public void sendFocusEvent() {
        int id = getFocusedVirtualView();
        // Integer.MIN_VALUE is ExploreByTouchHelper's marker for no virtual view, so nothing
        // happens when no item has focus; otherwise accessibility focus is cleared from that item.
        if (id != Integer.MIN_VALUE) {
            getAccessibilityNodeProvider(this.mView).performAction(id,
                    AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        }
    }

    protected int getVirtualViewAt(float x, float y) {
        int res = this.mProvider.hitTest(x, y);
        // Any negative provider result means a miss and is mapped to that marker; for example,
        // hitTest -1 becomes Integer.MIN_VALUE, while 2 passes through.
        return res >= 0 ? res : Integer.MIN_VALUE;
    }

    protected void getVisibleVirtualViews(List<Integer> list) {
        for (int i = 0; i < this.mProvider.getItemCount(); i++) {
            list.add(Integer.valueOf(i));
        }
    }

    protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        event.setContentDescription(this.mProvider.getDescription(virtualViewId));
    }

    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        // For an out-of-range id getVirtualViewBounds leaves mTempRect untouched, so the node gets
        // whatever bounds the rect last held.
        getVirtualViewBounds(virtualViewId, this.mTempRect);
        node.setContentDescription(this.mProvider.getDescription(virtualViewId));
        node.setBoundsInParent(this.mTempRect);
        if (this.mProvider.getGlobalDescription() != null) {
            node.setClassName(this.mProvider.getGlobalDescription());
        }
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        if (virtualViewId == this.mProvider.getAccessibilityFocusedId()) {
            node.setAccessibilityFocused(true);
        }
        if (virtualViewId == this.mProvider.getKeyboardFocusedId()) {
            node.setFocused(false);
        }
    }

    /**
     * Only clicks are handled; returning false for any other action leaves it to the default
     * handling.
     */
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) {
            return false;
        }
        this.mProvider.performClick(virtualViewId, AccessibilityNodeInfoCompat.ACTION_CLICK, false);
        return true;
    }

    private void getVirtualViewBounds(int virtualViewId, Rect rect) {
        if (virtualViewId >= 0 && virtualViewId < this.mProvider.getItemCount()) {
            this.mProvider.getItemBounds(virtualViewId, rect);
        }
    }

    public void setProvider(VirtualViewProvider provider) {
        this.mProvider = provider;
    }
}
