/*
 * Settings row with a BubbleSeekBar that stores an int under the row's key and shows the value as
 * its summary. After the base class builds the row, init reads DefaultValue (1 if absent), finds
 * the seek bar and calls syncWithPreferences. That loads the stored value or, when nothing is
 * stored yet, sends the default through onProgressChanged. Every progress change goes through
 * notifyPreferenceChange; an accepted one updates both the summary and the stored value.
 */
package com.garraren.viewpreference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xw.repo.BubbleSeekBar;

public class SeekPreferenceView extends PreferenceItemView implements BubbleSeekBar.OnProgressChangedListener {

    private static final String TAG = SeekPreferenceView.class.getSimpleName();

    private BubbleSeekBar seekBar;
    private int defaultValue;

    public SeekPreferenceView(Context context) {
        super(context);
        init(context, null);
    }

    public SeekPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SeekPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        readAttributes(attrs);

        this.seekBar = (BubbleSeekBar) findViewById(Id.id_pre_seek_bar);
        this.seekBar.setVisibility(View.VISIBLE);
        syncWithPreferences();
        // Shows the stored value, or the default when nothing is stored, as the summary.
        this.setSummary(String.valueOf((sharedPreferences.getInt(getKey(), defaultValue))));


    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceItemView);
        // DefaultValue is read from the same styleable as the base row; 1 is used when it is
        // absent.
        defaultValue = typedArray.getInt(R.styleable.PreferenceItemView_DefaultValue, 1);
        typedArray.recycle();
    }

    @Override
    public void syncWithPreferences() {
        // The listener is detached while the bar is set from storage, so progress set here does
        // not reach onProgressChanged through it. It is attached again at the end.
        this.seekBar.setOnProgressChangedListener(null);
        if (getKey() != null) {
            if (this.sharedPreferences.contains(getKey())) {
                int value = this.sharedPreferences.getInt(getKey(), this.defaultValue);
                this.seekBar.setProgress(value);
                this.setSummary(String.valueOf(value));
            } else {
                this.seekBar.setProgress(this.defaultValue);
                // With nothing stored, the default is sent through onProgressChanged directly, so
                // the listener may refuse it and an accepted default is written. With DefaultValue
                // 1, the first showing stores 1.
                this.onProgressChanged(this.seekBar, this.defaultValue, 0.0f, false);
            }
        }
        this.seekBar.setOnProgressChangedListener(this);
    }

    @Override
    public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat) {

    }

    @Override
    public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
        Log.d(TAG, "onProgressChanged: ");
        // A refused change leaves the summary and storage as they were, while the bar itself keeps
        // its new position.
        if (notifyPreferenceChange(this, progress)) {
            this.setSummary(String.valueOf(progress));
            editor.putInt(getKey(), progress);
            commitEditor(editor);
        }
    }

    @Override
    public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

    }

    public BubbleSeekBar getSeekBar() {
        return seekBar;
    }

    public int getValue() {
        // Returns the bar's position, which can differ from the stored value after a refused
        // change.
        return seekBar.getProgress();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }
}
