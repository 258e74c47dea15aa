/*
 * Inflates the README's example preference screen from XML without any fragment or list and checks
 * each Color* preference through its fields. field() reads a named field by reflection, searching
 * up the class chain. bind() inflates a preference's row, fills its widget frame and binds the
 * preference, as a list adapter would. The tests cover attribute parsing, the switch's loading on
 * click, the input's content and hint, its saved state, and its padding and text color.
 */
package com.calvofen.support.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import color.support.v7.appcompat.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: a screen with each Color* preference, inflated from XML. */
@RunWith(RobolectricTestRunner.class)
public class ColorPreferenceTest {
    private Context context;
    private PreferenceScreen screen;

    @Before
    public void inflate() {
        context = RuntimeEnvironment.getApplication();
        screen = new PreferenceManager(context).inflateFromResource(context,
                R.xml.color_preference_screen, null);
    }

    @Test
    public void eachPreferenceReadsItsAttributes() throws Exception {
        // Each row is {key, field name, expected text}. Values are compared through
        // String.valueOf, so numbers and booleans are written as text; 0xFF336699 is a negative
        // int, so it is expected as signed decimal text.
        String[][] read = {{"plain", "assignment", "Assigned"}, {"jump", "status2Text", "Off"},
                {"jump", "clickStyle", "1"}, {"mark", "markStyle", "1"},
                {"slide", "status1Text", "Middle"}, {"category", "isFirstCategory", "true"},
                {"list", "status1Text", "First"}, {"multi", "assignment", "Some"},
                {"edit", "assignment", "Text"}, {"dialog", "status1Text", "Open"},
                {"span", "assignment", "Spanned"}, {"recommended", "headerTitle", "See also"},
                {"recommended", "cardBgColor", "" + 0xFF336699}, {"recommended", "cardRadius", "8.0"}};
        for (String[] r : read) {
            // The key is the failure message, naming the preference whose attribute was wrong.
            assertEquals(r[0], r[2], String.valueOf(field(screen.findPreference(r[0]), r[1])));
        }
        assertNotNull(field(screen.findPreference("jump"), "markDrawable"));
        assertTrue(((ColorMarkPreference) screen.findPreference("mark")).isChecked());
        Preference recommended = screen.findPreference("recommended");
        View card = bind(recommended);
        // The card's background must be the very drawable held in cardStyle, since a Drawable's
        // equals compares identity.
        assertEquals(field(recommended, "cardStyle"), card.getBackground());
    }

    @Test
    public void clickStartsLoadingOnTheSwitch() throws Exception {
        ColorSwitchLoadingPreference preference = screen.findPreference("switch");
        View row = bind(preference);
        // The click starts loading instead of toggling, so the preference stays unchecked.
        preference.performClick();
        // Read by reflection from the switch widget's loading field.
        assertEquals(true, field(row.findViewById(R.id.switchWidget), "loading"));
        assertFalse(preference.isChecked());
    }

    @Test
    public void inputShowsContentAndHintAndKeepsItsText() {
        ColorInputPreference preference = screen.findPreference("input");
        EditText input = bind(preference).findViewById(android.R.id.input);
        assertEquals("Alice", input.getText().toString());
        assertEquals("Your name", input.getHint().toString());

        input.setText("Bob");
        Bundle saved = new Bundle();
        // The state goes through a real Parcel, so the saved text must survive marshalling, not
        // just sit in the Bundle object.
        preference.saveHierarchyState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // A bundle rebuilt from a parcel needs a class loader that can find the app's saved-state
        // classes.
        restored.setClassLoader(getClass().getClassLoader());
        parcel.recycle();
        // Cleared first, so the assertion proves that restoring put the text back.
        input.setText("");
        preference.restoreHierarchyState(restored);
        assertEquals("Bob", input.getText().toString());
    }

    @Test
    public void inputPaddingFollowsTitle() {
        Resources res = context.getResources();
        EditText titled = bind(screen.findPreference("input")).findViewById(android.R.id.input);
        EditText untitled = bind(screen.findPreference("input_untitled"))
                .findViewById(android.R.id.input);
        // The titled and untitled inputs must take their top padding from two different
        // dimensions.
        assertEquals(res.getDimensionPixelSize(R.dimen.color_input_edit_text_has_title_padding_top),
                titled.getPaddingTop());
        assertEquals(res.getDimensionPixelSize(R.dimen.color_input_edit_text_no_title_padding_top),
                untitled.getPaddingTop());
        assertNotEquals(titled.getPaddingTop(), untitled.getPaddingTop());
        // The text color must be the default color of the input preference's color state list.
        assertEquals(res.getColorStateList(R.color.color_input_preference_text_color, null)
                .getDefaultColor(), titled.getCurrentTextColor());
    }

    /** Inflates the preference's row as a list would and binds the preference to it. */
    private View bind(Preference preference) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(preference.getLayoutResource(), null);
        ViewGroup frame = row.findViewById(android.R.id.widget_frame);
        // The widget layout is inflated into the frame only when the row has a widget frame and
        // the preference has a widget layout.
        if (frame != null && preference.getWidgetLayoutResource() != 0) {
            inflater.inflate(preference.getWidgetLayoutResource(), frame);
        }
        // createInstanceForTests builds a holder around the row without a RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        return row;
    }

    static Object field(Object target, String name) throws ReflectiveOperationException {
        // The loop has no condition: it ends by returning the value or by rethrowing once Object
        // has been searched.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Lets private and protected fields be read.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // Only Object has a null superclass, so a name declared nowhere up to Object
                // rethrows NoSuchFieldException.
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
