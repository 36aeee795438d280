package com.ixmevio.app;

/** Static app resource IDs. */
public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165298;
        public static int ic_launcher_foreground = 2131165299;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131558431;

        private string() {
        }
    }

    public static final class style {
        public static int CapturePermissionTheme = 2131624098;
        public static int PaymentCallbackTheme = 2131624099;
        public static int AppTheme = 2131623941;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }
}
