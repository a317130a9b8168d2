package com.tortelio.restauEm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int blue_600 = 2131034146;
        public static int gray_600 = 2131034218;
        public static int gray_700 = 2131034219;
        public static int ic_launcher_background = 2131034222;
        public static int purple_200 = 2131035058;
        public static int purple_500 = 2131035059;
        public static int purple_700 = 2131035060;
        public static int teal_200 = 2131035073;
        public static int teal_700 = 2131035074;
        public static int white = 2131035077;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
    }

    public static final class id {
        private id() {}

        public static int btnRetry = 2131230824;
        public static int layoutError = 2131230962;
        public static int layoutSplash = 2131230963;
        public static int webView = 2131231230;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main_webview = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int icon_description_home = 2131755080;
        public static int login_subtitle = 2131755082;
        public static int login_title = 2131755083;
        public static int tortelio_title = 2131755202;
    }

    public static final class style {
        private style() {}

        public static int Theme_TorteLio = 2131821240;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
