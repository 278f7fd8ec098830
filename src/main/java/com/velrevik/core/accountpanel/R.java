package com.velrevik.core.accountpanel;

/**
 * Resource IDs for the account panel module.
 */
public final class R {
    private R() {}

    /** Drawables used by the panel. */
    public static final class drawable {
        private drawable() {}

        public static int ic_panel_cloud = 0x7f070031;

        // Language flags.
        public static int flag_ar = 0x7f070014;
        public static int flag_de = 0x7f070015;
        public static int flag_el = 0x7f070016;
        public static int flag_en = 0x7f070017;
        public static int flag_fa = 0x7f070018;
        public static int flag_fil = 0x7f070019;
        public static int flag_fr = 0x7f07001a;
        public static int flag_it = 0x7f07001b;
        public static int flag_ja = 0x7f07001c;
        public static int flag_nl = 0x7f07001d;
        public static int flag_ro = 0x7f07001e;
        public static int flag_ru = 0x7f07001f;
        public static int flag_sv = 0x7f070020;
        public static int flag_tr = 0x7f070021;
        public static int flag_uk = 0x7f070022;
        public static int flag_ur = 0x7f070023;
        public static int flag_vi = 0x7f070024;
        public static int flag_zh_cn = 0x7f070025;
        public static int flag_zh_tw = 0x7f070026;
    }

    /** Boolean resources. */
    public static final class bool {
        private bool() {}

        public static int velrevik_hide_purchases = 0x7f040003;
    }

    /** Panel strings. */
    public static final class string {
        private string() {}

        public static int panel_account_not_found = 0x7f0f00c9;
        public static int panel_add_account = 0x7f0f00ca;
        public static int panel_change_photo = 0x7f0f00cb;
        public static int panel_close = 0x7f0f00cc;
        public static int panel_code_send_failed = 0x7f0f00cd;
        public static int panel_code_wrong = 0x7f0f00ce;
        public static int panel_done = 0x7f0f00cf;
        public static int panel_get_more = 0x7f0f00d0;
        public static int panel_hide_accounts = 0x7f0f00d1;

        public static int panel_language = 0x7f0f00d2;
        public static int panel_language_add = 0x7f0f00d3;
        public static int panel_language_add_title = 0x7f0f00d4;
        public static int panel_language_empty = 0x7f0f00d5;
        public static int panel_language_failed = 0x7f0f00d6;
        public static int panel_language_lede = 0x7f0f00d7;
        public static int panel_language_move_down = 0x7f0f00d8;
        public static int panel_language_move_up = 0x7f0f00d9;
        public static int panel_language_no_matches = 0x7f0f00da;
        public static int panel_language_preferred = 0x7f0f00db;
        public static int panel_language_preferred_hint = 0x7f0f00dc;
        public static int panel_language_preferred_title = 0x7f0f00dd;
        public static int panel_language_remove = 0x7f0f00de;
        public static int panel_language_search = 0x7f0f00df;
        public static int panel_manage_account = 0x7f0f00e0;
        public static int panel_manage_devices = 0x7f0f00e1;
        public static int panel_network_error = 0x7f0f00e2;

        public static int panel_password_failed = 0x7f0f00e3;
        public static int panel_password_wrong = 0x7f0f00e4;
        public static int panel_plan_basic = 0x7f0f00e5;
        public static int panel_privacy_policy = 0x7f0f00e6;
        public static int panel_show_accounts = 0x7f0f00e7;
        public static int panel_sign_in_again = 0x7f0f00e8;
        public static int panel_storage_clean = 0x7f0f00e9;
        public static int panel_storage_get = 0x7f0f00ea;

        public static int panel_storage_of = 0x7f0f00eb;
        public static int panel_storage_percent_of = 0x7f0f00ec;
        public static int panel_storage_unlimited = 0x7f0f00ed;
        public static int panel_storage_used = 0x7f0f00ee;
        public static int panel_terms = 0x7f0f00ef;
    }
}
