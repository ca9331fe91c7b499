/*
 * Stand-in for the BubbleSeekBar library (com.xw.repo:bubbleseekbar), which no registry here
 * serves: a plain android.widget.SeekBar with just the members this app calls.
 */
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private OnProgressChangedListener listener;
    /** The progress last set or dragged to, kept while the maximum is still below it. */
    private int progress;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        super.setOnSeekBarChangeListener(this);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        super.setProgress(progress);
    }

    /**
     * A builder of the bar's settings: {@code max(float)} sets the maximum, {@code build()} applies
     * it.
     */
    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder();
    }

    public class ConfigBuilder {
        private float max = getMax();

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        /**
         * Only the maximum is applied and the minimum stays 0, whereas the library's builder sets
         * many more options.
         */
        public void build() {
            setMax((int) max);
            setProgress(progress);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only a user's drag is reported; progress set in code is not.
        if (fromUser) {
            this.progress = progress;
        }
        if (fromUser && listener != null) {
            // progressFloat is just the integer progress here, whereas the library can report
            // fractional values.
            listener.onProgressChanged(this, progress, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.getProgressOnActionUp(this, getProgress(), getProgress());
            listener.getProgressOnFinally(this, getProgress(), getProgress(), true);
        }
    }
}
