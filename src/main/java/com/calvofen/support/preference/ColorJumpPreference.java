/*
 * A ColorPreference that also reads a mark drawable, three status texts and an integer click style
 * from XML at construction. All of them are held in fields.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import color.support.v7.appcompat.R;

public class ColorJumpPreference extends ColorPreference {

	Drawable markDrawable;
	CharSequence status1Text;
	CharSequence status2Text;
	CharSequence status3Text;
	Context context;
	/**
	 * 0 both as the initial value and as the fallback when the attribute is absent.
	 */
	private int clickStyle = 0;

	public ColorJumpPreference(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		// The base reads the shared ColorPreference attributes with the same defStyle.
		super(context, attrs, defStyle);
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.ColorJumpPreference, defStyle, 0);

		markDrawable = a.getDrawable(R.styleable.ColorJumpPreference_color_jump_mark);
		status1Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status1);
		status2Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status2);
		status3Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status3);
		clickStyle = a.getInt(R.styleable.ColorJumpPreference_colorClickStyle, 0);
		a.recycle();
	}

	public ColorJumpPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public ColorJumpPreference(Context context, AttributeSet attrs) {
		// The theme attribute colorJumpPreferenceStyle supplies defaults for both styleable reads.
		this(context, attrs, R.attr.colorJumpPreferenceStyle);
	}

	public ColorJumpPreference(Context context) {
		this(context, null);
	}
	
}
