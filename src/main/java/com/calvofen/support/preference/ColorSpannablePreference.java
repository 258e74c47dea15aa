/*
 * Preference that reads only an assignment text from the ColorPreference styleable, using no style
 * defaults.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import color.support.v7.appcompat.R;

public class ColorSpannablePreference extends Preference {

	private CharSequence assignment;

	public ColorSpannablePreference(Context context) {
		super(context);
		// With null attrs, only the theme can supply the assignment text.
		loadAttributes(context, null, 0, 0);
	}

	public ColorSpannablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0, 0);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorPreference, defStyle, defStyleRes);
		assignment = a.getText(R.styleable.ColorPreference_colorAssignment);
		a.recycle();
	}
}
