package com.daldevia.app;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int card = 0x7f010001;
        public static final int card_hi = 0x7f010002;
        public static final int line = 0x7f010004;
        public static final int red = 0x7f010006;
        public static final int red_dark = 0x7f010007;
        public static final int text = 0x7f010008;
        public static final int muted = 0x7f010005;
        public static final int green = 0x7f010003;
    }

    public static final class drawable {
        public static final int ic_bot_payment = 0x7f02000b;
        public static final int ic_bot_book = 0x7f020008;
        public static final int ic_bot_hours = 0x7f02000a;
        public static final int ic_bot_track = 0x7f02000d;
        public static final int ic_bot_contact = 0x7f020009;
        public static final int ic_bot_services = 0x7f02000c;
        public static final int contact_chat = 0x7f020006;
        public static final int contact_call = 0x7f020005;
        public static final int ic_arrow_down = 0x7f020007;
        public static final int bg_card = 0x7f020001;
        public static final int bg_input = 0x7f020003;
        public static final int bg_spinner = 0x7f020004;
        public static final int bg_chip = 0x7f020002;
        public static final int bg_btn_primary = 0x7f020000;
        public static final int nav_home = 0x7f020010;
        public static final int nav_services = 0x7f020012;
        public static final int nav_book = 0x7f02000f;
        public static final int nav_track = 0x7f020013;
        public static final int nav_assist = 0x7f02000e;
        public static final int nav_more = 0x7f020011;
    }

    public static final class font {
        public static final int cairo_400 = 0x7f030000;
        public static final int cairo_700 = 0x7f030001;
        public static final int cairo_900 = 0x7f030002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
    }

    public static final class style {
        public static final int DaldeViaTheme = 0x7f070000;
    }

    public static final class raw {
        public static final int isrg_root_x1 = 0x7f050000;
        public static final int isrg_root_x2 = 0x7f050001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f080000;
    }
}
