package com.talvora.app.keyadapter;

public final class R {

    public static final class color {
        public static final int transparent = 2131230720;
    }

    public static final class dimen {
        public static final int big_check_width_height = 2131296273;
        public static final int button_margin = 2131296302;
        public static final int check_panel_margin_left = 2131296272;
        public static final int crank_order_info_margin = 2131296299;
        public static final int crank_order_layout_margin_right = 2131296300;
        public static final int functionPanel_margin_right = 2131296295;
        public static final int functionPanel_margin_top = 2131296286;
        public static final int functionPanel_width = 2131296285;
        public static final int function_prompt_text_size = 2131296259;
        public static final int handle_instruction_text_height = 2131296297;
        public static final int handle_instruction_text_padding = 2131296298;
        public static final int handle_instruction_text_size = 2131296296;
        public static final int icon_height = 2131296265;
        public static final int icon_margit_left = 2131296266;
        public static final int icon_padding = 2131296267;
        public static final int icon_width = 2131296264;
        public static final int img_cicle_margin_left = 2131296282;
        public static final int img_cicle_margin_top = 2131296283;
        public static final int talvora_service_phone_text_margin_right = 2131296304;
        public static final int talvora_service_phone_text_size = 2131296303;
        public static final int left_text_margin_right = 2131296274;
        public static final int middle_height = 2131296263;
        public static final int middle_margin_right = 2131296301;
        public static final int middle_width = 2131296262;
        public static final int no_prompt_text_size = 2131296261;
        public static final int plan_text_size = 2131296260;
        public static final int pop_prompt_text_size = 2131296257;
        public static final int right_prompt_text_size = 2131296258;
        public static final int right_small_check_margin_right = 2131296270;
        public static final int right_text_margin_left = 2131296293;
        public static final int small_check_height = 2131296268;
        public static final int small_check_margin_right = 2131296269;
        public static final int small_check_padding_left = 2131296271;
        public static final int stepinfo_margin_top = 2131296294;
        public static final int title_text_size = 2131296256;
        public static final int tx_left_bottom_height = 2131296279;
        public static final int tx_left_bottom_margin_top = 2131296281;
        public static final int tx_left_bottom_width = 2131296277;
        public static final int tx_left_height = 2131296278;
        public static final int tx_left_middle_margin_top = 2131296280;
        public static final int tx_left_middle_width = 2131296275;
        public static final int tx_left_pression_width = 2131296276;
        public static final int tx_moon_width = 2131296291;
        public static final int tx_mountain_width = 2131296290;
        public static final int tx_right_pression_width = 2131296284;
        public static final int tx_right_rocker_margin_top = 2131296288;
        public static final int tx_right_rocker_width = 2131296287;
        public static final int tx_sun_width = 2131296292;
        public static final int tx_water_width = 2131296289;
    }

    public static final class drawable {
        public static final int adapter_bg = 2130837505;
        public static final int box_founction = 2130837515;
        public static final int box_left_bottom = 2130837516;
        public static final int box_left_middle = 2130837517;
        public static final int box_left_up = 2130837518;
        public static final int box_right_bottom = 2130837519;
        public static final int box_right_up = 2130837520;
        public static final int btn_ok_normal = 2130837522;
        public static final int btn_ok_press = 2130837523;
        public static final int btn_prompt_normal = 2130837524;
        public static final int btn_prompt_press = 2130837525;
        public static final int button_no_prompt = 2130837527;
        public static final int button_ok = 2130837529;
        public static final int crank = 2130837533;
        public static final int crank_order_phone = 2130837534;
        public static final int crank_order_web = 2130837535;
        public static final int digit_circle = 2130837551;
        public static final int divider = 2130837552;
        public static final int divider_adapter = 2130837553;
        public static final int divider_dialog = 2130837554;
        public static final int float_left_panel_normal = 2130837557;
        public static final int float_left_panel_selected = 2130837558;
        public static final int float_line = 2130837559;
        public static final int float_right_panel_normal = 2130837560;
        public static final int float_right_panel_selected = 2130837561;
        public static final int ic_launcher = 2130837568;
        public static final int left_float_panel = 2130837577;
        public static final int qvod_crank = 2130837586;
        public static final int right_finger_normal = 2130837591;
        public static final int right_float_panel = 2130837592;
        public static final int roll = 2130837593;
    }

