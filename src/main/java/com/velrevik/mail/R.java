package com.velrevik.mail;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_velrevik_mail = 0x7f070030;
        public static int ic_launcher_fg = 0x7f07002f;
        public static int ic_stat_velrevik = 0x7f070032;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f05000f;
    }

    public static final class string {
        private string() {}
        public static int account_not_installed = 0x7f0f0000;
        public static int accounts_title = 0x7f0f0001;
        public static int action_add_account = 0x7f0f0002;
        public static int action_add_star = 0x7f0f0003;
        public static int action_back = 0x7f0f0004;
        public static int action_block_sender = 0x7f0f0005;
        public static int action_cancel = 0x7f0f0006;
        public static int action_clear = 0x7f0f0007;
        public static int action_close = 0x7f0f0008;
        public static int action_close_search = 0x7f0f0009;
        public static int action_compose = 0x7f0f000a;
        public static int action_create = 0x7f0f000b;
        public static int action_delete = 0x7f0f000c;
        public static int action_details = 0x7f0f000d;
        public static int action_discard = 0x7f0f000e;
        public static int action_done = 0x7f0f000f;
        public static int action_forward = 0x7f0f0010;
        public static int action_label_as = 0x7f0f0011;
        public static int action_manage_accounts = 0x7f0f0012;
        public static int action_mark_unread = 0x7f0f0013;
        public static int action_mark_unread_here = 0x7f0f0014;
        public static int action_more = 0x7f0f0015;
        public static int action_move_to = 0x7f0f0016;
        public static int action_mute = 0x7f0f0017;
        public static int action_new_label = 0x7f0f0018;
        public static int action_not_important = 0x7f0f0019;
        public static int action_reply = 0x7f0f001a;
        public static int action_report_spam = 0x7f0f001b;
        public static int action_retry = 0x7f0f001c;
        public static int action_search = 0x7f0f001d;
        public static int action_send = 0x7f0f001e;
        public static int action_show_all = 0x7f0f001f;
        public static int action_show_all_count = 0x7f0f0020;
        public static int action_show_less = 0x7f0f0021;
        public static int action_sign_in = 0x7f0f0022;
        public static int action_snooze = 0x7f0f0023;
        public static int action_snooze_until = 0x7f0f0024;
        public static int action_star = 0x7f0f0025;
        public static int action_unstar = 0x7f0f0026;
        public static int app_name = 0x7f0f0028;
        public static int cat_promotions = 0x7f0f0030;
        public static int cat_social = 0x7f0f0031;
        public static int cat_updates = 0x7f0f0032;
        public static int challenge_approved = 0x7f0f0033;
        public static int challenge_approved_title = 0x7f0f0034;
        public static int challenge_denied = 0x7f0f0035;
        public static int challenge_denied_title = 0x7f0f0036;
        public static int challenge_device = 0x7f0f0037;
        public static int challenge_from = 0x7f0f0038;
        public static int challenge_no = 0x7f0f0039;
        public static int challenge_no_location = 0x7f0f003a;
        public static int challenge_number_hint = 0x7f0f003b;
        public static int challenge_question = 0x7f0f003c;
        public static int challenge_tap_number = 0x7f0f003d;
        public static int challenge_title = 0x7f0f003e;
        public static int challenge_unknown_device = 0x7f0f003f;
        public static int challenge_yes = 0x7f0f0040;
        public static int channel_mail = 0x7f0f0041;
        public static int channel_mail_desc = 0x7f0f0042;
        public static int channel_signin = 0x7f0f0043;
        public static int compose_body_hint = 0x7f0f0058;
        public static int compose_from = 0x7f0f0059;
        public static int compose_new = 0x7f0f005a;
        public static int compose_subject = 0x7f0f005b;
        public static int compose_to = 0x7f0f005c;
        public static int empty_no_labels = 0x7f0f0060;
        public static int empty_no_mail = 0x7f0f0061;
        public static int empty_nothing_here = 0x7f0f0062;
        public static int err_action_failed = 0x7f0f0063;
        public static int err_block_failed = 0x7f0f0064;
        public static int err_label_failed = 0x7f0f0065;
        public static int err_load_mail = 0x7f0f0066;
        public static int err_load_thread = 0x7f0f0067;
        public static int err_no_recipient = 0x7f0f0068;
        public static int err_send_failed = 0x7f0f0069;
        public static int err_snooze_failed = 0x7f0f006a;
        public static int folder_drafts = 0x7f0f006c;
        public static int folder_inbox = 0x7f0f006d;
        public static int folder_sent = 0x7f0f006e;
        public static int folder_snoozed = 0x7f0f006f;
        public static int folder_spam = 0x7f0f0070;
        public static int folder_starred = 0x7f0f0071;
        public static int folder_trash = 0x7f0f0072;
        public static int gate_get_services = 0x7f0f0073;
        public static int gate_installed = 0x7f0f0074;
        public static int gate_needs_services = 0x7f0f0075;
        public static int gate_services_explains = 0x7f0f0076;
        public static int gate_sign_in_body = 0x7f0f0077;
        public static int gate_sign_in_title = 0x7f0f0078;
        public static int gcm_defaultSenderId = 0x7f0f0079;
        public static int google_api_key = 0x7f0f007a;
        public static int google_app_id = 0x7f0f007b;
        public static int google_crash_reporting_api_key = 0x7f0f007c;
        public static int google_storage_bucket = 0x7f0f007d;
        public static int label_name = 0x7f0f0080;
        public static int labels_create = 0x7f0f0081;
        public static int labels_nest_hint = 0x7f0f0082;
        public static int nav_categories = 0x7f0f00bc;
        public static int nav_folders = 0x7f0f00bd;
        public static int nav_labels = 0x7f0f00be;
        public static int no_subject = 0x7f0f00c0;
        public static int notif_confirm_its_you = 0x7f0f00c2;
        public static int notif_latest = 0x7f0f00c3;
        public static int notif_new_count = 0x7f0f00c4;
        public static int notif_new_mail = 0x7f0f00c5;
        public static int notif_signed_out_body = 0x7f0f00c6;
        public static int notif_signed_out_detail = 0x7f0f00c7;
        public static int notif_signed_out_title = 0x7f0f00c8;
        public static int project_id = 0x7f0f00f0;
        public static int snooze_later_today = 0x7f0f00f4;
        public static int snooze_next_week = 0x7f0f00f5;
        public static int snooze_tomorrow = 0x7f0f00f6;
        public static int sort_date = 0x7f0f00f7;
        public static int theme_crt = 0x7f0f00ff;
        public static int theme_dark = 0x7f0f0100;
        public static int theme_light = 0x7f0f0101;
        public static int theme_system = 0x7f0f0102;
        public static int theme_title = 0x7f0f0103;
        public static int thread_hide_quoted = 0x7f0f0104;
        public static int thread_show_quoted = 0x7f0f0105;
        public static int thread_view_dark = 0x7f0f0106;
        public static int thread_view_light = 0x7f0f0107;
        public static int toast_blocked = 0x7f0f0108;
        public static int toast_deleted = 0x7f0f0109;
        public static int toast_importance = 0x7f0f010a;
        public static int toast_labeled = 0x7f0f010b;
        public static int toast_marked_unread = 0x7f0f010c;
        public static int toast_moved_to = 0x7f0f010d;
        public static int toast_muted = 0x7f0f010e;
        public static int toast_snoozed = 0x7f0f010f;
        public static int view_all_inboxes = 0x7f0f0118;
    }

    public static final class plurals {
        private plurals() {}
        public static int new_email_count = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int syncadapter = 0x7f120001;
    }

    public static final class style {
        private style() {}
        public static int Theme_VelrevikMail = 0x7f10000a;
    }
}
