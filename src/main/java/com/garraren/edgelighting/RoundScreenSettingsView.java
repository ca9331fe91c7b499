/*
 * Settings panel for the rounded screen corner overlay, in a plain-colour form and an image form.
 * It inflates its layout when attached, registers itself on every preference view, and reacts to
 * changes by refreshing, hiding or restarting the overlay. It opens a corner chooser dialog and
 * keeps a preview of the chosen corner image. It turns both switches off whenever overlay
 * permission or notification listener access is missing.
 */
package com.garraren.edgelighting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.CardCategoryPreferenceView;
import com.garraren.viewpreference.ColorPickerPreferenceView;
import com.garraren.viewpreference.PreferenceItemView;
import com.garraren.viewpreference.SeekPreferenceView;
import com.garraren.viewpreference.SwitchPreferenceView;

public class RoundScreenSettingsView extends LinearLayout implements PreferenceItemView.OnPreferenceChangeListener, View.OnClickListener{
    private static final String TAG = RoundScreenSettingsView.class.getSimpleName();
    /**
     * These views exist only after onAttachedToWindow has inflated the layout, so they stay null
     * until then.
     */
    private SwitchPreferenceView roundScreenSwitch, drawableRoundScreenSwitch;
    private SeekPreferenceView roundScreenCornerSize, drawableCornerSize, drawableCornerAlpha;
    private ColorPickerPreferenceView cornerColorPicker;
    private SharedPreferences preferences;
    private Activity activity;
    private CardCategoryPreferenceView colorCategory, drawableCategory;
    private PreferenceItemView cornerChoose;
    /**
     * Corner chooser dialog opened by onPreferenceChange; onClick dismisses it after a choice.
     */
    private AlertDialog dialog;


    /**
     * Runs only when a switch is turned off, and keeps the overlay if the other switch is still
     * on. Example: the colour switch is turned off while the image switch stays on, so the overlay
     * is refreshed rather than hidden.
     */
    private void applyRoundScreen(String preference){
        boolean applyLighting = false;

        // When one switch is turned off, keep the round screen if the other one is still on
        if (preference.equals(getContext().getString(R.string.key_round_screen))){
            applyLighting = drawableRoundScreenSwitch.isChecked();
        }else {
            applyLighting = roundScreenSwitch.isChecked();
        }

        if (applyLighting){
            FloatingWindowManager.getInstance(getContext()).refreshOverlay();
        }else {
            FloatingWindowManager.getInstance(getContext()).hideOverlay();
        }



    }
    /**
     * RequestIds.contentMode 3 hides the drawable category and 4 hides the colour category. Any
     * other value leaves both visible.
     */
    private void hideCategory(){
        switch (RequestIds.contentMode){
            case 3:{
                drawableCategory.setVisibility(GONE);
                break;
            }
            case 4:{
                colorCategory.setVisibility(GONE);
                break;
            }
        }
    }

    private void updatePreview(){
        // Reads the stored corner image name, default round_corner_default, and alpha, default 199
        // on the 0 to 255 scale.
        String cornerBackground = preferences.getString(getResources()
                .getString(R.string.key_drawable_round_screen_corner_choose_res_id_name),
                "round_corner_default");
        int cornerAlpha = preferences.getInt(
                getResources().getString(R.string.key_drawable_round_screen_corner_alpha),
                199);

        ImageView imageView = new ImageView(getContext());
        // The white backing makes the chosen alpha visible in the preview.
        imageView.setBackgroundColor(0xFFFFFFFF);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(EdgeLightingUtil.getDrawableResId(getContext(),cornerBackground));
        // The int setter applies an alpha from 0 to 255 to the image, the same range as the alpha
        // seek bar.
        imageView.setAlpha(cornerAlpha);

        // A new image view is built and handed to the chooser item on every refresh.
        cornerChoose.setPreview(imageView);

    }

    public RoundScreenSettingsView(Context context) {
        this(context,null);
    }

