/*
 * Holds 135 public int constants whose values start at 0x7f070006 and rise by exactly one per
 * declaration down to 0x7f07008c, so no two fields share a value. The class has no state or
 * behaviour beyond these numbers, and because the fields are final they can only be read. Each one
 * is a static final int with a constant initializer, which Java treats as a compile-time constant.
 * The compiler therefore copies the number into every class that reads it, so a changed value
 * reaches a caller only once that caller is recompiled.
 */
package com.garraren.edgelighting;

/**
 * Declared final so it cannot be subclassed. Callers reach every field statically, as
 * DrawableRes.name. Since the fields are compile-time constants they may serve as switch case
 * labels, and that is one reason the values must stay distinct: two case labels with the same
 * constant value fail to compile.
 */
public final class DrawableRes {
    /**
     * Lowest value in the class. Every later field is one higher than the field before it, so a
     * field's value is this base plus its zero-based position in the list. For example, the tenth
     * field, abc_btn_radio_to_on_mtrl_000, is 0x7f070006 + 9 = 0x7f07000f.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
    public static final int abc_action_bar_item_background_material = 0x7f070007;
    public static final int abc_btn_borderless_material = 0x7f070008;
    public static final int abc_btn_check_material = 0x7f070009;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000a;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000b;
    public static final int abc_btn_colored_material = 0x7f07000c;
    public static final int abc_btn_default_mtrl_shape = 0x7f07000d;
    public static final int abc_btn_radio_material = 0x7f07000e;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000f;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070010;
    /**
     * Numeric suffixes in the names do not track the values. Here _00001 and _00012 map to
     * 0x7f070011 and 0x7f070012, only one apart, so no value can be worked out from a name's
     * digits.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070011;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070012;
    public static final int abc_cab_background_internal_bg = 0x7f070013;
    public static final int abc_cab_background_top_material = 0x7f070014;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f070015;
    public static final int abc_control_background_material = 0x7f070016;
    public static final int abc_dialog_material_background = 0x7f070017;
    public static final int abc_edit_text_material = 0x7f070018;
    public static final int abc_ic_ab_back_material = 0x7f070019;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001a;
    public static final int abc_ic_clear_material = 0x7f07001b;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001c;
    public static final int abc_ic_go_search_api_material = 0x7f07001d;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001e;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001f;
    public static final int abc_ic_menu_overflow_material = 0x7f070020;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070021;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070022;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070023;
    public static final int abc_ic_search_api_material = 0x7f070024;
    /**
     * These six star fields hold the consecutive values 0x7f070025 to 0x7f07002a. All three
     * full-star sizes come before all three half-star sizes, so the run follows declaration order
     * rather than pairing each size with its half.
     */
    public static final int abc_ic_star_black_16dp = 0x7f070025;
    public static final int abc_ic_star_black_36dp = 0x7f070026;
    public static final int abc_ic_star_black_48dp = 0x7f070027;
    public static final int abc_ic_star_half_black_16dp = 0x7f070028;
    public static final int abc_ic_star_half_black_36dp = 0x7f070029;
    public static final int abc_ic_star_half_black_48dp = 0x7f07002a;
    public static final int abc_ic_voice_search_api_material = 0x7f07002b;
    public static final int abc_item_background_holo_dark = 0x7f07002c;
    public static final int abc_item_background_holo_light = 0x7f07002d;
    public static final int abc_list_divider_material = 0x7f07002e;
    public static final int abc_list_divider_mtrl_alpha = 0x7f07002f;
    public static final int abc_list_focused_holo = 0x7f070030;
    public static final int abc_list_longpressed_holo = 0x7f070031;
    public static final int abc_list_pressed_holo_dark = 0x7f070032;
    public static final int abc_list_pressed_holo_light = 0x7f070033;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f070034;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f070035;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f070036;
    public static final int abc_list_selector_disabled_holo_light = 0x7f070037;
    public static final int abc_list_selector_holo_dark = 0x7f070038;
    public static final int abc_list_selector_holo_light = 0x7f070039;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f07003a;
    public static final int abc_popup_background_mtrl_mult = 0x7f07003b;
    public static final int abc_ratingbar_indicator_material = 0x7f07003c;
    public static final int abc_ratingbar_material = 0x7f07003d;
    public static final int abc_ratingbar_small_material = 0x7f07003e;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07003f;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070040;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070041;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070042;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f070043;
    public static final int abc_seekbar_thumb_material = 0x7f070044;
    public static final int abc_seekbar_tick_mark_material = 0x7f070045;
    public static final int abc_seekbar_track_material = 0x7f070046;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f070047;
    public static final int abc_spinner_textfield_background_material = 0x7f070048;
    public static final int abc_switch_thumb_material = 0x7f070049;
    public static final int abc_switch_track_mtrl_alpha = 0x7f07004a;
    public static final int abc_tab_indicator_material = 0x7f07004b;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004c;
    public static final int abc_text_cursor_material = 0x7f07004d;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f07004e;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f07004f;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f070050;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070051;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070052;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f070053;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f070054;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f070055;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070056;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070057;
    public static final int abc_textfield_search_material = 0x7f070058;
    public static final int abc_vector_test = 0x7f070059;
    /**
     * The run continues unbroken across the change of name prefix. abc_vector_test is 0x7f070059
     * and this field is 0x7f07005a, so no gap marks where one group of names ends and the next
     * begins.
     */
    public static final int avd_hide_password = 0x7f07005a;
    public static final int avd_show_password = 0x7f07005b;
    public static final int card_category_preference_extend = 0x7f07005c;
    public static final int design_bottom_navigation_item_background = 0x7f07005d;
    public static final int design_fab_background = 0x7f07005e;
    public static final int design_ic_visibility = 0x7f07005f;
    public static final int design_ic_visibility_off = 0x7f070060;
    public static final int design_password_eye = 0x7f070061;
    public static final int design_snackbar_background = 0x7f070062;
    public static final int head_hint = 0x7f070063;
    public static final int ic_edge_lighting = 0x7f070064;
    public static final int ic_launcher = 0x7f070065;
    public static final int ic_launcher_round = 0x7f070066;
    public static final int ic_mtrl_chip_checked_black = 0x7f070067;
    public static final int ic_mtrl_chip_checked_circle = 0x7f070068;
    public static final int ic_mtrl_chip_close_circle = 0x7f070069;
    public static final int ic_round_screen = 0x7f07006a;
    public static final int mtrl_snackbar_background = 0x7f07006b;
    public static final int mtrl_tabs_default_indicator = 0x7f07006c;
    public static final int navigation_empty_icon = 0x7f07006d;
    /**
     * The notification fields take 0x7f07006e to 0x7f070078 in the order written. This puts
     * notification_bg_low_pressed at 0x7f070072, ahead of notification_bg_normal at 0x7f070073,
     * because values follow position, not any grouping a name suggests.
     */
    public static final int notification_action_background = 0x7f07006e;
    public static final int notification_bg = 0x7f07006f;
    public static final int notification_bg_low = 0x7f070070;
    public static final int notification_bg_low_normal = 0x7f070071;
    public static final int notification_bg_low_pressed = 0x7f070072;
    public static final int notification_bg_normal = 0x7f070073;
    public static final int notification_bg_normal_pressed = 0x7f070074;
    public static final int notification_icon_background = 0x7f070075;
    public static final int notification_template_icon_bg = 0x7f070076;
    public static final int notification_template_icon_low_bg = 0x7f070077;
    public static final int notification_tile_bg = 0x7f070078;
    public static final int notify_panel_notification_icon_bg = 0x7f070079;
    /**
     * The sixteen round_corner fields form one contiguous block from 0x7f07007a to 0x7f070089.
     * round_corner_01 + 14 equals round_corner_15 (0x7f07007a + 0xe = 0x7f070088), so within this
     * block the two-digit suffix minus one gives the offset from round_corner_01.
     */
    public static final int round_corner_01 = 0x7f07007a;
    public static final int round_corner_02 = 0x7f07007b;
    public static final int round_corner_03 = 0x7f07007c;
    public static final int round_corner_04 = 0x7f07007d;
    public static final int round_corner_05 = 0x7f07007e;
    public static final int round_corner_06 = 0x7f07007f;
    public static final int round_corner_07 = 0x7f070080;
    public static final int round_corner_08 = 0x7f070081;
    public static final int round_corner_09 = 0x7f070082;
    public static final int round_corner_10 = 0x7f070083;
    public static final int round_corner_11 = 0x7f070084;
    public static final int round_corner_12 = 0x7f070085;
    public static final int round_corner_13 = 0x7f070086;
    public static final int round_corner_14 = 0x7f070087;
    public static final int round_corner_15 = 0x7f070088;
    /**
     * Sits at 0x7f070089, one past round_corner_15. The default therefore shares no value with any
     * numbered corner, and a check of the form round_corner_01 <= id <= round_corner_15 leaves it
     * out.
     */
    public static final int round_corner_default = 0x7f070089;
    public static final int star_rate = 0x7f07008a;
    public static final int tooltip_frame_dark = 0x7f07008b;
    /**
     * Highest value in the class. 0x7f07008c - 0x7f070006 = 0x86 = 134, which gives 135 fields
     * counted inclusively. A field added to this class needs a value that no field here already
     * holds, or any switch that uses both as case labels stops compiling.
     */
    public static final int tooltip_frame_light = 0x7f07008c;

    /**
     * The only constructor, and it is private and empty. No code outside the class can create an
     * instance, and as nothing inside calls it, no instance ever exists. The constants are reached
     * solely through the class name.
     */
    private DrawableRes() {
    }
}