    public static final class id {
        public static final int click_confirm = 2131492901;
        public static final int contentPanel = 2131492877;
        public static final int crank_order_info = 2131492903;
        public static final int footerContainer = 2131492893;
        public static final int functionPanel = 2131492887;
        public static final int img_cicle = 2131492883;
        public static final int img_crank = 2131492884;
        public static final int item_left_mode = 2131492971;
        public static final int item_right_mode = 2131492972;
        public static final int left_text = 2131492878;
        public static final int middle_panel = 2131492879;
        public static final int mode_prompt = 2131492970;
        public static final int mouse_right_finger = 2131492973;
        public static final int mouse_view_screen = 2131492969;
        public static final int nine_discreption = 2131492897;
        public static final int nine_img = 2131492896;
        public static final int parentPanel = 2131492876;
        public static final int right_text = 2131492885;
        public static final int rocker_discreption = 2131492900;
        public static final int ten_discreption = 2131492899;
        public static final int ten_img = 2131492898;
        public static final int three_discreption = 2131492895;
        public static final int three_img = 2131492894;
        public static final int tx_arrow = 2131492881;
        public static final int tx_left_pression = 2131492880;
        public static final int tx_left_rocker = 2131492882;
        public static final int tx_moon = 2131492890;
        public static final int tx_mountain = 2131492889;
        public static final int tx_right_pression = 2131492886;
        public static final int tx_right_rocker = 2131492892;
        public static final int tx_sun = 2131492891;
        public static final int tx_water = 2131492888;
    }

    public static final class layout {
        public static final int adapter_main = 2130903041;
        public static final int crank_order = 2130903043;
        public static final int mouse_view = 2130903055;
    }

    public static final class raw {
        public static final int adapte_db = 2131099648;
    }

    public static final class string {
        public static final int add_adapter = 2131165191;
        public static final int app_name = 2131165184;
        public static final int change_currentmode = 2131165203;
        public static final int change_mode = 2131165210;
        public static final int change_mode_prompt = 2131165204;
        public static final int confirm = 2131165185;
        public static final int crank_config = 2131165199;
        public static final int crank_connected = 2131165196;
        public static final int crank_disconnected = 2131165197;
        public static final int crank_order = 2131165222;
        public static final int crank_order_phone = 2131165223;
        public static final int crank_order_web = 2131165224;
        public static final int current_mode = 2131165202;
        public static final int custom_adapter = 2131165190;
        public static final int edit_adapter = 2131165192;
        public static final int first_install_dirver = 2131165201;
        public static final int hand_click_ok = 2131165217;
        public static final int hand_handle_rock = 2131165220;
        public static final int hand_handle_rock_shake = 2131165219;
        public static final int hand_handle_show = 2131165221;
        public static final int hand_key_instruction = 2131165213;
        public static final int hand_key_nine = 2131165215;
        public static final int hand_key_ten = 2131165216;
        public static final int hand_key_three = 2131165214;
        public static final int talvora_service_phone = 2131165218;
        public static final int js_touch_disinit = 2131165198;
        public static final int key_A = 2131165230;
        public static final int key_back = 2131165231;
        public static final int key_start = 2131165232;
        public static final int mode_crank = 2131165205;
        public static final int mode_keyadapter = 2131165206;
        public static final int mode_mouse = 2131165207;
        public static final int more = 2131165212;
        public static final int no_more = 2131165209;
        public static final int no_support_vertical = 2131165194;
        public static final int noprompt = 2131165186;
        public static final int ok = 2131165211;
        public static final int op_mode = 2131165187;
        public static final int oprator_prompt = 2131165208;
        public static final int plugin_check_exception = 2131165227;
        public static final int plugin_install_failed = 2131165229;
        public static final int plugin_install_successful = 2131165228;
        public static final int plugin_not_installed = 2131165225;
        public static final int plugin_version_not_match = 2131165226;
        public static final int progress_installing = 2131165200;
        public static final int select_adapter = 2131165193;
        public static final int server_adapter = 2131165189;
        public static final int stepInto = 2131165195;
        public static final int test = 2131165188;
    }

    public static final class style {
        public static final int AppTheme = 2131361798;
        public static final int adapterDialogTextStyle = 2131361797;
        public static final int boxStyle = 2131361794;
        public static final int dialogAdapter = 2131361796;
        public static final int largeText = 2131361792;
        public static final int smallText = 2131361793;
        public static final int toast = 2131361795;
    }

    public static final class xml {
        public static final int keyevent_map = 2131034112;
    }
}
