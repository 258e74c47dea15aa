/*
 * Runs the preference screen inside a real PreferenceFragmentCompat added to an AppCompatActivity,
 * so its RecyclerView inflates and lays out the rows. open() sets up a fresh Host before each
 * test. fragment() finds the Screen in the content view, and row() returns the laid-out item view
 * for a key. Tests click rows, idle the main looper so posted work runs, then check dialogs, saved
 * values, check marks, layout geometry and the switch's loading state. One test recreates the
 * activity and checks that typed text survives.
 */
package com.calvofen.support.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import color.support.v7.appcompat.R;

import com.calvofen.support.widget.ColorSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The README's host: the example screen in a PreferenceFragmentCompat of an AppCompatActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ColorPreferenceFragmentTest {
    private ActivityController<Host> controller;

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme must be in place before super.onCreate so the AppCompat and
            // preference views can inflate.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // Only on first creation: after recreate() the fragment manager restores the Screen
            // itself, and adding another would stack two fragments in the content view.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new Screen()).commitNow();
            }
        }
    }

    public static class Screen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.color_preference_screen, rootKey);
        }
    }

    @Before
    public void open() {
        // setup() moves the activity through create, start, resume and visible, so the fragment's
        // list is laid out before each test.
        controller = Robolectric.buildActivity(Host.class).setup();
    }

    @Test
    public void listPreferenceOpensItsDialogAndSavesAChoice() {
        ColorListPreference list = fragment().findPreference("list");
        row("list").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // The click at position 1 picks the second entry, whose stored value is expected to be
        // "2".
        assertEquals("2", list.getValue());
    }

    @Test
    public void rowsTakeAndroidxStylesAndTheMarkShows() {
        for (String key : new String[] {"jump", "mark", "slide", "switch"}) {
            // The key is the failure message, naming the preference that did not get the androidx
            // preference_material row layout.
            assertEquals(key, R.layout.preference_material,
                    fragment().findPreference(key).getLayoutResource());
        }
        // The mark starts checked from the XML, and one click must clear it.
        assertTrue(((CheckBox) row("mark").findViewById(android.R.id.checkbox)).isChecked());
        row("mark").performClick();
        idle();
        // row() is called again so the check reads the view bound after the click.
        assertFalse(((CheckBox) row("mark").findViewById(android.R.id.checkbox)).isChecked());
    }

    @Test
    public void inputFieldSitsUnderItsTitleAcrossTheRowAndKeepsItsText() {
        View row = row("input");
        View title = row.findViewById(android.R.id.title);
        EditText field = row.findViewById(android.R.id.input);
        // The field's top is at or below the bottom of the title, so the input sits under the
        // title.
        assertTrue(top(field) >= top(title) + title.getHeight());
        // The field spans the row minus only the row's start padding.
        assertEquals(row.getWidth() - row.getPaddingStart(), field.getWidth());
        // The untitled variant must be just as wide as the titled one.
        assertEquals(field.getWidth(), row("input_untitled").findViewById(android.R.id.input).getWidth());

        field.setText("Bob");
        // recreate() saves and restores the instance state, so the typed "Bob" can only come back
        // through the restored view hierarchy.
        controller.recreate();
        idle();
        assertEquals("Bob", ((EditText) row("input").findViewById(android.R.id.input)).getText().toString());
    }

    @Test
    public void switchRowShowsLoadingUntilTheCheckedStateIsSet() {
        ColorSwitchLoadingPreference preference = fragment().findPreference("switch");
        row("switch").performClick();
        // A non-null foreground on the switch widget marks the loading state right after the
        // click.
        assertNotNull(((ColorSwitch) row("switch").findViewById(R.id.switchWidget)).getForeground());
        // Setting the checked state ends loading, and the foreground is cleared once the looper
        // has run.
        preference.setChecked(false);
        idle();
        assertNull(((ColorSwitch) row("switch").findViewById(R.id.switchWidget)).getForeground());

        // A ColorSwitch outside any preference, used to check how touch behaves while loading.
        ColorSwitch loose = new ColorSwitch(controller.get());
        controller.get().addContentView(loose, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loose.startLoading();
        idle();
        long now = SystemClock.uptimeMillis();
        // A down and up tap at (1, 1) while the switch is loading must leave it unchecked.
        loose.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        loose.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertFalse(loose.isChecked());
    }

    private PreferenceFragmentCompat fragment() {
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /** The laid-out row of the preference with this key. */
    private View row(String key) {
        RecyclerView list = fragment().getListView();
        // The adapter implements PreferencePositionCallback, which maps a key to its adapter
        // position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(key);
        // The holder is null, and this line throws, for a row that is not laid out; the h2000dp
        // qualifier makes the window tall enough for every row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Index 1 holds the y coordinate in window space.
        return location[1];
    }

    private static void idle() {
        // Runs everything posted to the main looper, such as click handlers and dialog display.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
