package com.garraren.viewpreference;

/**
 * The PreferenceItemView attribute set, read by every row, category and card of this library, and
 * the index of each attribute in it.
 */
public final class Styleable {
  public static final int[] PreferenceItemView = R.styleable.PreferenceItemView;
  public static final int PreferenceItemView_CardCornerRadius = R.styleable.PreferenceItemView_CardCornerRadius;
  public static final int PreferenceItemView_DefaultValue = R.styleable.PreferenceItemView_DefaultValue;
  public static final int PreferenceItemView_Enable = R.styleable.PreferenceItemView_Enable;
  public static final int PreferenceItemView_FixedKey = R.styleable.PreferenceItemView_FixedKey;
  public static final int PreferenceItemView_Icon = R.styleable.PreferenceItemView_Icon;
  public static final int PreferenceItemView_Key = R.styleable.PreferenceItemView_Key;
  public static final int PreferenceItemView_Margins = R.styleable.PreferenceItemView_Margins;
  public static final int PreferenceItemView_Summary = R.styleable.PreferenceItemView_Summary;
  public static final int PreferenceItemView_SummaryColor = R.styleable.PreferenceItemView_SummaryColor;
  public static final int PreferenceItemView_Title = R.styleable.PreferenceItemView_Title;
  public static final int PreferenceItemView_TitleColor = R.styleable.PreferenceItemView_TitleColor;
}
