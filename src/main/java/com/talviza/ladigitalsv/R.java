package com.talviza.ladigitalsv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_app = 0x7f08007c;
        public static int bg_button_light = 0x7f08007d;
        public static int bg_card_error = 0x7f08007e;
        public static int bg_card_glass = 0x7f08007f;
        public static int bg_circle_glass = 0x7f080080;
        public static int bg_disc_border = 0x7f080081;
        public static int bg_dot_red = 0x7f080082;
        public static int bg_eq_bar = 0x7f080083;
        public static int bg_icon_error = 0x7f080084;
        public static int bg_pill_connecting = 0x7f080085;
        public static int bg_pill_live = 0x7f080086;
        public static int bg_pill_neutral = 0x7f080087;
        public static int bg_play_button = 0x7f080088;
        public static int bg_progress_fill = 0x7f080089;
        public static int bg_progress_track = 0x7f08008a;
        public static int bg_ring_cyan = 0x7f08008b;
        public static int bg_ring_violet = 0x7f08008c;
        public static int bg_spinner_ring = 0x7f08008d;
        public static int bg_splash_logo = 0x7f08008e;
        public static int ic_launcher_background = 0x7f0800a6;
        public static int ic_launcher_foreground = 0x7f0800a7;
        public static int ic_launcher_monochrome = 0x7f0800a8;
        public static int ic_moon = 0x7f0800ac;
        public static int ic_pause = 0x7f0800b1;
        public static int ic_play = 0x7f0800b2;
        public static int ic_share = 0x7f0800b4;
        public static int ic_stop = 0x7f0800b5;
        public static int ic_volume = 0x7f0800b6;
        public static int ic_whatsapp = 0x7f0800b7;
        public static int ic_wifi_off = 0x7f0800b8;
        public static int ks_logo_light = 0x7f0800ba;
        public static int logo_radio = 0x7f0800bb;
        public static int media3_notification_small_icon = 0x7f08011b;
        public static int notif_artwork = 0x7f080143;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int ldsv_bg_dark = 0x7f060060;
        public static int ldsv_bg_glow = 0x7f060061;
        public static int ldsv_bg_mid = 0x7f060062;
        public static int ldsv_connect_text = 0x7f060063;
        public static int ldsv_cyan = 0x7f060064;
        public static int ldsv_cyan_text = 0x7f060065;
        public static int ldsv_divider = 0x7f060066;
        public static int ldsv_error_text = 0x7f060067;
        public static int ldsv_glass = 0x7f060068;
        public static int ldsv_glass_stroke = 0x7f060069;
        public static int ldsv_live_red = 0x7f06006a;
        public static int ldsv_live_text = 0x7f06006b;
        public static int ldsv_text = 0x7f06006c;
        public static int ldsv_text_muted = 0x7f06006d;
        public static int ldsv_text_soft = 0x7f06006e;
        public static int ldsv_violet = 0x7f06006f;
        public static int ldsv_violet_deep = 0x7f060070;
        public static int ldsv_violet_light = 0x7f060071;
        public static int white = 0x7f060319;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int cd_cancel = 0x7f10002b;
        public static int cd_contact = 0x7f10002c;
        public static int cd_logo_ks = 0x7f10002d;
        public static int cd_logo_radio = 0x7f10002e;
        public static int cd_pause = 0x7f10002f;
        public static int cd_play = 0x7f100030;
        public static int cd_share = 0x7f100031;
        public static int cd_stop = 0x7f100032;
        public static int cd_timer = 0x7f100033;
        public static int cd_volume = 0x7f100034;
        public static int cd_whatsapp = 0x7f100035;
        public static int connecting_subtitle = 0x7f10003a;
        public static int connecting_title = 0x7f10003b;
        public static int contact_button = 0x7f10003c;
        public static int contact_label = 0x7f10003d;
        public static int contact_name = 0x7f10003e;
        public static int dev_credit = 0x7f100040;
        public static int dev_email_btn = 0x7f100041;
        public static int dev_email_subject = 0x7f100042;
        public static int dev_pitch = 0x7f100043;
        public static int dev_support = 0x7f100044;
        public static int dev_title = 0x7f100045;
        public static int dev_work_btn = 0x7f100046;
        public static int error_detail = 0x7f100048;
        public static int error_no_internet = 0x7f10005b;
        public static int error_no_station = 0x7f10005c;
        public static int error_retry = 0x7f10005d;
        public static int notif_live = 0x7f1000d7;
        public static int notif_stop = 0x7f1000d8;
        public static int now_playing_idle = 0x7f1000d9;
        public static int now_playing_label = 0x7f1000da;
        public static int now_playing_live = 0x7f1000db;
        public static int now_playing_tuning = 0x7f1000dc;
        public static int pill_connecting = 0x7f1000e2;
        public static int pill_live = 0x7f1000e3;
        public static int pill_paused = 0x7f1000e4;
        public static int pill_stopped = 0x7f1000e5;
        public static int player_connecting = 0x7f1000e6;
        public static int player_error = 0x7f1000e7;
        public static int produced_by = 0x7f1000e8;
        public static int share_text = 0x7f1000ed;
        public static int share_title = 0x7f1000ee;
        public static int splash_tuning = 0x7f1000f1;
        public static int station_name = 0x7f1000f2;
        public static int station_subtitle = 0x7f1000f3;
        public static int timer_cancel = 0x7f1000f5;
        public static int timer_removed = 0x7f1000f6;
        public static int timer_set = 0x7f1000f7;
        public static int timer_title = 0x7f1000f8;
        public static int whatsapp_message = 0x7f1000f9;
    }

    public static final class id {
        private id() {}
        public static int btnContact = 0x7f090066;
        public static int btnDevEmail = 0x7f090067;
        public static int btnDevWork = 0x7f090068;
        public static int btnPlay = 0x7f090069;
        public static int btnRetry = 0x7f09006a;
        public static int btnShare = 0x7f09006b;
        public static int btnStop = 0x7f09006c;
        public static int btnTimer = 0x7f09006d;
        public static int btnWhatsapp = 0x7f09006e;
        public static int contactCard = 0x7f09008a;
        public static int disc = 0x7f0900ab;
        public static int eq = 0x7f0900c4;
        public static int errorCard = 0x7f0900c5;
        public static int liveDot = 0x7f090105;
        public static int pill = 0x7f090175;
        public static int ringCyan = 0x7f090185;
        public static int ringViolet = 0x7f090186;
        public static int root = 0x7f090187;
        public static int scroll = 0x7f09018f;
        public static int seekVolume = 0x7f09019e;
        public static int spinner = 0x7f0901b3;
        public static int splashFill = 0x7f0901b4;
        public static int splashOverlay = 0x7f0901b5;
        public static int splashTrack = 0x7f0901b6;
        public static int txtArtist = 0x7f090200;
        public static int txtContactName = 0x7f090201;
        public static int txtDevCredit = 0x7f090202;
        public static int txtDevSupport = 0x7f090203;
        public static int txtErrorTitle = 0x7f090204;
        public static int txtPill = 0x7f090205;
        public static int txtSong = 0x7f090206;
        public static int txtSubtitle = 0x7f090207;
        public static int txtTitle = 0x7f090208;
    }

    public static final class array {
        private array() {}
        public static int timer_minutes = 0x7f030000;
        public static int timer_options = 0x7f030001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int sheet_developer = 0x7f0c007c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_LaDigitalSV = 0x7f110059;
        public static int ShapeAppearance_LaDigitalSV_Circle = 0x7f110156;
        public static int ShapeAppearance_LaDigitalSV_Rounded40 = 0x7f110157;
        public static int Theme_LaDigitalSV = 0x7f11022f;
    }
}
