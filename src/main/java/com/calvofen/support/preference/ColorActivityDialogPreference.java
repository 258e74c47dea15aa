/*
 * A ListPreference that reads custom XML attributes once, at construction, and keeps them in
 * fields. These are a mark drawable, three status texts, a divider flag and an assignment text.
 * Nothing else in the class reads or changes them after that.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import color.support.v7.appcompat.R;

public class ColorActivityDialogPreference extends ListPreference {

    Drawable markDrawable;
    CharSequence status1Text;
    CharSequence status2Text;
    CharSequence status3Text;
    Context context;

    // add boolean value to decide whether show the divider
    private boolean showDivider = true;
    private CharSequence assignment;

    /**
     * Reads attributes in two passes over two styleable sets and recycles each TypedArray before
     * obtaining the next. defStyle supplies theme defaults for both passes, while the superclass
     * receives only context and attrs.
     */
    public ColorActivityDialogPreference(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorJumpPreference, defStyle, 0);

        markDrawable = a.getDrawable(R.styleable.ColorJumpPreference_color_jump_mark);
        status1Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status1);
        status2Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status2);
        status3Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status3);
        a.recycle();

        // add boolean value to decide whether show the divider
        a = context.obtainStyledAttributes(attrs, R.styleable.ColorPreference, defStyle, 0);
        // The field's initial value true is the fallback when neither the XML nor the style sets
        // the attribute.
        showDivider = a.getBoolean(R.styleable.ColorPreference_colorShowDivider, showDivider);
        // getText yields null when the attribute is absent, so assignment may stay null.
        assignment = a.getText(R.styleable.ColorPreference_colorAssignment);
        a.recycle();
    }

    public ColorActivityDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ColorActivityDialogPreference(Context context, AttributeSet attrs) {
        // Chains down to the four-argument constructor, which does all attribute reading.
        this(context, attrs, R.attr.colorActivityDialogPreferenceStyle);
    }

    public ColorActivityDialogPreference(Context context) {
        // With null attrs, every field comes only from the theme style or its fallback.
        this(context, null);
    }

}
