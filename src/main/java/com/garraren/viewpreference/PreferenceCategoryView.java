/*
 * A vertical LinearLayout that puts a header (title, summary and divider, inflated from a layout
 * into itself) above whatever child views it holds. The constructor first reads title, summary and
 * their colors from XML attributes, then inflates the header and applies them. setTitle and
 * setSummary hide each text view when its text is null or empty. After a layout pass in which this
 * view's size or position changed, the divider is shown only when a header text and some later
 * child are both visible. setEnabled passes the state on to every direct child.
 */
package com.garraren.viewpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferenceCategoryView extends LinearLayout {
    /**
     * Both stay 0 when the attribute is absent, and 0 means "keep the layout's own text color".
     */
    private int titleColor, summaryColor;

    private String title, summary;

    private TextView titleView, summaryView;

    private View divider;


    public PreferenceCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before initViews, which reads the fields this fills.
        loadAttributes(attrs);
        initViews();
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceItemView);
        title = array.getString(R.styleable.PreferenceItemView_Title);
        summary = array.getString(R.styleable.PreferenceItemView_Summary);
        titleColor = array.getColor(R.styleable.PreferenceItemView_TitleColor, 0);
        summaryColor = array.getColor(R.styleable.PreferenceItemView_SummaryColor, 0);
        array.recycle();
    }

    private boolean hasVisibleChild() {
        int count = getChildCount();

        // Starts at 1 to skip the first child, which the inflate in initViews adds. Children
        // declared inside this view in XML are only added after the constructor returns.
        for (int i = 1; i < count; i++) {
            if (getChildAt(i).getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        inflate(getContext(), R.layout.preference_category, this);
        titleView = (TextView) findViewById(Id.id_pre_category_title);
        summaryView = (TextView) findViewById(Id.id_pre_category_summary);
        divider = findViewById(Id.id_pre_category_divider);

        // A color attribute that resolves to 0 is treated the same as no attribute.
        if (titleColor != 0) {
            titleView.setTextColor(titleColor);
        }
        if (summaryColor != 0) {
            summaryView.setTextColor(summaryColor);
        }
        // A missing attribute gives null here, so that view is set to GONE.
        setTitle(title);
        setSummary(summary);
    }

    private boolean shouldShowDivider() {
        return (summaryView.getVisibility() == VISIBLE || titleView.getVisibility() == VISIBLE)
                && hasVisibleChild();
    }

    private void updateDividerVisibility() {
        if (shouldShowDivider()) {
            divider.setVisibility(VISIBLE);
        } else {
            // The value starts as the category margin. If a header text is visible it becomes the
            // divider margin plus the category margin, summed as floats and then truncated. For
            // example, 8.5 + 16.0 gives 24.
            int topMargin = (int) getResources().getDimension(R.dimen.preference_category_margin_top);
            if (summaryView.getVisibility() == VISIBLE || titleView.getVisibility() == VISIBLE) {
                topMargin = (int) (getResources().getDimension(R.dimen.preference_category_divider_margin_top) +
                        getResources().getDimension(R.dimen.preference_category_margin_top));
            }
            // The cast needs a parent whose layout params extend MarginLayoutParams. The computed
            // value goes into this view's bottom margin, while the other three margins are kept.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, topMargin);
            divider.setVisibility(GONE);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Changes in visibility that don't move or resize this view don't re-run the divider
        // check.
        if (changed) {
            updateDividerVisibility();
        }
    }

    /**
     * Only direct children are reached, including the inflated header at index 0.
     */
    public void setChildrenEnable(boolean enabled) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnable(enabled);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

}
