/*
 * A ListPreference that reads a mark drawable, three status texts and an assignment text from XML
 * into fields at construction. Both attribute reads pass 0 for the style arguments.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import color.support.v7.appcompat.R;

public class ColorListPreference extends ListPreference {
    Drawable markDrawable;
    CharSequence status1Text;
    CharSequence status2Text;
    CharSequence status3Text;
    Context context;
    private CharSequence assignment;

    /**
     * Two passes over two styleable sets; each TypedArray is recycled before the next is obtained.
     */
    public ColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorJumpPreference, 0, 0);

        markDrawable = a.getDrawable(R.styleable.ColorJumpPreference_color_jump_mark);
        status1Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status1);
        status2Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status2);
        status3Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status3);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.ColorPreference, 0, 0);
        // Null when the attribute is absent.
        assignment = a.getText(R.styleable.ColorPreference_colorAssignment);
        a.recycle();
    }

    public ColorListPreference(Context context) {
        // Null attrs leaves every custom field null.
        this(context, null);
    }
}
