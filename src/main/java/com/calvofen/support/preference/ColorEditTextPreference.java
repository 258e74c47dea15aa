/*
 * An EditTextPreference that reads custom XML attributes into private fields at construction.
 * These are a mark drawable, three status texts, a divider flag, a divider drawable and an
 * assignment text. Both attribute reads pass 0 for the style arguments, so only the XML and the
 * theme supply values.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import color.support.v7.appcompat.R;

public class ColorEditTextPreference extends EditTextPreference {

	private Drawable markDrawable;
	private CharSequence status1Text;
	private CharSequence status2Text;
	private CharSequence status3Text;

	// add boolean value to decide whether show the divider
	private boolean showDivider = true;
	private CharSequence assignment;
	private Drawable dividerDrawable;
	private Context context;

	/**
	 * Two passes over two styleable sets, each TypedArray recycled before the next is obtained.
	 */
	public ColorEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorJumpPreference, 0, 0);

		markDrawable = a.getDrawable(R.styleable.ColorJumpPreference_color_jump_mark);
		status1Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status1);
		status2Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status2);
		status3Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status3);
		a.recycle();

		// add boolean value to decide whether show the divider
		a = context.obtainStyledAttributes(attrs, R.styleable.ColorPreference, 0, 0);
		// Keeps true when the attribute is missing.
		showDivider = a.getBoolean(R.styleable.ColorPreference_colorShowDivider, showDivider);
		// Null when no divider drawable is given.
		dividerDrawable = a.getDrawable(R.styleable.ColorPreference_colorDividerDrawable);
		assignment = a.getText(R.styleable.ColorPreference_colorAssignment);
		a.recycle();
	}

	public ColorEditTextPreference(Context context) {
		// Null attrs leaves every custom field at its fallback: null, or true for the divider
		// flag.
		this(context, null);
	}


}
