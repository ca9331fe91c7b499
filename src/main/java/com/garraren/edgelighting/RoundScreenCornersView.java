/*
 * Shows a selectable grid of round-corner drawables and stores the user's choice. onFinishInflate
 * finds the container and sizes cells in density-scaled pixels. It then waits for the container's
 * first layout change, when the width is known, to build the columns with getCorners. A tap saves
 * the drawable's resource name to default SharedPreferences and forwards the click to the callback
 * set through setOnclickCallback.
 */
package com.garraren.edgelighting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garraren.edgelighting.edgelighting.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class RoundScreenCornersView extends LinearLayout implements View.OnClickListener {
    private String TAG = RoundScreenCornersView.class.getSimpleName();

    private SharedPreferences prefs;
    private DisplayMetrics displayMetrics;
    private LinearLayout cornerContainer;
    private int containerWidth;
    private int cornerSize;
    private int cornerMargin;
    private ArrayList<String> cornerResNames = new ArrayList<>();
    private ArrayList<LinearLayout> cornerLayouts = new ArrayList<LinearLayout>();
    private OnLayoutChangeListener layoutChangeListener;
    private OnClickListener clickCallback;

    public RoundScreenCornersView(Context context) {
        super(context);
    }

    public RoundScreenCornersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundScreenCornersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundScreenCornersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void getCorners() {
        // Every declared field of DrawableRes whose name contains "round_corner_" is listed.
        // Reflection gives no set order, so the grid follows whatever order it returns.
        Field[] drawableFields = DrawableRes.class.getDeclaredFields();

        for (Field field : drawableFields) {
            if (field.getName().contains("round_corner_")) {
                cornerResNames.add(field.getName());
            }
        }

        // Example: at density 2 a cell is 160 + 2 × 16 = 192 px, so a 1080 px width gives 5
        // columns. A width under one cell gives 0, and no images are added.
        int colCount = containerWidth / (cornerSize + 2 * cornerMargin);
        for (int i = 0; i < colCount; i++) {
            LinearLayout.LayoutParams cornerContainerLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout cornerLayout = new LinearLayout(getContext());
            cornerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            cornerLayout.setLayoutParams(cornerContainerLayoutParams);
            cornerLayout.setOrientation(LinearLayout.VERTICAL);
            cornerLayouts.add(cornerLayout);

            cornerContainer.addView(cornerLayout);
        }

        if (colCount > 0) {
            int colIndex = 0;
            for (String resName : cornerResNames) {
                LinearLayout.LayoutParams cornerLayoutParams = new LinearLayout.LayoutParams(cornerSize, cornerSize);
                cornerLayoutParams.setMargins(cornerMargin, cornerMargin, cornerMargin, cornerMargin);
                ImageView cornerImageView = new ImageView(getContext());
                cornerImageView.setLayoutParams(cornerLayoutParams);
                cornerImageView.setImageResource(EdgeLightingUtil.getDrawableResId(getContext(), resName));
                // The resource name is kept as the tag, which onClick saves.
                cornerImageView.setTag(resName);
                cornerImageView.setOnClickListener(this);

                // Names are dealt round-robin, the i-th going to column i % colCount. With 5
                // columns, the sixth image starts a second row in the first column.
                cornerLayouts.get(colIndex++ % colCount).addView(cornerImageView);
            }
        }
    }

    @Override
    public void onClick(View v) {//保存点击的角效
        if (v != null) {
            // commit writes synchronously. The stored value is the tag string set in getCorners.
            prefs.edit().putString(getResources().getString(R.string.key_drawable_round_screen_corner_choose_res_id_name), (String) v.getTag()).commit();
            // The callback is optional and runs after the choice is saved.
            if (clickCallback != null) {
                clickCallback.onClick(v);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LightingLog.logDebug(TAG, "onFinishInflate: ");
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        displayMetrics = getResources().getDisplayMetrics();

        cornerContainer = (LinearLayout) findViewById(R.id.id_drawable_round_screen_corner_container);
        cornerSize = (int) (displayMetrics.density * 80);//corner size
        cornerMargin = (int) (displayMetrics.density * 8);//margin between each corner
        // The width is only known after layout, so the corners are built on the first layout pass
        layoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first makes getCorners run once; otherwise each later
                // layout would add more columns and repeat every name.
                cornerContainer.removeOnLayoutChangeListener(layoutChangeListener);
                // getWidth here is this view's width, not the container's, and it sets the column
                // count.
                containerWidth = getWidth();
                getCorners();
            }
        };

        cornerContainer.addOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Replaces any earlier callback; passing null turns forwarding off.
     */
    public void setOnclickCallback(OnClickListener callback) {//用于提供外部点击事件监听
        this.clickCallback = callback;
    }
}
