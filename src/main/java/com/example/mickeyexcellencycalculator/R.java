package com.example.mickeyexcellencycalculator;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f050306;
        private color() {}
    }

    public static final class drawable {
        public static int button_border = 0x7f070082;
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int mickey_logo = 0x7f0700b2;
        private drawable() {}
    }

    public static final class id {
        public static int calculateButton = 0x7f080067;
        public static int cifInput = 0x7f080076;
        public static int companyName = 0x7f08007e;
        public static int description = 0x7f080096;
        public static int downloadButton = 0x7f0800a4;
        public static int exRateInput = 0x7f0800bc;
        public static int fobInput = 0x7f0800cd;
        public static int gntRadio = 0x7f0800d4;
        public static int grnGntButton = 0x7f0800d8;
        public static int grnRadio = 0x7f0800d9;
        public static int importDutyInput = 0x7f0800ec;
        public static int levyInput = 0x7f0800fb;
        public static int logoImage = 0x7f080101;
        public static int main = 0x7f080103;
        public static int mainContent = 0x7f080104;
        public static int resultText = 0x7f08017b;
        public static int tagline = 0x7f0801ce;
        public static int typeRadioGroup = 0x7f0801f2;
        public static int vatInput = 0x7f0801f8;
        public static int websiteText = 0x7f080203;
        private id() {}
    }

    public static final class layout {
        public static int activity_calculator = 0x7f0b001c;
        public static int activity_grn_gnt_calculator = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MickeyExcellencyCalculator = 0x7f100078;
        public static int Theme_MickeyExcellencyCalculator = 0x7f100275;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }
}
