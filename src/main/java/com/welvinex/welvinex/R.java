package com.welvinex.welvinex;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {}
    }

    public static final class drawable {
        public static int bg_arcade_button = 2131165306;
        public static int bg_arcade_green_button = 2131165307;
        public static int bg_circle_green = 2131165308;
        public static int black_vinyl = 2131165309;
        public static int facebook = 2131165323;
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int izlaz1 = 2131165338;
        public static int logo_header = 2131165339;
        public static int moja_slika = 2131165362;
        public static int radio_31 = 2131165413;
        public static int radio_31ue = 2131165414;
        public static int radio_logo = 2131165415;
        public static int tonearm_base = 2131165417;
        public static int viber = 2131165420;
        public static int vinyl_clean_shape = 2131165421;
        public static int vinyl_hole_shape = 2131165422;
        public static int vinyl_label_shape = 2131165423;
        public static int vinyl_record = 2131165424;
        public static int vinyl_record_shape = 2131165425;
        public static int website = 2131165426;

        private drawable() {}
    }

    public static final class id {
        public static int btnBackground = 2131230818;
        public static int btnChangeColor = 2131230819;
        public static int btnDonate = 2131230820;
        public static int btnExit = 2131230821;
        public static int btnFacebook = 2131230822;
        public static int btnPlayStop = 2131230823;
        public static int btnShare = 2131230824;
        public static int btnViber = 2131230825;
        public static int btnWebsite = 2131230826;
        public static int layoutExitGroup = 2131230959;
        public static int layoutFacebookRow = 2131230960;
        public static int layoutShareRow = 2131230961;
        public static int layoutViberRow = 2131230962;
        public static int layoutWebsiteRow = 2131230963;
        public static int liveDigitalClock = 2131230972;
        public static int mainLayoutRoot = 2131230974;
        public static int pIcon = 2131231072;
        public static int pIconLogo = 2131231073;
        public static int pText = 2131231074;
        public static int txtCopyright = 2131231210;
        public static int txtCurrentSong = 2131231211;
        public static int txtExit = 2131231212;
        public static int txtFacebook = 2131231213;
        public static int txtShare = 2131231214;
        public static int txtTicker = 2131231215;
        public static int txtViber = 2131231216;
        public static int txtWebsite = 2131231217;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_WelviNex = 2131755128;
        public static int Theme_WelviNex = 2131755634;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
