/*
 * A ColorPreference that also reads one status text from its own styleable at construction. It
 * keeps a selected position that starts at 0.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import color.support.v7.appcompat.R;

public class ColorSlideSelectPreference extends ColorPreference {

	CharSequence status1Text;
	Context context;

	/**
	 * Starts at 0.
	 */
	private int selectedPosition = 0;

	public ColorSlideSelectPreference(Context context) {
		this(context, null);
	}

	public ColorSlideSelectPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.colorSlideSelectPreferenceStyle);
	}

	public ColorSlideSelectPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public ColorSlideSelectPreference(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		// The base reads the shared attributes with the same defStyle.
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorSlideSelectPreference, defStyle, 0);

		// Null when the attribute is absent.
		status1Text = a.getText(R.styleable.ColorSlideSelectPreference_color_select_status1);
		a.recycle();
	}

}
