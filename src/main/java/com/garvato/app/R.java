package com.garvato.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099737;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230866;
        public static int ic_launcher_foreground = 2131230867;
        public static int splash = 2131230882;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        private layout() {}
    }

    public static final class xml {
        public static int config = 2131886081;
        public static int file_paths = 2131886082;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689558;
        public static int package_name = 2131689574;
        public static int title_activity_main = 2131689577;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        private style() {}
    }
}
