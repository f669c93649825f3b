package com.welrira.mach1;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000f;
        public static int mach1_bg = 0x7f030010;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_plane = 0x7f05001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_bg = 0x7f090001;
        public static int ic_launcher_fg = 0x7f090002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Mach1 = 0x7f0b0005;
    }
}
