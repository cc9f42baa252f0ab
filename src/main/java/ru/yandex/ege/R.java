package ru.yandex.ege;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int close_menu_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int splash=0x7f020002;
        public static final int splash_xlarge=0x7f020003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int quit=0x7f040001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
