/*
 * Category card with an expanded flag whose only visible effect is to show or hide the extend
 * icon. It starts expanded.
 */
package com.garraren.viewpreference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CardCategoryFoldPreferenceView extends CardCategoryPreferenceView{

	private boolean expanded;
	private ImageView extendIcon;

	public CardCategoryFoldPreferenceView(Context context) {
		this(context, null);
	}

	public CardCategoryFoldPreferenceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardCategoryFoldPreferenceView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The icon is looked up in the card content that the superclass constructor has already
		// inflated and added.
		extendIcon = (ImageView) this.findViewById(Id.id_pre_category_extend);

		setExpanded(true);
	}
	
	public void setExpanded(boolean expanded) {
		// The assignment inside the condition stores the flag and tests its new value in one step.
		if (this.expanded = expanded) {
			extendIcon.setVisibility(VISIBLE);
		} else {
			extendIcon.setVisibility(GONE);
		}
	}

	public boolean isExpanded() {
		return expanded; 
	}

}