    public RoundScreenSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RoundScreenSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The cast requires an Activity context, because the dialogs are built with it.
        activity = (Activity) context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setOrientation(VERTICAL);
    }


    @Override
    public boolean onPreferenceChange(PreferenceItemView preferenceItemView, Object value) {
        // An item with an empty key is reported as unhandled.
        String preferenceKey = preferenceItemView.getKey();
        if (TextUtils.isEmpty(preferenceKey)) return false;
        boolean handled = false;

        if (preferenceKey.equals(getContext().getString(R.string.key_round_screen))
        ||preferenceKey.equals(getContext().getString(R.string.key_drawable_round_screen))){
            boolean isOn = (boolean) value;
            if (isOn){
                // Turning a switch on refreshes the overlay only if the permission check passes;
                // otherwise nothing changes here, though the change is still reported as handled.
                if (EdgeLightingUtil.checkPermissions(getContext())){
                    FloatingWindowManager.getInstance(getContext()).refreshOverlay();
                }
            }else{
                applyRoundScreen(preferenceKey);
            }
            handled = true;
        }else if (preferenceKey.equals(getContext().getString(R.string.key_round_screen_corner_size))
                ||preferenceKey.equals(getContext().getString(R.string.key_round_screen_corner_color))
                ||preferenceKey.equals(getContext().getString(R.string.key_drawable_round_screen_corner_size))
                ||preferenceKey.equals(getContext().getString(R.string.key_drawable_round_screen_corner_alpha))
        ){
            // Only the alpha change affects the preview image, so only that key refreshes it, once
            // the new value is stored, as the overlay does with the new values.
            if (preferenceKey.equals(getContext().getString(R.string.key_drawable_round_screen_corner_alpha))){
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPreview();
                    }
                });
            }
            // Any size, colour or alpha change restarts the round screen so the overlay picks up
            // the new value.
            EdgeLightingUtil.startRoundScreen(getContext());
            handled = true;
        }else if (preferenceKey.equals(getContext().getString(R.string.key_drawable_round_screen_corner_choose_res_id_name))){
            // The chooser opens a dialog whose view reports picks through onClick. This branch
            // leaves handled false.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            RoundScreenCornersView roundScreenCornersView = (RoundScreenCornersView) LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_corner_chooser, null);

            roundScreenCornersView.setOnclickCallback(this);

            dialog = builder.setTitle(R.string.dialog_select_your_corner_style)
                    .setView(roundScreenCornersView)
                    .create();
            dialog.show();
        }

        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach inflates the layout into this view and then looks up its children.
        LightingLog.logDebug(TAG, "onAttachedToWindow: ");
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.main_round_screen, this);

        colorCategory = (CardCategoryPreferenceView) findViewById(R.id.id_round_screen_color_category);
        drawableCategory = (CardCategoryPreferenceView) findViewById(R.id.id_round_screen_drawable_category);

        roundScreenSwitch = (SwitchPreferenceView) findViewById(R.id.id_round_screen_switch);
        drawableRoundScreenSwitch = (SwitchPreferenceView) findViewById(R.id.id_drawable_round_screen_switch);
        roundScreenCornerSize = (SeekPreferenceView) findViewById(R.id.id_round_screen_corner_size);
        drawableCornerSize = (SeekPreferenceView) findViewById(R.id.id_drawable_round_screen_corner_size);
        cornerColorPicker = (ColorPickerPreferenceView) findViewById(R.id.id_round_screen_corner_color);
        drawableCornerAlpha = (SeekPreferenceView) findViewById(R.id.id_drawable_round_screen_corner_alpha);
        cornerChoose = (PreferenceItemView) findViewById(R.id.id_drawable_round_screen_corner_choose);

        roundScreenSwitch.setOnPreferenceChangeListener(this);
        drawableRoundScreenSwitch.setOnPreferenceChangeListener(this);
        roundScreenCornerSize.setOnPreferenceChangeListener(this);
        drawableCornerSize.setOnPreferenceChangeListener(this);
        cornerColorPicker.setOnPreferenceChangeListener(this);
        drawableCornerAlpha.setOnPreferenceChangeListener(this);
        cornerChoose.setOnPreferenceChangeListener(this);

        // The corner size slider runs to 100 and the alpha slider to 255.
        drawableCornerSize.getSeekBar().getConfigBuilder().max(100.0F).build();
        drawableCornerAlpha.getSeekBar().getConfigBuilder().max(255.0F).build();

        // Categories are hidden, the preview drawn and the switches checked only after every view
        // lookup above.
        hideCategory();
        updatePreview();
        syncSwitches();
    }

    private void refreshPreview(){
        updatePreview();
    }

    @Override
    public void onClick(View view) {
        // This branch builds a local dialog that is never stored in the dialog field.
        if (view == drawableCornerAlpha){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater from = LayoutInflater.from(activity);
            View roundScreenCornersView = from.inflate(R.layout.dialog_corner_chooser, null);

            AlertDialog dialog = builder.setTitle(R.string.dialog_select_your_corner_style)
                    .setView(roundScreenCornersView)
                    .create();
            dialog.show();
        }else if (view != null){
            if (dialog.isShowing()) dialog.dismiss();
            refreshPreview();
            EdgeLightingUtil.startRoundScreen(getContext());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Switches are checked again each time focus returns, since permissions can change while
        // the window is in the background.
        if (hasWindowFocus) syncSwitches();
    }

    /**
     * Only turns switches off, never on. Failing either the overlay check or the listener check
     * unchecks both switches.
     */
    private void syncSwitches() {
        boolean canDrawOverlays = EdgeLightingUtil.canDrawOverlays(getContext());
        if (!canDrawOverlays){
            roundScreenSwitch.setChecked(false);
            drawableRoundScreenSwitch.setChecked(false);
        }

        boolean notificationListenerEnabled = EdgeLightingUtil.isNotificationListenerEnabled(getContext());
        if (!notificationListenerEnabled){
            roundScreenSwitch.setChecked(false);
            drawableRoundScreenSwitch.setChecked(false);
        }
    }
}
