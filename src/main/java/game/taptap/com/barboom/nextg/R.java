package game.taptap.com.barboom.nextg;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int Loading = 0x7f0d0000;
        public static int app_id = 0x7f0d001d;
        public static int app_name = 0x7f0d001e;
        public static int exit_confirm_cancel = 0x7f0d0025;
        public static int exit_confirm_exit = 0x7f0d0026;
        public static int exit_confirm_message = 0x7f0d0027;
        public static int exit_confirm_title = 0x7f0d0028;
        public static int loading_logo_content_desc = 0x7f0d0029;
        public static int privacy = 0x7f0d002b;
        public static int privacyTitle = 0x7f0d002c;
        public static int privacy_btn_agree = 0x7f0d002d;
        public static int privacy_btn_disagree = 0x7f0d002e;
        public static int privacy_startup_title = 0x7f0d002f;
        public static int splash_addiction_body = 0x7f0d0033;
        public static int splash_addiction_title = 0x7f0d0034;
        public static int splash_blank_content_desc = 0x7f0d0035;
        public static int splash_enter_game = 0x7f0d0036;
        public static int splash_logo_content_desc = 0x7f0d0037;
        public static int splash_media_id = 0x7f0d0038;
        public static int taptap_client_id = 0x7f0d003a;
        public static int taptap_client_token = 0x7f0d003b;
        public static int taptap_server_url = 0x7f0d003c;
        public static int warning = 0x7f0d007b;
    }

    public static final class id {
        private id() {}
        public static int btn_cancle = 0x7f08005d;
        public static int btn_ok = 0x7f08005e;
        public static int iv_ing = 0x7f0800bb;
        public static int ll_body = 0x7f0800c9;
        public static int ll_read_priavate = 0x7f0800cc;
        public static int loading_logo = 0x7f0800ce;
        public static int loading_overlay = 0x7f0800cf;
        public static int splash_ad_container = 0x7f080116;
        public static int splash_addiction_body = 0x7f080117;
        public static int splash_addiction_title = 0x7f080118;
        public static int splash_bottom_container = 0x7f080119;
        public static int splash_center_logo = 0x7f08011a;
        public static int tv_msg = 0x7f08016c;
        public static int tv_sava_dialog_cancel = 0x7f080170;
        public static int tv_sava_dialog_confirg = 0x7f080171;
        public static int tv_sava_dialog_message = 0x7f080172;
        public static int tv_sava_dialog_title = 0x7f080173;
        public static int view_line = 0x7f08017e;
        public static int webview_container = 0x7f080189;
    }

    public static final class color {
        private color() {}
        public static int aliceblue = 0x7f05001b;
        public static int antiquewhite = 0x7f05001e;
        public static int aqua = 0x7f05001f;
        public static int aquamarine = 0x7f050020;
        public static int azure = 0x7f050021;
        public static int beige = 0x7f050026;
        public static int bisque = 0x7f050027;
        public static int black = 0x7f050028;
        public static int blanchedalmond = 0x7f050029;
        public static int blueviolet = 0x7f05002a;
        public static int brown = 0x7f050031;
        public static int burlywood = 0x7f050032;
        public static int cadetblue = 0x7f050035;
        public static int chartreuse = 0x7f050036;
        public static int chocolate = 0x7f050037;
        public static int colorDeafault = 0x7f050039;
        public static int coral = 0x7f050041;
        public static int cornflowerblue = 0x7f050042;
        public static int cornsilk = 0x7f050043;
        public static int crimson = 0x7f050044;
        public static int cyan = 0x7f050045;
        public static int darkblue = 0x7f050046;
        public static int darkcyan = 0x7f050047;
        public static int darkgoldenrod = 0x7f050048;
        public static int darkgray = 0x7f050049;
        public static int darkgreen = 0x7f05004a;
        public static int darkgrey = 0x7f05004b;
        public static int darkkhaki = 0x7f05004c;
        public static int darkmagenta = 0x7f05004d;
        public static int darkolivegreen = 0x7f05004e;
        public static int darkorange = 0x7f05004f;
        public static int darkorchid = 0x7f050050;
        public static int darkred = 0x7f050051;
        public static int darksalmon = 0x7f050052;
        public static int darkseagreen = 0x7f050053;
        public static int darkslateblue = 0x7f050054;
        public static int darkslategray = 0x7f050055;
        public static int darkslategrey = 0x7f050056;
        public static int darkturquoise = 0x7f050057;
        public static int darkviolet = 0x7f050058;
        public static int deeppink = 0x7f050059;
        public static int deepskyblue = 0x7f05005a;
        public static int dimgray = 0x7f05005f;
        public static int dimgrey = 0x7f050060;
        public static int dodgerblue = 0x7f050061;
        public static int firebrick = 0x7f050065;
        public static int floralwhite = 0x7f050066;
        public static int forestgreen = 0x7f050069;
        public static int fuchsia = 0x7f05006a;
        public static int gainsboro = 0x7f05006b;
        public static int ghostwhite = 0x7f05006c;
        public static int gold = 0x7f05006d;
        public static int goldenrod = 0x7f05006e;
        public static int gray = 0x7f05006f;
        public static int green = 0x7f050070;
        public static int greenyellow = 0x7f050071;
        public static int grey = 0x7f050072;
        public static int honeydew = 0x7f050075;
        public static int hotpink = 0x7f050076;
        public static int indianred = 0x7f050077;
        public static int indigo = 0x7f050078;
        public static int ivory = 0x7f050079;
        public static int khaki = 0x7f05007a;
        public static int lavender = 0x7f05007b;
        public static int lavenderblush = 0x7f05007c;
        public static int lawngreen = 0x7f05007d;
        public static int lemonchiffon = 0x7f05007e;
        public static int lightblue = 0x7f05007f;
        public static int lightcoral = 0x7f050080;
        public static int lightcyan = 0x7f050081;
        public static int lightgoldenrodyellow = 0x7f050082;
        public static int lightgray = 0x7f050083;
        public static int lightgreen = 0x7f050084;
        public static int lightgrey = 0x7f050085;
        public static int lightpink = 0x7f050086;
        public static int lightsalmon = 0x7f050087;
        public static int lightseagreen = 0x7f050088;
        public static int lightskyblue = 0x7f050089;
        public static int lightslategray = 0x7f05008a;
        public static int lightslategrey = 0x7f05008b;
        public static int lightsteelblue = 0x7f05008c;
        public static int lightyellow = 0x7f05008d;
        public static int lime = 0x7f05008e;
        public static int limegreen = 0x7f05008f;
        public static int linen = 0x7f050090;
        public static int magenta = 0x7f050091;
        public static int maroon = 0x7f050092;
        public static int mediumaquamarine = 0x7f05009f;
        public static int mediumblue = 0x7f0500a0;
        public static int mediumorchid = 0x7f0500a1;
        public static int mediumpurple = 0x7f0500a2;
        public static int mediumseagreen = 0x7f0500a3;
        public static int mediumslateblue = 0x7f0500a4;
        public static int mediumspringgreen = 0x7f0500a5;
        public static int mediumturquoise = 0x7f0500a6;
        public static int mediumvioletred = 0x7f0500a7;
        public static int midnightblue = 0x7f0500a8;
        public static int mintcream = 0x7f0500a9;
        public static int mistyrose = 0x7f0500aa;
        public static int moccasin = 0x7f0500ab;
        public static int navajowhite = 0x7f0500ac;
        public static int navy = 0x7f0500ad;
        public static int oldlace = 0x7f0500b0;
        public static int olive = 0x7f0500b1;
        public static int olivedrab = 0x7f0500b2;
        public static int orange = 0x7f0500b3;
        public static int orangered = 0x7f0500b4;
        public static int orchid = 0x7f0500b5;
        public static int palegoldenrod = 0x7f0500b6;
        public static int palegreen = 0x7f0500b7;
        public static int paleturquoise = 0x7f0500b8;
        public static int palevioletred = 0x7f0500b9;
        public static int papayawhip = 0x7f0500ba;
        public static int peachpuff = 0x7f0500bb;
        public static int peru = 0x7f0500bc;
        public static int pink = 0x7f0500bd;
        public static int plum = 0x7f0500be;
        public static int powderblue = 0x7f0500bf;
        public static int purple = 0x7f0500c8;
        public static int red = 0x7f0500c9;
        public static int rosybrown = 0x7f0500cc;
        public static int royalblue = 0x7f0500cd;
        public static int saddlebrown = 0x7f0500ce;
        public static int salmon = 0x7f0500cf;
        public static int sandybrown = 0x7f0500d0;
        public static int seagreen = 0x7f0500d1;
        public static int seashell = 0x7f0500d2;
        public static int sienna = 0x7f0500d7;
        public static int silver = 0x7f0500d8;
        public static int skyblue = 0x7f0500d9;
        public static int slateblue = 0x7f0500da;
        public static int slategray = 0x7f0500db;
        public static int slategrey = 0x7f0500dc;
        public static int snow = 0x7f0500dd;
        public static int springgreen = 0x7f0500de;
        public static int steelblue = 0x7f0500df;
        public static int tan = 0x7f0500e6;
        public static int teal = 0x7f0500e7;
        public static int thistle = 0x7f0500e8;
        public static int title = 0x7f0500e9;
        public static int tomato = 0x7f0500ea;
        public static int transparent = 0x7f0500ed;
        public static int turquoise = 0x7f0500f7;
        public static int violet = 0x7f0500f8;
        public static int wheat = 0x7f0500f9;
        public static int white = 0x7f0500fa;
        public static int whitesmoke = 0x7f0500fb;
        public static int yellow = 0x7f0500fc;
    }

    public static final class drawable {
        private drawable() {}
        public static int age_confirm = 0x7f07004f;
        public static int arror_foreground = 0x7f070050;
        public static int blank = 0x7f070052;
        public static int btn_bg_creative = 0x7f070053;
        public static int ic_loading = 0x7f070068;
        public static int icon = 0x7f07006a;
        public static int logo = 0x7f07006e;
        public static int rect_white_bg = 0x7f07007c;
        public static int round_orner = 0x7f07007d;
        public static int splash_company_logo = 0x7f07007e;
        public static int underline = 0x7f070096;
    }

    public static final class layout {
        private layout() {}
        public static int activity_ad_splash = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_splash = 0x7f0b001e;
        public static int cake_show_dialog_layout = 0x7f0b0020;
        public static int dialog_loading = 0x7f0b0029;
        public static int private_dialog = 0x7f0b0031;
        public static int resolve_dialog = 0x7f0b0032;
    }

    public static final class style {
        private style() {}
        public static int Animation = 0x7f0e0003;
        public static int AppTheme = 0x7f0e0007;
        public static int AppTheme_Transparent = 0x7f0e0008;
        public static int Base_Theme_WebViewGame = 0x7f0e004e;
        public static int PrimaryButton = 0x7f0e00be;
        public static int Theme_Ios_Dialog = 0x7f0e0121;
        public static int Theme_Loading_Dialog = 0x7f0e0122;
        public static int Theme_WebViewGame = 0x7f0e0123;
        public static int Theme_WebViewGame_Splash = 0x7f0e0124;
        public static int activityTheme = 0x7f0e0179;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
        public static int pangle_file_paths = 0x7f100002;
        public static int provider_paths = 0x7f100003;
    }
}
