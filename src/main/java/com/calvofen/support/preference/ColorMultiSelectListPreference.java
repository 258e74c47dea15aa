/*
 * A MultiSelectListPreference that reads a mark drawable, three status texts and an assignment
 * text from XML when built with attributes. It also keeps a set of selected values that starts
 * empty.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import color.support.v7.appcompat.R;

import java.util.HashSet;
import java.util.Set;

public class ColorMultiSelectListPreference extends MultiSelectListPreference {
	Drawable markDrawable;
	CharSequence status1Text;
	CharSequence status2Text;
	CharSequence status3Text;
	Context context;
	private CharSequence assignment;

	/**
	 * Starts as an empty set rather than null.
	 */
	private Set<String> selectedValues = new HashSet<>();

	public ColorMultiSelectListPreference(Context context) {
		// Reads no custom attributes, so the context field and every custom field stay null.
		super(context, null);
	}

	public ColorMultiSelectListPreference(Context context, AttributeSet attrs) {
		// Two styleable passes with the style arguments at 0; each TypedArray is recycled before
		// the next.
		super(context, attrs);
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorJumpPreference, 0, 0);

		markDrawable = a.getDrawable(R.styleable.ColorJumpPreference_color_jump_mark);
		status1Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status1);
		status2Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status2);
		status3Text = a.getText(R.styleable.ColorJumpPreference_color_jump_status3);
		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.ColorPreference, 0, 0);
		assignment = a.getText(R.styleable.ColorPreference_colorAssignment);
		a.recycle();
	}

}
