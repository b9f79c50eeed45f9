package com.drabedor.bigbazar;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class id {
        public static int swipeRefreshLayout = 0x7f08009f;
        public static int webView = 0x7f0800c4;
        public static int layoutError = 0x7f080069;
        public static int tvErrorTitle = 0x7f0800b9;
        public static int tvErrorSubtitle = 0x7f0800b8;
        public static int ivErrorIcon = 0x7f080068;
        public static int btnNetworkSettings = 0x7f080046;
        public static int btnRetry = 0x7f080047;
        public static int progressBar = 0x7f08007b;
        public static int customViewContainer = 0x7f080052;
        public static int tvOfflineBanner = 0x7f0800ba;
        public static int pbRetry = 0x7f08007a;
        public static int rootContainer = 0x7f080082;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int no_internet_title = 0x7f0d002d;
        public static int no_internet_subtitle = 0x7f0d002c;
        public static int server_error_title = 0x7f0d0032;
        public static int server_error_subtitle = 0x7f0d0031;
        public static int try_again = 0x7f0d0034;
        public static int offline_banner_text = 0x7f0d002e;
        public static int back_online_text = 0x7f0d001d;
        public static int download_started = 0x7f0d0027;
        public static int download_failed = 0x7f0d0026;
        public static int network_settings = 0x7f0d002b;
        public static int press_back_again_to_exit = 0x7f0d002f;

        private string() {}
    }

    public static final class color {
        public static int text_dark = 0x7f050060;
        public static int text_muted = 0x7f050061;
        public static int offline_banner_bg = 0x7f05004b;
        public static int background_white = 0x7f050021;
        public static int brand_orange = 0x7f050023;
        public static int brand_blue = 0x7f050022;
        public static int brand_orange_dark = 0x7f050024;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_wifi_off = 0x7f070063;
        public static int bg_button_orange = 0x7f07004f;
        public static int bigbazar_app_icon_512 = 0x7f070050;
        public static int ic_launcher_background = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070062;
        public static int no_internet = 0x7f070065;
        public static int progress_bar_horizontal = 0x7f070073;
        public static int splash_icon = 0x7f070074;

        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100001;
        public static int backup_rules = 0x7f100000;
        public static int file_paths = 0x7f100002;

        private xml() {}
    }

    public static final class style {
        public static int Theme_BigBazar = 0x7f0e0112;
        public static int Theme_App_Starting = 0x7f0e00fb;

        private style() {}
    }
}
