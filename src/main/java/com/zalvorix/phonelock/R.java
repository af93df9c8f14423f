package com.zalvorix.phonelock;

/** Application resources (mirrors build output). */
public final class R {

    private R() {}

    /** String resources. */
    public static final class string {
        private string() {}

        public static int app_name = 2131230720;
        public static int power_service_desc = 2131230728;
    }

    /** Style (theme) resources. */
    public static final class style {
        private style() {}

        public static int Theme_PhoneLock = 2131296261;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        public static int device_admin = 2131427328;
        public static int file_paths = 2131427329;
        public static int power_service = 2131427330;
    }
}
