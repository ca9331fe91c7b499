/*
 * Keeps one colour int in step between the shared preferences, a swatch view and an edit dialog.
 * Construction reads the default colour from the XML attributes, installs the swatch as the row's
 * preview and loads the stored value. A click on the row opens a text dialog prefilled with the
 * current colour. onColorChosen parses the entry, asks the change listener, and only then writes
 * and repaints, so the color field always matches what the swatch shows.
 */
package com.garraren.viewpreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Row whose value is a colour int stored under its key. A click opens a dialog that takes the
 * colour as #AARRGGBB (or #RRGGBB); the row's preview shows the colour.
 */
public class ColorPickerPreferenceView extends PreferenceItemView {

    /**
     * Comes from the DefaultValue attribute, or black when the attribute gives none; it is used
     * whenever the key is null or nothing is stored yet.
     */
    private int defaultValue;
    /**
     * Last colour painted on the swatch; the dialog's starting text is built from it.
     */
    private int color;
    private View swatch;

    public ColorPickerPreferenceView(Context context) {
        super(context);
        init(null);
    }

    public ColorPickerPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ColorPickerPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ColorPickerPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceItemView);
        defaultValue = typedArray.getColor(R.styleable.PreferenceItemView_DefaultValue, Color.BLACK);
        typedArray.recycle();
        // The swatch must exist before syncWithPreferences runs, because setColor paints it.
        swatch = new View(getContext());
        setPreview(swatch);
        syncWithPreferences();
    }

    /**
     * Shows the stored colour, or the default while nothing is stored; nothing is written here.
     */
    @Override
    public void syncWithPreferences() {
        setColor(getKey() != null ? sharedPreferences.getInt(getKey(), defaultValue) : defaultValue);
    }

    private void setColor(int color) {
        this.color = color;
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the row itself open the dialog; clicks from any other view are ignored.
        if (this != view) return;
        final EditText input = new EditText(getContext());
        input.setSingleLine();
        // Eight uppercase hex digits with alpha first, e.g. opaque red 0xFFFF0000 becomes
        // #FFFF0000, which Color.parseColor reads back unchanged.
        input.setText(String.format("#%08X", color));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_color_picker)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed so spaces typed around the code do not make parsing fail.
                        onColorChosen(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A text that is no colour is refused with a message. A colour is offered to the listener
     * first and stored and shown only when accepted.
     */
    private void onColorChosen(String text) {
        int chosen;
        try {
            chosen = Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            Toast.makeText(getContext().getApplicationContext(), R.string.toast_invalid_color, Toast.LENGTH_LONG).show();
            // On a bad entry nothing is stored or repainted, so the previous colour stays.
            return;
        }
        // A false from the listener vetoes the change, and both the preference and the swatch keep
        // the old colour.
        if (notifyPreferenceChange(this, chosen)) {
            editor.putInt(getKey(), chosen);
            commitEditor(editor);
            setColor(chosen);
        }
    }
}
