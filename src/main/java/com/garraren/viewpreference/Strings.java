/*
 * Holds named int constants, one per name, read statically as Strings.name. The class is final and
 * has no instance members.
 */
package com.garraren.viewpreference;

/**
 * All fields are compile-time constants, so Java copies their values into the code that reads
 * them. Changing a value here only takes effect in that code once it is recompiled.
 */
public final class Strings {
  /**
   * The values rise in declaration order, so no two names share a value.
   */
  public static final int abc_action_bar_home_description = 2131623936;
  public static final int abc_action_bar_up_description = 2131623937;
  public static final int abc_action_menu_overflow_description = 2131623938;
  public static final int abc_action_mode_done = 2131623939;
  public static final int abc_activity_chooser_view_see_all = 2131623940;
  public static final int abc_activitychooserview_choose_application = 2131623941;
  public static final int abc_capital_off = 2131623942;
  public static final int abc_capital_on = 2131623943;
  public static final int abc_font_family_body_1_material = 2131623944;
  public static final int abc_font_family_body_2_material = 2131623945;
  public static final int abc_font_family_button_material = 2131623946;
  public static final int abc_font_family_caption_material = 2131623947;
  public static final int abc_font_family_display_1_material = 2131623948;
  public static final int abc_font_family_display_2_material = 2131623949;
  public static final int abc_font_family_display_3_material = 2131623950;
  public static final int abc_font_family_display_4_material = 2131623951;
  public static final int abc_font_family_headline_material = 2131623952;
  public static final int abc_font_family_menu_material = 2131623953;
  public static final int abc_font_family_subhead_material = 2131623954;
  public static final int abc_font_family_title_material = 2131623955;
  /**
   * The values are not contiguous: this one jumps past several numbers after the previous entry.
   * Code that loops over a numeric range can't assume every number in it has a name here.
   */
  public static final int abc_search_hint = 2131623966;
  public static final int abc_searchview_description_clear = 2131623967;
  public static final int abc_searchview_description_query = 2131623968;
  public static final int abc_searchview_description_search = 2131623969;
  public static final int abc_searchview_description_submit = 2131623970;
  public static final int abc_searchview_description_voice = 2131623971;
  public static final int abc_shareactionprovider_share_with = 2131623972;
  public static final int abc_shareactionprovider_share_with_application = 2131623973;
  public static final int abc_toolbar_collapse_description = 2131623974;
  public static final int action_settings = 2131623975;
  public static final int app_name = 2131623977;
  public static final int button_set = 2131623985;
  public static final int cancel = 2131623986;
  public static final int color_title = 2131623989;
  public static final int cool = 2131623991;
  public static final int dialog_color_picker = 2131623992;
  public static final int done = 2131623994;
  public static final int downloaded = 2131623995;
  public static final int edge_lighting = 2131623996;
  public static final int enable = 2131623997;
  public static final int favourites = 2131624000;
  public static final int folder_color_blue = 2131624001;
  public static final int folder_color_green = 2131624002;
  public static final int folder_color_grey = 2131624003;
  public static final int folder_color_red = 2131624004;
  public static final int folder_color_yellow = 2131624005;
  public static final int gray = 2131624006;
  public static final int key_access_notification = 2131624008;
  public static final int key_lighting_color = 2131624018;
  public static final int key_lighting_mixed_color = 2131624019;
  public static final int key_lighting_size = 2131624020;
  public static final int key_master_switch = 2131624021;
  public static final int key_rounded_corner = 2131624026;
  public static final int key_show_on_top = 2131624028;
  public static final int more_settings_title = 2131624032;
  public static final int off = 2131624035;
  public static final int on = 2131624037;
  public static final int pen_air_view_additional_feedback_title = 2131624043;
  public static final int people_permission_noti_setting = 2131624044;
  public static final int posterize = 2131624045;
  public static final int press_color_to_apply = 2131624046;
  public static final int quick_settings_brightness_label = 2131624047;
  public static final int remove = 2131624048;
  public static final int ringtone_title = 2131624049;
  public static final int ripple = 2131624050;
  public static final int search_menu_title = 2131624058;
  public static final int serene = 2131624059;
  public static final int settings_edit = 2131624060;
  public static final int settings_handle_size = 2131624061;
  public static final int settings_handle_transparency = 2131624062;
  public static final int settings_help = 2131624063;
  public static final int settings_rate = 2131624064;
  public static final int settings_subappbar_switch_off = 2131624065;
  public static final int settings_subappbar_switch_on = 2131624066;
  public static final int settings_turn_over_lighting = 2131624067;
  public static final int settings_wallpaper_blur = 2131624068;
  public static final int status_bar_notification_info_overflow = 2131624069;
  public static final int summary_lighting_color = 2131624078;
  public static final int summary_lighting_mixed_color = 2131624079;
  public static final int summary_lighting_size_recommended = 2131624080;
  public static final int summary_rounded_corner_recommended = 2131624084;
  public static final int sview_led_cover_caller_id_type_gift = 2131624087;
  public static final int theme_settings = 2131624088;
  public static final int tint = 2131624089;
  public static final int title_access_notification = 2131624090;
  public static final int title_advance = 2131624093;
  public static final int title_corner_size = 2131624100;
  public static final int title_edge_lighting = 2131624105;
  public static final int title_lighting_color = 2131624109;
  public static final int title_lighting_mixed_color = 2131624110;
  public static final int title_lighting_size = 2131624111;
  public static final int title_master_switch = 2131624112;
  public static final int title_permissions = 2131624114;
  public static final int title_rounded_corner = 2131624119;
  public static final int title_show_on_top = 2131624121;
  public static final int toast_invalid_number = 2131624127;
  public static final int toast_thanks = 2131624129;
  public static final int toast_thanks_rate = 2131624130;
  public static final int transparency_text = 2131624131;
  public static final int vivid = 2131624132;
  public static final int warm = 2131624133;
  public static final int wifi_ap_qr_code_share = 2131624134;
}
