/*
 * A CheckBoxPreference that reads a mark style, divider settings, icon border and radius, and a
 * click-span flag from XML. It sets itself checked, then derives an icon padding and size in
 * pixels from the screen density. All results are held in fields.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import color.support.v7.appcompat.R;

public class ColorMarkPreference extends CheckBoxPreference {

	/**
	 * 0 is both the initial value and the fallback for a missing attribute.
	 */
	int markStyle = 0;

	// add boolean value to decide whether show the divider
	private boolean showDivider = true;
	private Drawable dividerDrawable;
	private float density;
	private int iconPadding;
	private int iconSize;
	private boolean hasBorder;
	private int iconRadius;
	private boolean enableClickSpan;

	public ColorMarkPreference(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorMarkPreference, defStyle, 0);
		markStyle = a.getInt(R.styleable.ColorMarkPreference_colorMarkStyle, 0);
        
        a.recycle();

		// add boolean value to decide whether show the divider
		a = context.obtainStyledAttributes(attrs, R.styleable.ColorPreference, defStyle, 0);
		showDivider = a.getBoolean(R.styleable.ColorPreference_colorShowDivider, showDivider);
		dividerDrawable = a.getDrawable(R.styleable.ColorPreference_colorDividerDrawable);
		hasBorder = a.getBoolean(R.styleable.ColorPreference_hasBorder, false);
		// The fallback 14 is raw pixels, not scaled by density.
		iconRadius = a.getDimensionPixelSize(R.styleable.ColorPreference_preference_icon_radius, 14);
		enableClickSpan = a.getBoolean(R.styleable.ColorPreference_colorEnalbeClickSpan, false);
		a.recycle();

		// Forced on at construction, whatever the XML attributes read above say.
		setChecked(true);

		density = context.getResources().getDisplayMetrics().density;
		// Scaled from density with a cast that truncates: density 3.0 gives a padding of 14 and a
		// size of 36, while density 2.0 gives 9 and 24.
		iconPadding = (int) (14.0f * density / 3.0f);
		iconSize = (int) (density * 36.0f / 3.0f);
	}

	public ColorMarkPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public ColorMarkPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.colorMarkPreferenceStyle);
	}

	public ColorMarkPreference(Context context) {
		this(context, null);
	}

}
