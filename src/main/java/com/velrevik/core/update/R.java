package com.velrevik.core.update;

/** Resource IDs for the self-update module. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int update_failed = 0x7f0f0112;
        public static int update_install = 0x7f0f0113;
        public static int update_later = 0x7f0f0114;
        public static int update_pending_more = 0x7f0f0115;
        public static int update_ready = 0x7f0f0116;
        public static int update_title = 0x7f0f0117;
    }

    public static final class xml {
        private xml() {}

        public static int velrevik_update_paths = 0x7f120000;
    }
}
