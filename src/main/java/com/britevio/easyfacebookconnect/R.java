package com.britevio.easyfacebookconnect;

public final class R {
    public static final class attr {
        public static final int done_button_background=0x7f010014;
        public static final int done_button_text=0x7f010012;
        public static final int extra_fields=0x7f01000f;
        public static final int confirm_logout=0x7f01001a;
        public static final int title_bar_background=0x7f010013;
        public static final int fetch_user_info=0x7f01001b;
        public static final int is_cropped=0x7f01001f;
        public static final int radius_in_meters=0x7f010016;
        public static final int title_text=0x7f010011;
        public static final int login_text=0x7f01001c;
        public static final int logout_text=0x7f01001d;
        public static final int show_pictures=0x7f01000e;
        public static final int preset_size=0x7f01001e;
        public static final int show_search_box=0x7f010019;
        public static final int results_limit=0x7f010017;
        public static final int multi_select=0x7f010015;
        public static final int search_text=0x7f010018;
        public static final int show_title_bar=0x7f010010;
    }
    public static final class color {
        /**  The facebook blue color 
         */
        public static final int com_facebook_blue=0x7f06000a;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f06000c;
        /**  The text color for the Caption in UserSettingsFragment in the not connected to Facebook case 
         */
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f06000d;
        /**  The text color for the Caption in UserSettingsFragment in the connected to Facebook case 
         */
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f06000b;
        /**  The text color for the Caption in LoginView 
         */
        public static final int com_facebook_loginview_text_color=0x7f06000e;
    }
    public static final class dimen {
        /**  The padding needed for the LoginView 
         */
        public static final int com_facebook_loginview_padding_bottom=0x7f090005;
        /**  The height needed for the LoginView 
         */
        public static final int com_facebook_loginview_height=0x7f090007;
        /**  The padding needed for the LoginView 
         */
        public static final int com_facebook_loginview_padding_right=0x7f090003;
        /**  The text size for the Caption in LoginView 
         */
        public static final int com_facebook_loginview_text_size=0x7f090008;
        /**  Profile picture height for the UserSettingsFragment 
         */
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f090001;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09000b;
        /**  The padding needed for the LoginView 
         */
        public static final int com_facebook_loginview_padding_left=0x7f090002;
        /**  Profile picture width for the UserSettingsFragment 
         */
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f090000;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f090009;
        /**  The width needed for the LoginView 
         */
        public static final int com_facebook_loginview_width=0x7f090006;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09000a;
        /**  The padding needed for the LoginView 
         */
        public static final int com_facebook_loginview_padding_top=0x7f090004;
    }
    public static final class drawable {
        public static final int com_facebook_picker_item_background=0x7f020059;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020067;
        public static final int com_facebook_picker_list_pressed=0x7f02005c;
        public static final int com_facebook_place_default_icon=0x7f020061;
        public static final int com_facebook_list_section_header_background=0x7f020052;
        public static final int com_facebook_close=0x7f02004f;
        public static final int com_facebook_picker_list_focused=0x7f02005a;
        public static final int ic_launcher=0x7f0200ad;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f020056;
        public static final int com_facebook_loginbutton_silver=0x7f020057;
        public static final int com_facebook_list_divider=0x7f020051;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020063;
        public static final int com_facebook_button_check_on=0x7f02004b;
        public static final int com_facebook_icon=0x7f020050;
        public static final int com_facebook_button_check=0x7f020049;
        public static final int com_facebook_button_check_off=0x7f02004a;
        public static final int com_facebook_button_grey_focused=0x7f02004c;
        public static final int com_facebook_button_grey_normal=0x7f02004d;
        public static final int com_facebook_button_grey_pressed=0x7f02004e;
        public static final int com_facebook_loginbutton_blue=0x7f020053;
        public static final int com_facebook_loginbutton_blue_focused=0x7f020054;
        public static final int com_facebook_loginbutton_blue_normal=0x7f020055;
        public static final int com_facebook_logo=0x7f020058;
        public static final int com_facebook_picker_list_longpressed=0x7f02005b;
        public static final int com_facebook_picker_list_selector=0x7f02005d;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f02005e;
        public static final int com_facebook_picker_list_selector_disabled=0x7f02005f;
        public static final int com_facebook_picker_top_button=0x7f020060;
        public static final int com_facebook_profile_default_icon=0x7f020062;
        public static final int com_facebook_profile_picture_blank_square=0x7f020064;
        public static final int com_facebook_top_background=0x7f020065;
        public static final int com_facebook_top_button=0x7f020066;
    }
    public static final class id {
        public static final int picker_subtitle=0x7f070091;
        public static final int com_facebook_picker_image=0x7f070085;
        /**  The ID for the logo Image view 
         */
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f070092;
        /**  The ID for the logged in Text view 
         */
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f070093;
        public static final int com_facebook_picker_title=0x7f070087;
        public static final int com_facebook_picker_checkbox=0x7f070084;
        public static final int small=0x7f070005;
        public static final int com_facebook_login_activity_progress_bar=0x7f070082;
        public static final int com_facebook_picker_divider=0x7f07008c;
        public static final int com_facebook_picker_checkbox_stub=0x7f070088;
        public static final int com_facebook_picker_done_button=0x7f07008b;
        public static final int com_facebook_picker_title_bar_stub=0x7f07008d;
        public static final int com_facebook_picker_list_section_header=0x7f070089;
        public static final int com_facebook_picker_profile_pic_stub=0x7f070086;
        /**  The ID for the login Button 
         */
        public static final int com_facebook_usersettingsfragment_login_button=0x7f070094;
        public static final int com_facebook_picker_title_bar=0x7f07008e;
        public static final int normal=0x7f070001;
        public static final int large=0x7f070006;
        public static final int com_facebook_picker_row_activity_circle=0x7f070083;
        public static final int com_facebook_picker_activity_circle=0x7f070081;
        public static final int com_facebook_picker_top_bar=0x7f07008a;
        public static final int com_facebook_picker_list_view=0x7f070080;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f07008f;
        public static final int search_box=0x7f070090;
    }
    public static final class layout {
        public static final int com_facebook_placepickerfragment_list_row=0x7f03001f;
        public static final int com_facebook_picker_activity_circle_row=0x7f030016;
        public static final int com_facebook_picker_title_bar_stub=0x7f03001d;
        public static final int com_facebook_picker_checkbox=0x7f030017;
        public static final int com_facebook_login_activity_layout=0x7f030015;
        public static final int com_facebook_picker_image=0x7f030018;
        /**  The Layout for the User Settings Fragment 
         */
        public static final int com_facebook_usersettingsfragment=0x7f030020;
        public static final int com_facebook_placepickerfragment=0x7f03001e;
        public static final int com_facebook_friendpickerfragment=0x7f030014;
        public static final int com_facebook_picker_list_section_header=0x7f03001a;
        public static final int com_facebook_picker_list_row=0x7f030019;
        public static final int com_facebook_picker_search_box=0x7f03001b;
        public static final int com_facebook_picker_title_bar=0x7f03001c;
    }
    public static final class string {
        public static final int com_facebook_logo_content_description=0x7f08001c;
        public static final int com_facebook_placepicker_subtitle_format=0x7f080020;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f080022;
        public static final int app_name=0x7f08002e;
        public static final int com_facebook_choose_friends=0x7f080024;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f080015;
        public static final int com_facebook_internet_permission_error_message=0x7f080028;
        public static final int com_facebook_internet_permission_error_title=0x7f080027;
        public static final int com_facebook_loading=0x7f080026;
        public static final int com_facebook_loginview_cancel_action=0x7f08001b;
        public static final int com_facebook_loginview_log_in_button=0x7f080017;
        public static final int com_facebook_loginview_log_out_action=0x7f08001a;
        public static final int com_facebook_loginview_log_out_button=0x7f080016;
        public static final int com_facebook_loginview_logged_in_as=0x7f080018;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f080019;
        public static final int com_facebook_nearby=0x7f080025;
        public static final int com_facebook_picker_done_button_text=0x7f080023;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f080021;
        public static final int com_facebook_requesterror_password_changed=0x7f08002b;
        public static final int com_facebook_requesterror_permissions=0x7f08002d;
        public static final int com_facebook_requesterror_reconnect=0x7f08002c;
        public static final int com_facebook_requesterror_relogin=0x7f08002a;
        public static final int com_facebook_requesterror_web_login=0x7f080029;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f08001d;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f08001e;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f08001f;
    }
    public static final class style {
        /**  The LoginView button style when using the Silver sub style 
         */
        public static final int com_facebook_loginview_silver_style=0x7f0a0001;
        public static final int com_facebook_loginview_default_style=0x7f0a0000;
        public static final int AppBaseTheme=0x7f0a0002;
        public static final int AppTheme=0x7f0a0003;
    }
    public static final class styleable {
        public static final int com_facebook_profile_picture_view_preset_size=0;
        public static final int com_facebook_profile_picture_view_is_cropped=1;
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        public static final int com_facebook_login_view_logout_text=3;
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        /** 
           <p>This symbol is the offset where the {@link com.britevio.easyfacebookconnect.R.attr#extra_fields}
           attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
           
           @attr name com.britevio.easyfacebookconnect:extra_fields
        */
        public static final int com_facebook_picker_fragment_extra_fields=1;
        /** 
           <p>This symbol is the offset where the {@link com.britevio.easyfacebookconnect.R.attr#results_limit}
           attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
           
           @attr name com.britevio.easyfacebookconnect:results_limit
        */
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        public static final int com_facebook_picker_fragment_title_text=3;
        public static final int com_facebook_place_picker_fragment_search_text=2;
        public static final int com_facebook_picker_fragment_done_button_text=4;
        /** 
           <p>This symbol is the offset where the {@link com.britevio.easyfacebookconnect.R.attr#show_pictures}
           attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
           
           @attr name com.britevio.easyfacebookconnect:show_pictures
        */
        public static final int com_facebook_picker_fragment_show_pictures=0;
        public static final int com_facebook_picker_fragment_done_button_background=6;
        public static final int com_facebook_login_view_confirm_logout=0;
        public static final int com_facebook_login_view_login_text=2;
        public static final int com_facebook_login_view_fetch_user_info=1;
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        public static final int[] com_facebook_place_picker_fragment=new int[]{
            R.attr.radius_in_meters,
            R.attr.results_limit,
            R.attr.search_text,
            R.attr.show_search_box
        };
        public static final int[] com_facebook_profile_picture_view=new int[]{
            R.attr.preset_size,
            R.attr.is_cropped
        };
        public static final int[] com_facebook_picker_fragment=new int[]{
            R.attr.show_pictures,
            R.attr.extra_fields,
            R.attr.show_title_bar,
            R.attr.title_text,
            R.attr.done_button_text,
            R.attr.title_bar_background,
            R.attr.done_button_background
        };
        public static final int[] com_facebook_friend_picker_fragment=new int[]{
            R.attr.multi_select
        };
        public static final int[] com_facebook_login_view=new int[]{
            R.attr.confirm_logout,
            R.attr.fetch_user_info,
            R.attr.login_text,
            R.attr.logout_text
        };
    }
}
