package app.zalvario.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int gold = 2130837508;
        public static int icon_tile = 2130837509;
        public static int page = 2130837512;
        public static int screen = 2130837513;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2130968576;
        private drawable() {
        }
    }

    public static final class id {
        public static int fullscreen = 2131034156;
        public static int root = 2131034171;
        public static int web = 2131034193;

        private id() {
        }
    }


    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int downloads_channel = 2131296265;
        public static int relay_failed = 2131296266;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZalvarioTv = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security_config = 2131492865;
        public static int update_files = 2131492866;

        private xml() {
        }
    }
}
