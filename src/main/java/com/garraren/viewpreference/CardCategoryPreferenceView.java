/*
 * Card container that wraps its children in an inner card holding a category content view. At
 * construction it inflates the inner card and creates the content view from the same attributes.
 * It then sets the card's margins and corner radius from attributes and records the hash codes of
 * both views. onViewAdded moves any other child later added to this view, such as one declared
 * inside it in XML, into the content view. removeView and setEnabled are passed on to the content
 * view as well.
 */
package com.garraren.viewpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

public class CardCategoryPreferenceView extends CardView {

    CardView cardView;
    PreferenceCategoryView contentView;

    /**
     * Hash codes of the views that make up this card's own structure; onViewAdded leaves those
     * views in place.
     */
    List<Integer> ignoredHashCodes;

    FrameLayout.LayoutParams cardParams;
    float margin = 0.0f;
    float cornerRadius = 0.0f;


    public CardCategoryPreferenceView(Context context) {
        this(context, null);
    }

    public CardCategoryPreferenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardCategoryPreferenceView(Context context, AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ignoredHashCodes = new ArrayList<>();
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        cardView = (CardView) FrameLayout.inflate(getContext(), R.layout.preference_cardview_category, null);
        contentView = new PreferenceCategoryView(getContext(), attrs);
        // Attributes are read after the card is inflated, because readAttributes sets its radius,
        // and before addView, which needs cardParams.
        readAttributes(attrs);
        // Recorded before the addView below, because adding cardView triggers onViewAdded, which
        // would otherwise move it into the content view.
        ignoredHashCodes.add(cardView.hashCode());
        ignoredHashCodes.add(contentView.hashCode());
        addView(cardView, cardParams);
        cardView.addView(contentView);
    }


    private void readAttributes(AttributeSet attrs) {
        margin = getResources().getDimension(R.dimen.preference_card_view_margins);
        // Default radius of 16 dp. On a density 2.0 screen that is 32 px.
        cornerRadius = getResources().getDisplayMetrics().density * 16;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.PreferenceItemView);
        // Values set in XML replace the defaults, and getDimension returns them in pixels.
        margin = typedArray.getDimension(R.styleable.PreferenceItemView_Margins, margin);
        cornerRadius = typedArray.getDimension(R.styleable.PreferenceItemView_CardCornerRadius,cornerRadius);
        typedArray.recycle();

        cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // Margins are truncated to int, so 12.5 px becomes 12.
        cardParams.setMargins((int) margin, (int) margin, (int) margin, (int) margin);

        cardView.setRadius(cornerRadius);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A child is moved only if its hash code matches neither contentView nor any recorded
        // code.
        if(
                child.hashCode() != contentView.hashCode() &&
                        !ignoredHashCodes.contains(child.hashCode())
        ) {
            // This is the override below, so the content view is also asked to remove the child
            // before the child is added to it.
            removeView(child);
            contentView.addView(child);
        }
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        contentView.removeView(view);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state on to the content view, which holds the moved children.
        contentView.setEnabled(enabled);
    }


}
