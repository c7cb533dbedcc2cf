package com.quadanex.camery;

public final class R {
    public static final class style {
        public static final int CameryDark = 2130968576;
        public static final int CameryDialogDark = 2130968577;
        public static final int CameryDialogLight = 2130968578;
        public static final int CameryLight = 2130968579;
        public static final int CameryStart = 2130968580;
    }

    public static final class mipmap {
        public static final int camery_launcher = 2130903040;
    }

    public static final class drawable {
        public static final int brand_mark_mask = 2130837504;
        public static final int camera = 2130837505;
        public static final int camery_launcher_foreground = 2130837506;
        public static final int camery_notification = 2130837507;
        public static final int clip_play = 2130837508;
        public static final int dash_add = 2130837509;
        public static final int dash_back = 2130837510;
        public static final int dash_battery = 2130837511;
        public static final int dash_charge = 2130837512;
        public static final int dash_filter = 2130837513;
        public static final int dash_grid = 2130837514;
        public static final int dash_list = 2130837515;
        public static final int dash_more = 2130837516;
        public static final int dash_next = 2130837517;
        public static final int exit_fullscreen = 2130837518;
        public static final int fullscreen = 2130837519;
        public static final int icon = 2130837520;
        public static final int mic = 2130837521;
        public static final int monitor = 2130837522;
        public static final int nav_about = 2130837523;
        public static final int nav_access = 2130837524;
        public static final int nav_ai = 2130837525;
        public static final int nav_alerts = 2130837526;
        public static final int nav_appearance = 2130837527;
        public static final int nav_back = 2130837528;
        public static final int nav_battery = 2130837529;
        public static final int nav_camera_controls = 2130837530;
        public static final int nav_cloud = 2130837531;
        public static final int nav_detection = 2130837532;
        public static final int nav_down = 2130837533;
        public static final int nav_forward = 2130837534;
        public static final int nav_premium = 2130837535;
        public static final int nav_scan = 2130837536;
        public static final int nav_settings = 2130837537;
        public static final int nav_up = 2130837538;
        public static final int recordings = 2130837539;
        public static final int sound = 2130837540;
    }

    public static final class color {
        public static final int accent_badge_dark = 2130771968;
        public static final int accent_badge_light = 2130771969;
        public static final int accent_dark = 2130771970;
        public static final int accent_light = 2130771971;
        public static final int brand_background = 2130771972;
        public static final int brand_mark = 2130771973;
        public static final int canvas_dark = 2130771974;
        public static final int canvas_light = 2130771975;
        public static final int card_dark = 2130771976;
        public static final int card_light = 2130771977;
        public static final int danger_dark = 2130771978;
        public static final int danger_light = 2130771979;
        public static final int edge_dark = 2130771980;
        public static final int edge_light = 2130771981;
        public static final int on_accent_dark = 2130771982;
        public static final int on_accent_light = 2130771983;
        public static final int on_accent_secondary_dark = 2130771984;
        public static final int on_accent_secondary_light = 2130771985;
        public static final int qr_ink = 2130771986;
        public static final int qr_paper = 2130771987;
        public static final int ripple_dark = 2130771988;
        public static final int ripple_light = 2130771989;
        public static final int scan_guides = 2130771990;
        public static final int secondary_dark = 2130771991;
        public static final int secondary_light = 2130771992;
        public static final int soft_dark = 2130771993;
        public static final int soft_light = 2130771994;
        public static final int text_dark = 2130771995;
        public static final int text_light = 2130771996;
        public static final int video_live = 2130771997;
        public static final int video_overlay = 2130771998;
        public static final int video_placeholder = 2130771999;
        public static final int video_surface = 2130772000;
        public static final int video_text = 2130772001;
        public static final int warning_dark = 2130772002;
        public static final int warning_light = 2130772003;
        public static final int zones_selected = 2130772004;
        public static final int zones_selected_border = 2130772005;
        public static final int zones_unselected = 2130772006;
        public static final int zones_unselected_border = 2130772007;
    }
}
