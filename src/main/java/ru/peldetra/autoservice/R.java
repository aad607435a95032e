package ru.peldetra.autoservice;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
        // Firebase
        public static int gcm_defaultSenderId = 0x7f0a001d;
        public static int google_api_key = 0x7f0a001e;
        public static int google_app_id = 0x7f0a001f;
        public static int google_storage_bucket = 0x7f0a0021;
        public static int project_id = 0x7f0a0022;
        public static int google_crash_reporting_api_key = 0x7f0a0020;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0a0009;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f04001d;
        public static int ic_launcher_foreground = 0x7f04001e;
        public static int ic_splash = 0x7f04001f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}

        public static int primary = 0x7f020013;
        public static int primary_dark = 0x7f020014;
        public static int accent = 0x7f020000;
        public static int text_primary = 0x7f020015;
        public static int text_secondary = 0x7f020016;
        public static int background = 0x7f020003;
    }

    public static final class id {
        private id() {}

        public static int webview = 0x7f050069;
        public static int progressBar = 0x7f050049;

        public static int loginContainer = 0x7f050041;
        public static int etOrgUrl = 0x7f050036;
        public static int etOrgCode = 0x7f050035;
        public static int btnLogin = 0x7f05002d;
        public static int btnClose = 0x7f05002c;
        public static int btnPrint = 0x7f05002e;
        public static int tvLoginError = 0x7f050063;
        public static int progressLogin = 0x7f05004a;
        public static int popupContainer = 0x7f050047;
        public static int popupWebView = 0x7f050048;

        public static int btnSubscribePro = 0x7f050030;
        public static int btnSubscribeBasic = 0x7f05002f;
        public static int btnBuyLifetime = 0x7f05002b;
        public static int tvDemo = 0x7f050061;
        public static int tvDemoMode = 0x7f050062;
        public static int tvRestorePurchase = 0x7f050064;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f070001;
        public static int activity_login = 0x7f070000;
        public static int activity_paywall = 0x7f070002;
    }

    public static final class style {
        private style() {}

        public static int Theme_AutoServiceApp = 0x7f0b000c;
        public static int Theme_AutoServiceApp_Paywall = 0x7f0b000d;
        public static int Theme_AutoServiceApp_Splash = 0x7f0b000e;
    }
}
