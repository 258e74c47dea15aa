/*
 * Preference drawn as a card with a header title. The constructor resolves a corner radius, a
 * background color and a title from attributes, falling back to resources when any is missing. It
 * builds one CardBackground from the radius and color. Each bind applies that background and the
 * title to the bound row.
 */
package com.calvofen.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import color.support.v7.appcompat.R;

public class ColorRecommendedPreference extends Preference {

    private String headerTitle;
    private int cardBgColor;
    private float cardRadius;
    /**
     * Built once from the radius and color and then set on each bound row.
     */
    private CardBackground cardStyle;

    public ColorRecommendedPreference(Context context) {
        this(context, null);
    }

    public ColorRecommendedPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.colorRecommendedPreferenceStyle);
    }

    public ColorRecommendedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ColorRecommendedPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // The layout must contain a TextView with id recommended_header_title, which
        // onBindViewHolder casts and fills.
        setLayoutResource(R.layout.color_recommended_preference_layout);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ColorRecommendedPreference, defStyleAttr, 0);

        // getDimension keeps fractional pixels, which suits the float radius.
        cardRadius = a.getDimension(R.styleable.ColorRecommendedPreference_recommendedCardBgRadius,
                getContext().getResources().getDimension(R.dimen.recommended_preference_list_card_radius));
        // The color resource is the fallback when the attribute is missing.
        cardBgColor = a.getColor(R.styleable.ColorRecommendedPreference_recommendedCardBgColor,
                getContext().getResources().getColor(R.color.bottom_recommended_recycler_view_bg));
        cardStyle = new CardBackground(cardRadius, cardBgColor);

        headerTitle = a.getString(R.styleable.ColorRecommendedPreference_recommendedHeaderTitle);

        // getString yields null when the attribute is absent, so the string resource fills in.
        if (headerTitle == null) {
            headerTitle = getContext().getResources()
                    .getString(R.string.bottom_recommended_header_title);
        }

        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Sets the background on the row's root view before the title text is filled in.
        holder.itemView.setBackground(cardStyle);
        ((TextView) holder.findViewById(R.id.recommended_header_title)).setText(headerTitle);
    }
}
