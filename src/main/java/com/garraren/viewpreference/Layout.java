package com.garraren.viewpreference;

/**
 * Layout resource IDs of this library's rows and categories.
 */
public final class Layout {
  public static final int preference_cardview_category = R.layout.preference_cardview_category;
  public static final int preference_category = R.layout.preference_category;
  public static final int preference_item = R.layout.preference_item;
}
