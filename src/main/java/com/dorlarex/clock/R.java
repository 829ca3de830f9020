package com.dorlarex.clock;

/**
 * Resource ids.
 */
public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_bg = 0x7f010001;
        public static int ic_launcher_ink = 0x7f010002;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_mark = 0x7f020001;
        public static int ic_launcher_mono = 0x7f020002;
        public static int ic_stat_alarm = 0x7f020003;
        public static int ic_stat_timer = 0x7f020004;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Clock = 0x7f050000;
        public static int Theme_Clock_Invisible = 0x7f050001;
        public static int Theme_Clock_Ring = 0x7f050002;

        private style() {
        }
    }
}
