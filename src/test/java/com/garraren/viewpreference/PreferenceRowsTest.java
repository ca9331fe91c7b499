/*
 * Checks the viewpreference library's views on their own, built from attribute sets on a plain
 * activity rather than from a layout. The switch, seek and colour rows write their default to the
 * default shared preferences when the key is missing, show a value that is already stored, and
 * store a new value only when their change listener returns true. A category is measured and laid
 * out by hand to check when its divider shows, and the app's main layout is inflated to check how
 * fold cards nest their rows and collapse.
 */
package com.garraren.viewpreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preference rows, categories and cards of the library. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceRowsTest {
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Returns false, so every change is rejected.
     */
    private final PreferenceItemView.OnPreferenceChangeListener refuse = (view, value) -> false;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private AttributeSet attrs(String key, String defaultValue) {
        // Every row gets a key, a default given as text that each row parses for itself, and a
        // title.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.Key, key)
                .addAttribute(R.attr.DefaultValue, defaultValue).addAttribute(R.attr.Title, "Row").build();
    }

    @Test
    public void switchRowStoresItsDefaultAndKeepsItsValueWhenRefused() {
        // Building the row is enough to write its default, since nothing was stored under the key.
        SwitchPreferenceView row = new SwitchPreferenceView(activity, attrs("switch_key", "true"));
        assertTrue(prefs.getBoolean("switch_key", false));
        assertTrue(row.isChecked());

        row.setOnPreferenceChangeListener(refuse);
        // A refused click leaves both the switch and the stored value unchanged.
        row.performClick();
        assertTrue(row.isChecked());
        assertTrue(prefs.getBoolean("switch_key", false));

        // With no listener the change goes through.
        row.setOnPreferenceChangeListener(null);
        row.performClick();
        assertFalse(row.isChecked());
        assertFalse(prefs.getBoolean("switch_key", true));
        // The summary changes to the library's "off" text.
        assertEquals(activity.getString(Strings.off), ((TextView) row.findViewById(Id.id_pre_summary)).getText());
    }

    @Test
    public void seekRowStoresItsDefaultReadsItsValueAndKeepsItWhenRefused() {
        SeekPreferenceView fresh = new SeekPreferenceView(activity, attrs("seek_fresh", "7"));
        assertEquals(7, prefs.getInt("seek_fresh", -1));
        assertEquals(7, fresh.getValue());

        // A stored value wins over the default when the row is built.
        prefs.edit().putInt("seek_key", 9).commit();
        SeekPreferenceView row = new SeekPreferenceView(activity, attrs("seek_key", "7"));
        assertEquals(9, row.getValue());
        row.setOnPreferenceChangeListener(refuse);
        // Calls the seek bar callback directly as if the user had moved to 40; since it is
        // refused, both the stored value and the summary stay at 9.
        row.onProgressChanged(row.getSeekBar(), 40, 40f, true);
        assertEquals(9, prefs.getInt("seek_key", -1));
        assertEquals("9", ((TextView) row.findViewById(Id.id_pre_summary)).getText().toString());
    }

    @Test
    public void colourRowShowsItsStoredColourAndStoresOnlyWhatItsListenerAccepts() {
        prefs.edit().putInt("colour_key", 0xFF123456).commit();
        // The stored colour wins over the default given in the attributes.
        ColorPickerPreferenceView row = new ColorPickerPreferenceView(activity, attrs("colour_key", "#FF000000"));
        ViewGroup preview = row.findViewById(Id.id_pre_preview);
        assertEquals(0xFF123456, ((ColorDrawable) preview.getChildAt(0).getBackground()).getColor());

        // Refused first, then accepted, on the same row and preview, so the second pass also shows
        // the preview updating.
        for (boolean accepted : new boolean[]{false, true}) {
            row.setOnPreferenceChangeListener((view, value) -> accepted);
            row.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("#FFFF0000");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs work the dialog posted before the stored value and the preview are read.
            shadowOf(Looper.getMainLooper()).idle();
            int expected = accepted ? 0xFFFF0000 : 0xFF123456;
            assertEquals(expected, prefs.getInt("colour_key", 0));
            assertEquals(expected, ((ColorDrawable) preview.getChildAt(0).getBackground()).getColor());
        }
    }


    private View dividerOf(String title, int rowVisibility) {
        // Null attributes give a category with no title.
        AttributeSet attrs = title == null ? null : Robolectric.buildAttributeSet().addAttribute(R.attr.Title, title).build();
        PreferenceCategoryView category = new PreferenceCategoryView(activity, attrs);
        View row = new View(activity);
        row.setVisibility(rowVisibility);
        category.addView(row, new ViewGroup.LayoutParams(100, 40));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(category);
        // The divider's visibility is checked only after a full measure and layout pass at a width
        // of 300.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        parent.layout(0, 0, 300, 600);
        return category.findViewById(Id.id_pre_category_divider);
    }

    @Test
    public void categoryShowsItsDividerOnlyWithATitleAndAVisibleRow() {
        // The divider shows only when there is a title and a visible row; without either it is
        // gone.
        assertEquals(View.VISIBLE, dividerOf("Title", View.VISIBLE).getVisibility());
        assertEquals(View.GONE, dividerOf("Title", View.GONE).getVisibility());
        assertEquals(View.GONE, dividerOf(null, View.VISIBLE).getVisibility());
    }

    @Test
    public void cardsTakeTheirDeclaredRowsAndFoldCardsKeepTheirFlagAndIcon() {
        // Inflated with no parent; the app's main page holds library cards and rows.
        ViewGroup page = (ViewGroup) LayoutInflater.from(activity)
                .inflate(com.garraren.edgelighting.edgelighting.R.layout.activity_edge_lighting, null);
        CardCategoryFoldPreferenceView fold = page.findViewById(com.garraren.edgelighting.edgelighting.R.id.id_category_usage);
        View row = page.findViewById(com.garraren.edgelighting.edgelighting.R.id.id_permission_admin);
        assertTrue(row.getParent() instanceof PreferenceCategoryView);
        // The row's category sits two levels below the fold card.
        assertSame(fold, row.getParent().getParent().getParent());

        View icon = fold.findViewById(Id.id_pre_category_extend);
        // The fold starts expanded with its expand icon showing, and collapsing it hides the icon.
        assertTrue(fold.isExpanded());
        assertEquals(View.VISIBLE, icon.getVisibility());
        fold.setExpanded(false);
        assertFalse(fold.isExpanded());
        assertEquals(View.GONE, icon.getVisibility());
    }
}
