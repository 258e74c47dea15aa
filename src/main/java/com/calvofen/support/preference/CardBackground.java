package com.calvofen.support.preference;

import android.graphics.drawable.GradientDrawable;

/**
 * The recommended preference's card background: a rectangle of one colour with rounded corners.
 */
class CardBackground extends GradientDrawable {

    CardBackground(float radius, int color) {
        setCornerRadius(radius);
        setColor(color);
    }
}
