/*
 * Base Preference for several subclasses here. It reads an assignment text from the
 * ColorPreference styleable and holds a divider flag that starts as true.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import color.support.v7.appcompat.R;

public class ColorPreference extends Preference {

	// add boolean value to decide whether show the divider
	private boolean showDivider = true;
	private CharSequence assignment;

	public ColorPreference(Context context) {
		this(context, null);
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// No defStyle is given, so the attribute read uses 0 for both style arguments.
		loadAttributes(context, attrs, 0, 0);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle, 0);
	}

	/**
	 * Shared by both attribute-taking constructors; assignment stays null when the attribute is
	 * absent.
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorPreference, defStyle, defStyleRes);
		assignment = a.getText(R.styleable.ColorPreference_colorAssignment);
		a.recycle();
	}
}
