package com.ixravio.android.orion;

public final class R {
    private R() {}

    public static final class id {
        public static final int content_frame = 0x7f0a00a4;
        public static final int drawer_layout = 0x7f0a00c5;
        public static final int left_drawer = 0x7f0a0111;
        public static final int mainWebView = 0x7f0a0126;

        private id() {}
    }

    public static final class layout {
        public static final int activity_navbar = 0x7f0d0028;

        private layout() {}
    }

    public static final class string {
        public static final int action_lock = 0x7f120038;
        public static final int action_patient_list = 0x7f12003b;
        public static final int action_patient_search = 0x7f12003c;
        public static final int action_schedule = 0x7f12003e;
        public static final int action_settings = 0x7f120040;
        public static final int drawer_close = 0x7f1200a2;
        public static final int drawer_open = 0x7f1200a3;

        private string() {}
    }
}
