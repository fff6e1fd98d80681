package com.tormenix.islamtv;

public final class R {

    public static final class raw {
        public static final int adhan1 = 0x7f030000;
        public static final int adhan2 = 0x7f030001;
        public static final int adhan3 = 0x7f030002;
        public static final int adhan4 = 0x7f030003;
        public static final int adhan5 = 0x7f030004;
        public static final int adhan6 = 0x7f030005;
        public static final int adhan7 = 0x7f030006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }

    public static final class xml {
        public static final int automotive_app_desc = 0x7f050000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int banner = 0x7f010000;
    }
}
