/*
 * Switch preference whose row click starts a loading animation on the switch instead of toggling
 * at once. The checked state changes when the switch itself reports a change. That change passes
 * through the change listener and, if accepted, is committed with setChecked. setChecked also
 * notifies a change so the row rebinds. switchView is only set once a bind has happened.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import color.support.v7.appcompat.R;

import com.calvofen.support.widget.ColorSwitch;

/**
 * A {@link SwitchPreferenceCompat} that provides a two-state toggleable option.
 */
public class ColorSwitchLoadingPreference extends SwitchPreferenceCompat {


    private boolean showDivider = true;
    private Drawable dividerDrawable;
    private boolean enableClickSpan;
    // Switch.
    private ColorSwitch switchView;
    /**
     * One listener instance reused on every bind.
     */
    private final CheckedChangeListener checkedChangeListener = new CheckedChangeListener();

    public ColorSwitchLoadingPreference(Context context) {
        this(context, null);
    }

    public ColorSwitchLoadingPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.colorSwitchLoadPreferenceStyle);
    }

    public ColorSwitchLoadingPreference(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }
    public ColorSwitchLoadingPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle);
        // The widget layout must hold a ColorSwitch with id switchWidget, since onBindViewHolder
        // casts to it.
        setWidgetLayoutResource(R.layout.color_switch_loading_widget);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorPreference, defStyle, 0);
        showDivider = a.getBoolean(R.styleable.ColorPreference_colorShowDivider, showDivider);
        dividerDrawable = a.getDrawable(R.styleable.ColorPreference_colorDividerDrawable);
        enableClickSpan = a.getBoolean(R.styleable.ColorPreference_colorEnalbeClickSpan, false);
        a.recycle();
    }

    @Override
    protected void onClick() {
        // With no super call, a row click never flips the checked state here; before the first
        // bind switchView is null and the click does nothing.
        if (switchView != null) {
            switchView.setShouldPlaySound(true);
            switchView.setTactileFeedbackEnabled(true);
            switchView.startLoading();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Refreshed on each bind so onClick targets the switch of the row bound most recently.
        switchView = (ColorSwitch) holder.findViewById(R.id.switchWidget);
        // Routes the switch's own toggles through the listener check below.
        switchView.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Rebinds even an unchanged state, so the switch ends its loading.
        notifyChanged();
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!notifyChangeListener(isChecked)) {
                // Listener didn't like it, change it back.
                // CompoundButton will make sure we don't recurse.
                buttonView.setChecked(!isChecked);
                return;
            }
            // Accepted: stores the state and rebinds through the overridden setChecked.
            ColorSwitchLoadingPreference.this.setChecked(isChecked);
        }
    }
    /**
     * With no listener the change counts as accepted; otherwise the listener's verdict decides.
     */
    private boolean notifyChangeListener(Object newValue) {
        return getOnPreferenceChangeListener() == null
                || getOnPreferenceChangeListener().onPreferenceChange(this, newValue);
    }
}
