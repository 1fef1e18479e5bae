package com.android.volley;

/**
 * Helper class that declares resource IDs used within the library.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int no_internet = 0x7f0e009e;
        public static final int generic_server_down = 0x7f0e0089;
        public static final int generic_server_timeout = 0x7f0e008a;
        public static final int auth_failed = 0x7f0e005c;
        public static final int generic_error = 0x7f0e0088;
        public static final int parsing_failed = 0x7f0e00a2;
        public static final int no_network_connection = 0x7f0e009f;
    }

    public static final class dimen {
        private dimen() {}

        public static final int photo_crop_stroke_width = 0x7f0700a0;
        public static final int photo_crop_width = 0x7f0700a1;
        public static final int photo_preview_size = 0x7f0700a2;
    }

    public static final class color {
        private color() {}

        public static final int photo_crop_dim_color = 0x7f06005c;
        public static final int photo_crop_highlight_color = 0x7f06005d;
        public static final int solid_black = 0x7f06006c;
    }
}
