package com.alderex.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f060041;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_logo = 0x7f07004f;
        public static int logo_mark = 0x7f070075;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
        public static int app_name_en = 0x7f0e001d;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AldeRex = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int locales_config = 0x7f110002;
    }
}
