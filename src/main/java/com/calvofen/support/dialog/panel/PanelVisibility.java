/*
 * Single query reporting whether the implementing panel is visible.
 */
package com.calvofen.support.dialog.panel;

public interface PanelVisibility {
    boolean isVisible();
}
