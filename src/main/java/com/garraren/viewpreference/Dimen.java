package com.garraren.viewpreference;

/**
 * Dimension resource IDs of this library's cards and categories.
 */
public final class Dimen {
  public static final int preference_card_view_margins = R.dimen.preference_card_view_margins;
  public static final int preference_category_divider_margin_top = R.dimen.preference_category_divider_margin_top;
  public static final int preference_category_margin_top = R.dimen.preference_category_margin_top;
}
