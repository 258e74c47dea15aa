/*
 * Callbacks for setting panel height, resolving measured size and resetting.
 */
package com.calvofen.support.dialog.panel;

public interface PanelCallback {
    void setPanelHeight(int height);

    int resolveSize(int contentWidthMeasureSpec, int contentHeightMeasureSpec);

    void onReset();
}
