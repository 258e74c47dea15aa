/*
 * A PreferenceCategory that reads whether it is the first category, defaulting to false. It also
 * loads a top padding in pixels from a dimension resource.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

import color.support.v7.appcompat.R;

public class ColorPreferenceCategory extends PreferenceCategory {

    private boolean isFirstCategory;
    private int paddingTop;
    public ColorPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorPreferenceCategory,0, 0);
        // False when the attribute is absent.
        isFirstCategory = a.getBoolean(R.styleable.ColorPreferenceCategory_isFirstCategory, false);

        // Loaded from resources, not from attrs, so every instance gets the same value.
        paddingTop = context.getResources()
                .getDimensionPixelSize(R.dimen.support_preference_category_padding_top);
        a.recycle();
    }
}
