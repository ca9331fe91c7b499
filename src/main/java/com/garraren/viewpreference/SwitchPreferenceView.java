/*
 * Settings row with a Switch that stores a boolean under the row's key and shows an on or off
 * label as its summary. syncWithPreferences loads the stored value or, if none exists, offers the
 * DefaultValue attribute (false if absent) to onCheckedChanged. Changes from pressing the switch
 * or clicking the row pass through notifyPreferenceChange. An accepted change is stored, and a
 * refused one sets the switch to the opposite value. setChecked always writes the value it is
 * given.
 */
package com.garraren.viewpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SwitchPreferenceView extends PreferenceItemView implements CompoundButton.OnCheckedChangeListener {

    private Switch switchView;
    private boolean defaultValue;

    public SwitchPreferenceView(Context context) {
        super(context);
        init(context, null);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(attrs);

        this.switchView = (Switch) findViewById(Id.id_pre_switch);
        this.switchView.setVisibility(View.VISIBLE);

        syncWithPreferences();
        setSummary(this.isChecked() ? this.context.getString(Strings.on) : this.context.getString(Strings.off));
        setOnClickListener(this);
    }

    private boolean readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceItemView);
        defaultValue = typedArray.getBoolean(R.styleable.PreferenceItemView_DefaultValue, false);
        typedArray.recycle();
        return defaultValue;
    }

    @Override
    public void syncWithPreferences() {
        this.switchView.setOnCheckedChangeListener(null);
        if (getKey() != null) {
            if (this.sharedPreferences.contains(getKey())) {
                // setChecked also writes the loaded value back under the same key.
                this.setChecked(this.sharedPreferences.getBoolean(getKey(), false));
            } else {
                // onCheckedChanged returns early unless the source is pressed, so the switch is
                // marked pressed for this one call.
                this.switchView.setPressed(true);
                this.onCheckedChanged(this.switchView, this.defaultValue);
                this.switchView.setPressed(false);
                // A refused default is turned over by onCheckedChanged; the default is kept.
                if (this.isChecked() != this.defaultValue) this.setChecked(this.defaultValue);
            }
        }
        this.switchView.setOnCheckedChangeListener(this);
    }

    public boolean isChecked() {
        return this.switchView.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A switch that is not pressed is ignored as a source, which filters out changes made by
        // setChecked. A null source comes from the row's onClick.
        if (buttonView != null && !buttonView.isPressed()) {
            return;
        }
        if (notifyPreferenceChange(this, isChecked)) {
            editor.putBoolean(getKey(), isChecked);
            commitEditor(editor);
            setChecked(isChecked);
        } else {
            // Refused: the switch is set to the opposite value, and setChecked stores that too. If
            // turning the switch on is refused, it ends off with false stored.
            setChecked(!isChecked);
        }
    }

    @Override
    public void onClick(View buttonView) {
        // A row click proposes the opposite of the current state, so a switch that is off proposes
        // true.
        onCheckedChanged(null, !this.switchView.isChecked());
    }

    public void setChecked(boolean checked) {
        this.switchView.setChecked(checked);
        this.setSummary(this.context.getString(checked ? Strings.on : Strings.off));
        // Each call writes the value under the key, including calls that only restore the switch
        // after a refusal.
        this.editor.putBoolean(this.getKey(), checked);
        this.commitEditor(this.editor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.switchView.setEnabled(enabled);
    }

}
