package com.melvodor.reengo;

public final class R {
    public static final class anim {
        public static final int rg_fade_in=0x7f040000;
        public static final int rg_fade_out=0x7f040001;
        public static final int rg_slide_in_left=0x7f040002;
        public static final int rg_slide_in_right=0x7f040003;
        public static final int rg_slide_none=0x7f040004;
        public static final int rg_slide_out_left=0x7f040005;
        public static final int rg_slide_out_right=0x7f040006;
    }
    public static final class array {
        /**  spinner list 
         */
        public static final int rg_call_log_list_spinner_values=0x7f080001;
        public static final int rg_friend_list_spinner_values=0x7f080000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_bg_default=0x7f020000;
        public static final int btn_bg_green_dark=0x7f020001;
        public static final int btn_bg_green_light=0x7f020002;
        public static final int btn_bg_red_dark=0x7f020003;
        public static final int btn_bg_red_light=0x7f020004;
        public static final int facebook_dummy_pesonal_image=0x7f020005;
        public static final int facebook_icon=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int icon_account=0x7f020008;
        public static final int icon_answer=0x7f020009;
        public static final int icon_arrow_call=0x7f02000a;
        public static final int icon_arrow_incomingcall=0x7f02000b;
        public static final int icon_block=0x7f02000c;
        public static final int icon_block_mini=0x7f02000d;
        public static final int icon_calllog=0x7f02000e;
        public static final int icon_contacts=0x7f02000f;
        public static final int icon_decline=0x7f020010;
        public static final int icon_favorites=0x7f020011;
        public static final int icon_head=0x7f020012;
        public static final int icon_reengo=0x7f020013;
        public static final int reengo_bg=0x7f020014;
        public static final int reengo_logo=0x7f020015;
        public static final int rg_background=0x7f020016;
        public static final int rg_calling_background=0x7f020017;
        public static final int rg_green_button=0x7f020018;
        public static final int rg_incoming_call_background=0x7f020019;
        public static final int rg_red_button=0x7f02001a;
        public static final int rg_tab_background=0x7f02001b;
        public static final int rg_tab_focus=0x7f02001c;
        public static final int rg_tab_indicator_state=0x7f02001d;
        public static final int rg_tab_indicator_text=0x7f02001e;
        public static final int rg_tab_selected=0x7f02001f;
        public static final int rg_tab_unselected=0x7f020020;
        public static final int signin_img=0x7f020021;
    }
    public static final class id {
        public static final int icon=0x7f0b0016;
        public static final int image=0x7f0b0038;
        public static final int menu_block_add=0x7f0b003f;
        public static final int menu_block_del=0x7f0b0040;
        public static final int menu_call_log_clear=0x7f0b003b;
        public static final int menu_favorites_add=0x7f0b003d;
        public static final int menu_favorites_del=0x7f0b003e;
        public static final int menu_search=0x7f0b003c;
        public static final int message=0x7f0b0039;
        public static final int no_data_message=0x7f0b000a;
        public static final int quiz_memo=0x7f0b0032;
        public static final int rg_account_icon=0x7f0b0001;
        public static final int rg_account_logout=0x7f0b0006;
        public static final int rg_account_name=0x7f0b0002;
        public static final int rg_account_root=0x7f0b0000;
        public static final int rg_account_signinout=0x7f0b0004;
        public static final int rg_account_signinout_check=0x7f0b0005;
        public static final int rg_account_signinout_group=0x7f0b0003;
        public static final int rg_call_log_list=0x7f0b0009;
        public static final int rg_call_log_list_cell_datetime=0x7f0b000f;
        public static final int rg_call_log_list_cell_flag_call=0x7f0b000c;
        public static final int rg_call_log_list_cell_flag_incoming_call=0x7f0b000d;
        public static final int rg_call_log_list_cell_image=0x7f0b000e;
        public static final int rg_call_log_list_cell_name=0x7f0b0010;
        public static final int rg_call_log_list_cell_root=0x7f0b000b;
        public static final int rg_call_log_list_root=0x7f0b0007;
        public static final int rg_call_log_type_selector=0x7f0b0008;
        public static final int rg_calling_end=0x7f0b0015;
        public static final int rg_calling_icon=0x7f0b0013;
        public static final int rg_calling_name=0x7f0b0014;
        public static final int rg_calling_root=0x7f0b0011;
        public static final int rg_calling_title=0x7f0b0012;
        public static final int rg_favorites_list_list=0x7f0b0019;
        public static final int rg_favorites_list_root=0x7f0b0018;
        public static final int rg_friend_detail_block_mark=0x7f0b001d;
        public static final int rg_friend_detail_call_log_list=0x7f0b0021;
        public static final int rg_friend_detail_favorite=0x7f0b001f;
        public static final int rg_friend_detail_header=0x7f0b001b;
        public static final int rg_friend_detail_icon=0x7f0b001c;
        public static final int rg_friend_detail_name=0x7f0b001e;
        public static final int rg_friend_detail_no_data_message=0x7f0b0022;
        public static final int rg_friend_detail_root=0x7f0b001a;
        public static final int rg_friend_detail_start_calling=0x7f0b0020;
        public static final int rg_friend_list=0x7f0b0025;
        public static final int rg_friend_list_cell_block_mark=0x7f0b0028;
        public static final int rg_friend_list_cell_image=0x7f0b0027;
        public static final int rg_friend_list_cell_name=0x7f0b002a;
        public static final int rg_friend_list_cell_reengo_image=0x7f0b0029;
        public static final int rg_friend_list_cell_root=0x7f0b0026;
        public static final int rg_friend_list_root=0x7f0b0023;
        public static final int rg_friend_type_selector=0x7f0b0024;
        public static final int rg_incoming_call_answer=0x7f0b0030;
        public static final int rg_incoming_call_decline=0x7f0b0031;
        public static final int rg_incoming_call_icon=0x7f0b002e;
        public static final int rg_incoming_call_name=0x7f0b002f;
        public static final int rg_incoming_call_root=0x7f0b002b;
        public static final int rg_incoming_call_title=0x7f0b002d;
        public static final int rg_incoming_call_view_flipper=0x7f0b002c;
        public static final int rg_index_line_view_root=0x7f0b0033;
        public static final int rg_login_button=0x7f0b0036;
        public static final int rg_login_image=0x7f0b0035;
        public static final int rg_login_root=0x7f0b0034;
        public static final int rg_notification_root=0x7f0b0037;
        public static final int rg_splash_root=0x7f0b003a;
        public static final int text=0x7f0b0017;
    }
    public static final class layout {
        public static final int rg_account=0x7f030000;
        public static final int rg_call_host=0x7f030001;
        public static final int rg_call_log_list=0x7f030002;
        public static final int rg_call_log_list_cell=0x7f030003;
        public static final int rg_calling=0x7f030004;
        public static final int rg_custom_tab_indicator=0x7f030005;
        public static final int rg_favorites_list=0x7f030006;
        public static final int rg_friend_detail=0x7f030007;
        public static final int rg_friend_list=0x7f030008;
        public static final int rg_friend_list_cell=0x7f030009;
        public static final int rg_incoming_call=0x7f03000a;
        public static final int rg_index_line_view=0x7f03000b;
        public static final int rg_login=0x7f03000c;
        public static final int rg_notification=0x7f03000d;
        public static final int rg_splash=0x7f03000e;
    }
    public static final class menu {
        public static final int rg_menu_call_log=0x7f0a0000;
        public static final int rg_menu_friend=0x7f0a0001;
        public static final int rg_menu_friend_detail=0x7f0a0002;
    }
    public static final class raw {
        public static final int root_certs_bks=0x7f060000;
    }
    public static final class string {
        public static final int account=0x7f070015;
        public static final int add_to_blocklist=0x7f07002d;
        public static final int add_to_favorites=0x7f07002e;
        public static final int all=0x7f070001;
        public static final int answer=0x7f070023;
        public static final int app_name=0x7f070000;
        public static final int await_setting=0x7f070025;
        public static final int await_setting_note=0x7f070026;
        public static final int call_handler=0x7f07002c;
        public static final int calling=0x7f07001c;
        public static final int clear=0x7f070031;
        public static final int clear_all_recents_dialog_title=0x7f070017;
        public static final int connecting=0x7f07001d;
        public static final int connection_busy=0x7f07001e;
        public static final int contacts=0x7f070014;
        public static final int decline=0x7f070024;
        public static final int download=0x7f07000a;
        public static final int end=0x7f07001f;
        public static final int facebook_description=0x7f070006;
        public static final int facebook_name=0x7f070005;
        public static final int failed_to_connect=0x7f070011;
        public static final int favorites=0x7f070012;
        public static final int loading=0x7f070004;
        public static final int login_via_facebook=0x7f070010;
        public static final int logout=0x7f070027;
        public static final int missed=0x7f070003;
        public static final int missed_from=0x7f07002b;
        public static final int network_error=0x7f070020;
        public static final int newer_version_reengo_is_now_available=0x7f070009;
        public static final int nodata_call_log=0x7f07001a;
        public static final int nodata_favorites=0x7f070016;
        public static final int number_free_free_phone_to_use_with_facebook=0x7f07000f;
        public static final int prepare_to_call=0x7f07001b;
        public static final int recents=0x7f070013;
        public static final int reengo=0x7f070002;
        public static final int remove_all_favorites_and_history_data_after_logout=0x7f07002a;
        public static final int remove_from_blocklist=0x7f07002f;
        public static final int remove_from_favorites=0x7f070030;
        public static final int search=0x7f070032;
        public static final int search_hint=0x7f07000d;
        public static final int search_label=0x7f07000c;
        public static final int search_not_found=0x7f07000e;
        public static final int shoutdown=0x7f07000b;
        public static final int signin_dialog=0x7f070028;
        public static final int signout_call=0x7f070022;
        public static final int signout_dialog=0x7f070029;
        public static final int start_calling=0x7f070019;
        public static final int target_offline=0x7f070021;
        public static final int tell_about_reengo_at_facebook=0x7f070018;
        public static final int to_add_blocklist_you_can_ignore_calling_from_word=0x7f070007;
        public static final int to_remove_blocklist_you_can_get_call_from_word_again=0x7f070008;
    }
    public static final class style {
        public static final int Theme_ReengoTabHost=0x7f090000;
        public static final int rg_button_gray_bold_default_default=0x7f090020;
        public static final int rg_button_gray_bold_default_large=0x7f09002c;
        public static final int rg_button_gray_bold_default_small=0x7f090014;
        public static final int rg_button_gray_bold_default_very_large=0x7f090038;
        public static final int rg_button_gray_bold_default_very_small=0x7f090008;
        public static final int rg_button_gray_default_default=0x7f09001f;
        public static final int rg_button_gray_default_large=0x7f09002b;
        public static final int rg_button_gray_default_small=0x7f090013;
        public static final int rg_button_gray_default_very_large=0x7f090037;
        public static final int rg_button_gray_default_very_small=0x7f090007;
        public static final int rg_button_white_bold_green_default=0x7f090022;
        public static final int rg_button_white_bold_green_large=0x7f09002e;
        public static final int rg_button_white_bold_green_small=0x7f090016;
        public static final int rg_button_white_bold_green_very_large=0x7f09003a;
        public static final int rg_button_white_bold_green_very_small=0x7f09000a;
        public static final int rg_button_white_bold_red_default=0x7f090024;
        public static final int rg_button_white_bold_red_large=0x7f090030;
        public static final int rg_button_white_bold_red_small=0x7f090018;
        public static final int rg_button_white_bold_red_very_large=0x7f09003c;
        public static final int rg_button_white_bold_red_very_small=0x7f09000c;
        public static final int rg_button_white_green_default=0x7f090021;
        public static final int rg_button_white_green_large=0x7f09002d;
        public static final int rg_button_white_green_small=0x7f090015;
        public static final int rg_button_white_green_very_large=0x7f090039;
        public static final int rg_button_white_green_very_small=0x7f090009;
        public static final int rg_button_white_red_default=0x7f090023;
        public static final int rg_button_white_red_large=0x7f09002f;
        public static final int rg_button_white_red_small=0x7f090017;
        public static final int rg_button_white_red_very_large=0x7f09003b;
        public static final int rg_button_white_red_very_small=0x7f09000b;
        public static final int rg_textview_black_bold_default=0x7f09001a;
        public static final int rg_textview_black_bold_large=0x7f090026;
        public static final int rg_textview_black_bold_small=0x7f09000e;
        public static final int rg_textview_black_bold_very_large=0x7f090032;
        public static final int rg_textview_black_bold_very_small=0x7f090002;
        public static final int rg_textview_black_default=0x7f090019;
        public static final int rg_textview_black_large=0x7f090025;
        public static final int rg_textview_black_small=0x7f09000d;
        public static final int rg_textview_black_very_large=0x7f090031;
        public static final int rg_textview_black_very_small=0x7f090001;
        public static final int rg_textview_gray_bold_default=0x7f09001c;
        public static final int rg_textview_gray_bold_large=0x7f090028;
        public static final int rg_textview_gray_bold_small=0x7f090010;
        public static final int rg_textview_gray_bold_very_large=0x7f090034;
        public static final int rg_textview_gray_bold_very_small=0x7f090004;
        public static final int rg_textview_gray_default=0x7f09001b;
        public static final int rg_textview_gray_large=0x7f090027;
        public static final int rg_textview_gray_small=0x7f09000f;
        public static final int rg_textview_gray_very_large=0x7f090033;
        public static final int rg_textview_gray_very_small=0x7f090003;
        public static final int rg_textview_white_bold_default=0x7f09001e;
        public static final int rg_textview_white_bold_large=0x7f09002a;
        public static final int rg_textview_white_bold_small=0x7f090012;
        public static final int rg_textview_white_bold_very_large=0x7f090036;
        public static final int rg_textview_white_bold_very_small=0x7f090006;
        public static final int rg_textview_white_default=0x7f09001d;
        public static final int rg_textview_white_large=0x7f090029;
        public static final int rg_textview_white_small=0x7f090011;
        public static final int rg_textview_white_very_large=0x7f090035;
        public static final int rg_textview_white_very_small=0x7f090005;
    }
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
}
