/*
 * Drives the round screen page of MainScrollingActivity in content modes 2 to 4 and checks that
 * its switches, seek rows, colour dialog and corner chooser update the FloatingWindowManager
 * corner overlay. open() stores the content mode in a static before building the activity, so the
 * mode has to be chosen before each open. Frames run while the activity is set up and are paused
 * afterwards, so later time only passes through TestSupport.elapse. The overlay is looked up
 * through the shadow window manager, so a test sees exactly what is attached, and private flags
 * are read by reflection.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.Id;
import com.garraren.viewpreference.SeekPreferenceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The round screen page (content modes 2, 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class RoundScreenPageTest {
    private MainScrollingActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    private void open(int contentMode) {
        // The activity reads this static while it builds, so it must be set before buildActivity.
        RequestIds.contentMode = contentMode;
        // Unpauses frames so the page's setup frames run; they are paused again right after setup.
        ShadowChoreographer.setPaused(false);
        activity = Robolectric.buildActivity(MainScrollingActivity.class).setup().get();
        TestSupport.pauseFrames();
    }

    private Switch switchOf(int rowId) {
        // Each row is a library preference view, and its switch carries the library's shared id.
        return activity.findViewById(rowId).findViewById(Id.id_pre_switch);
    }

    private FloatingWindowManager overlay() {
        return FloatingWindowManager.getInstance(activity);
    }

    /** The corner overlay as the window manager holds it, or null. */
    static FloatingWindowManager.RoundCornerView overlayView() {
        // The shadow window manager lists every view currently added to the window service.
        ShadowWindowManagerImpl windows = Shadow.extract(TestSupport.app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof FloatingWindowManager.RoundCornerView) {
                return (FloatingWindowManager.RoundCornerView) view;
            }
        }
        // Null when no corner overlay is attached, which the tests treat as the overlay having
        // been removed.
        return null;
    }

    @Test
    public void switchesShowTheOverlayAndRemoveItOnlyWhenBothAreOff() {
        TestSupport.grantPermissions(true);
        open(2);
        // Turning on the colour switch adds the overlay; the 100 ms that follow let it attach.
        TestSupport.tap(switchOf(R.id.id_round_screen_switch));
        TestSupport.elapse(100);
        FloatingWindowManager.RoundCornerView view = overlayView();
        assertTrue(view.isAttachedToWindow());
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "roundScreenEnabled"));
        // With the drawable switch on, turning the colour switch off keeps the overlay attached
        // and changes only its flags.
        TestSupport.tap(switchOf(R.id.id_drawable_round_screen_switch));
        TestSupport.tap(switchOf(R.id.id_round_screen_switch));
        TestSupport.elapse(100);
        assertTrue(view.isAttachedToWindow());
        assertFalse(ReflectionHelpers.<Boolean>getField(view, "roundScreenEnabled"));
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "drawableRoundScreenEnabled"));
        // Once both switches are off, the overlay is removed from the window manager.
        TestSupport.tap(switchOf(R.id.id_drawable_round_screen_switch));
        TestSupport.elapse(100);
        assertEquals(null, overlayView());
    }

    @Test
    public void withoutPermissionsTheSwitchesStayOffAndTheSettingsOpen() {
        // No permissions are granted, so tapping the switch opens notification listener settings
        // instead of turning it on.
        open(2);
        TestSupport.tap(switchOf(R.id.id_round_screen_switch));
        TestSupport.elapse(100);
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        // Simulates coming back from settings; access is still missing, so the switch stays
        // unchecked.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        assertFalse(switchOf(R.id.id_round_screen_switch).isChecked());
    }

    @Test
    public void sizeColourAndAlphaChangesRefreshTheOverlayAndAlphaThePreview() {
        TestSupport.grantPermissions(true);
        open(2);
        SeekPreferenceView alpha = activity.findViewById(R.id.id_drawable_round_screen_corner_alpha);
        // The alpha row shows its default of 199 and has already written it to preferences before
        // anything is tapped.
        assertEquals(199, alpha.getValue());
        assertEquals(199, prefs.getInt(TestSupport.key(R.string.key_drawable_round_screen_corner_alpha), -1));
        TestSupport.tap(switchOf(R.id.id_round_screen_switch));
        TestSupport.tap(switchOf(R.id.id_drawable_round_screen_switch));
        TestSupport.elapse(100);
        FloatingWindowManager.RoundCornerView view = overlayView();

        // Size and alpha are set by real touches; TestSupport.drag turns each value into a
        // position on the bar.
        TestSupport.drag(activity.findViewById(R.id.id_round_screen_corner_size), 50);
        TestSupport.drag(alpha, 120);
        activity.findViewById(R.id.id_round_screen_corner_color).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("#FFFF0000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.elapse(100);
        assertEquals(50f, view.cornerSize, 0.01);
        assertEquals(120, view.cornerAlpha);
        assertEquals(Color.RED, view.cornerColor);
        // The corner chooser row's preview follows the alpha value too, not only the overlay.
        ImageView preview = (ImageView) ((ViewGroup) activity.findViewById(R.id.id_drawable_round_screen_corner_choose)
                .findViewById(Id.id_pre_preview)).getChildAt(0);
        assertEquals(120, preview.getImageAlpha());
    }

    @Test
    public void cornerChooserListsTheCornerImagesAndStoresThePickByName() {
        TestSupport.grantPermissions(true);
        // The drawable switch is stored as on before the page opens, and showOverlay is called
        // directly, so the overlay exists without tapping.
        prefs.edit().putBoolean(TestSupport.key(R.string.key_drawable_round_screen), true).commit();
        open(2);
        overlay().showOverlay();
        activity.findViewById(R.id.id_drawable_round_screen_corner_choose).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Gives the chooser dialog time to fill its container with corner images.
        TestSupport.elapse(200);
        List<ImageView> corners = new ArrayList<>();
        collect(dialog.findViewById(R.id.id_drawable_round_screen_corner_container), corners);
        // Sixteen corner images, each tagged with its drawable's name.
        assertEquals(16, corners.size());
        ImageView pick = corners.get(4);
        assertTrue(((String) pick.getTag()).startsWith("round_corner_"));
        pick.performClick();
        TestSupport.elapse(100);

        // One click closes the dialog and passes the picked name to preferences and to the overlay
        // alike.
        assertFalse(dialog.isShowing());
        assertEquals(pick.getTag(), prefs.getString(TestSupport.key(R.string.key_drawable_round_screen_corner_choose_res_id_name), null));
        assertEquals(pick.getTag(), overlayView().cornerDrawableName);
        ImageView preview = (ImageView) ((ViewGroup) activity.findViewById(R.id.id_drawable_round_screen_corner_choose)
                .findViewById(Id.id_pre_preview)).getChildAt(0);
        // The preview shows the drawable that the stored name resolves to.
        assertEquals(EdgeLightingUtil.getDrawableResId(activity, (String) pick.getTag()), shadowOf(preview.getDrawable()).getCreatedFromResId());
    }

    /**
     * Depth-first walk that collects image views in layout order, so list indexes follow the
     * dialog's order.
     */
    private static void collect(View view, List<ImageView> images) {
        if (view instanceof ImageView) {
            images.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), images);
            }
        }
    }

    @Test
    public void contentModesThreeAndFourHideOneCategoryEach() {
        // Mode 3 hides the drawable category and mode 4 the colour category; each open builds a
        // new activity with the newly set mode.
        open(3);
        assertEquals(View.GONE, activity.findViewById(R.id.id_round_screen_drawable_category).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_round_screen_color_category).getVisibility());
        open(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_round_screen_drawable_category).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.id_round_screen_color_category).getVisibility());
    }
}
