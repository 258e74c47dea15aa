/*
 * A preference row that embeds its own edit field. The constructor reads content and hint text and
 * checks whether a title attribute is present. It then builds one ColorScrolledEditText whose
 * padding and text color depend on that check. Each bind moves this single field into the bound
 * row's widget frame, so only one row holds it at a time. The typed text survives state saving
 * through a SavedState parcel.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;

import color.support.v7.appcompat.R;

import com.calvofen.support.view.ColorScrolledEditText;
import com.calvofen.support.widget.ColorEditText;

public class ColorInputPreference extends ColorPreference {

    private CharSequence hint;
    private CharSequence content;
    private boolean hasTitle;

    /**
     * Created once in the constructor and reparented on every bind; a view may have only one
     * parent.
     */
    private ColorEditText editText;
    private Context context;

    private int titlePaddingTop;
    private int titlePaddingBottom;
    private int noTitlePaddingTop;
    private int noTitlePaddingBottom;
    private int paddingEnd;

    public ColorInputPreference(Context context) {
        this(context, null);
    }

    public ColorInputPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.colorInputPreferenceStyle);
    }

    public ColorInputPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Reads the custom attributes, measures the paddings, then configures the field; the paddings
     * must be read before the hasTitle branch at the end uses them.
     */
    public ColorInputPreference(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        // Passes defStyle so ColorPreference reads its attributes with the same style.
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.color_input_preference_layout);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorInputPreference, defStyle, 0);

        this.content = a.getText(R.styleable.ColorInputPreference_colorContent);
        this.hint = a.getText(R.styleable.ColorInputPreference_colorHint);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.Preference,defStyle, 0);
        // Only checks whether the XML or the style sets a title; a title set later in code does
        // not change the padding chosen below.
        this.hasTitle = a.getText(R.styleable.Preference_android_title) != null;
        a.recycle();
        this.titlePaddingTop = context.getResources()
                .getDimensionPixelSize(R.dimen.color_input_edit_text_has_title_padding_top);
        this.titlePaddingBottom = context.getResources()
                .getDimensionPixelSize(R.dimen.color_input_edit_text_has_title_padding_bottom);
        this.noTitlePaddingTop = context.getResources()
                .getDimensionPixelSize(R.dimen.color_input_edit_text_no_title_padding_top);
        // getDimensionPixelOffset truncates the value, while getDimensionPixelSize rounds and
        // keeps any nonzero size at one pixel or more.
        this.noTitlePaddingBottom = context.getResources()
                .getDimensionPixelOffset(R.dimen.color_input_edit_text_no_title_padding_bottom);

        this.paddingEnd = context.getResources()
                .getDimensionPixelOffset(R.dimen.color_input_preference_padding_end);

        // Built from the same attrs, so XML attributes given for the preference also reach the
        // edit text.
        editText = new ColorScrolledEditText(context, attrs);
        // A fixed id lets code find the field inside a bound row.
        editText.setId(android.R.id.input);
        // Resource 0 removes the background drawable.
        editText.setBackgroundResource(0);
        // Caps the field's height at five lines of text.
        editText.setMaxLines(5);
        editText.setFastDeletable(true);
        editText.setText(content);
        editText.setHint(hint);

        editText.setVerticalScrollBarEnabled(false);

        // No fixed extra spacing plus a 1.1 multiplier: a 40 px line becomes 44 px.
        editText.setLineSpacing(0.0f, 1.1f);
        editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Raw pixels because getDimensionPixelSize has already converted the dimension.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,this.context.getResources().
                getDimensionPixelSize(R.dimen.color_input_preference_text_size));
        // Titled rows get the color state list and the title paddings; untitled rows keep the edit
        // text's own color.
        if (hasTitle) {
            editText.setTextColor(this.context.getResources().
                    getColorStateList(R.color.color_input_preference_text_color));
            editText.setPaddingRelative(0, titlePaddingTop, paddingEnd, titlePaddingBottom);
        } else {
            editText.setPaddingRelative(0, noTitlePaddingTop, paddingEnd, noTitlePaddingBottom);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The field goes into the widget frame, moved there from the row it was bound to before.
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        // The parent check skips the work when the field already sits in this frame. Otherwise the
        // field is detached from its old parent first, because addView throws when a child still
        // has a parent.
        if (frame != null && editText.getParent() != frame) {
            if (editText.getParent() != null) {
                ((ViewGroup) editText.getParent()).removeView(editText);
            }
            // Drops whatever the frame held before the field goes in.
            frame.removeAllViews();
            frame.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Forces the frame visible whatever its layout state.
            frame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the base state and stores the text currently in the field, not the persisted
        // value.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.value = editText.getText().toString();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not built by this class go straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        super.onRestoreInstanceState(((SavedState) state).getSuperState());
        // The base state is restored first, then the typed text.
        editText.setText(((SavedState) state).value);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Checks the construction-time content, not the text typed later: null or empty content
        // disables dependents, as does the base rule.
        return TextUtils.isEmpty(content) || super.shouldDisableDependents();
    }

    /**
     * Carries the field text alongside the base preference state; the write order and read order
     * must match.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String value;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the base fields first, then the string, mirroring writeToParcel.
         */
        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        /**
         * The Parcelable contract requires this CREATOR to rebuild instances from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
