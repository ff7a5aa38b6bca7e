package com.example.qrscanner;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int previewView = 0x7f08016c;
        public static int resultText = 0x7f080173;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int scan_instruction = 0x7f0f00b2;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f050311;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

public static final class style {
    private style() {}

    public static int Base_Theme_QRScanner = 0x7f100078;
    public static int Theme_QRScanner = 0x7f100275;
}
}
