package org.dordevel.terminal;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name      = 0x7f090001;
        public static int window_title  = 0x7f090057;
        private string() {}
    }

    public static final class style {
        public static int Theme_DordeVel = 0x7f0a000a;
        private style() {}
    }

    public static final class drawable {
        /** DordeVel logo drawable. */
        public static int dordevel_logo = 0x7f040013;
        private drawable() {}
    }

    public static final class mipmap {
        /** App launcher icon. */
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
}
