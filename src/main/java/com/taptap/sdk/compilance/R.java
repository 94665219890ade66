package com.taptap.sdk.compilance;

/**
 * 资源 ID。
 */
public final class R {

    private R() {
    }

    public static final class anim {
        public static int compliance_anim_loading = 2130772005;

        private anim() {
        }
    }

    public static final class color {
        public static int compliance_color_15c5ce = 2131034172;
        public static int compliance_color_222222 = 2131034173;
        public static int compliance_color_888888 = 2131034174;
        public static int compliance_color_bfbfbf = 2131034175;
        public static int compliance_color_black_a30 = 2131034176;

        private color() {
        }
    }

    public static final class drawable {
        public static int compliance_alert_negative_gray_bg = 2131165278;
        public static int compliance_alert_positive_bg = 2131165279;
        public static int compliance_bg_white_radius_8dp = 2131165280;
        public static int compliance_common_bg_toast = 2131165281;
        public static int compliance_edit_cursor = 2131165282;
        public static int compliance_loading = 2131165283;
        public static int compliance_loading_bg = 2131165284;
        public static int compliance_shape_bg_edit_text_18dp = 2131165285;
        public static int compliance_shape_bg_switch_account = 2131165286;
        public static int compliance_shape_solid_black_bg_12dp = 2131165287;
        public static int icon_back = 2131165291;
        public static int icon_close = 2131165292;
        public static int icon_triangle = 2131165293;
        public static int logo_tap_certification_service = 2131165295;

        private drawable() {
        }
    }

    public static final class id {
        public static int alert_root = 2131230788;
        public static int et_user_identification = 2131230870;
        public static int et_user_real_name = 2131230871;
        public static int fl_toast_loading = 2131230874;
        public static int include_title_bar = 2131230896;
        public static int iv_back = 2131230904;
        public static int iv_close = 2131230905;
        public static int iv_toast_loading = 2131230909;
        public static int ll_detail_tips = 2131230922;
        public static int ll_use_tap_real_name_tips = 2131230925;
        public static int tv_agree_use_button = 2131231069;
        public static int tv_alert_button_container = 2131231070;
        public static int tv_alert_negative = 2131231071;
        public static int tv_alert_positive = 2131231072;
        public static int tv_detail_information_tips = 2131231078;
        public static int tv_disagree_use_button = 2131231079;
        public static int tv_function_button = 2131231081;
        public static int tv_limit_tips = 2131231083;
        public static int tv_real_name_tips = 2131231087;
        public static int tv_switch_account_button = 2131231092;
        public static int tv_title = 2131231094;
        public static int tv_toast_message = 2131231095;
        public static int tv_user_authorization_verifying_tips = 2131231096;
        public static int web_content = 2131231111;

        private id() {
        }
    }

    public static final class layout {
        public static int compliance_dialog_common_title_bar = 2131427361;
        public static int compliance_dialog_compliance_alert = 2131427362;
        public static int compliance_dialog_health_reminder = 2131427363;
        public static int compliance_dialog_real_name = 2131427364;
        public static int compliance_dialog_tap_authorization = 2131427365;
        public static int compliance_loading_dialog = 2131427366;
        public static int compliance_view_toast_message = 2131427367;

        private layout() {
        }
    }

    public static final class string {
        public static int compliance_dialog_tap_authorization_title = 2131558431;
        public static int compliance_fetch_realname_fail = 2131558432;
        public static int compliance_network_error = 2131558433;
        public static int compliance_realname_success = 2131558434;
        public static int compliance_retry = 2131558435;
        public static int compliance_return_game = 2131558436;

        private string() {
        }
    }

    public static final class style {
        public static int compliance_common_text_style = 2131624316;

        private style() {
        }
    }
}
