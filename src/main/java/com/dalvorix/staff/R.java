package com.dalvorix.staff;

public final class R {
    private R() {}

    // ── activity layouts ─────────────────────────────────────────────────────
    public static final class layout {
        private layout() {}
        public static int activity_splash    = 2131427358;
        public static int activity_login     = 2131427357;
        public static int activity_dashboard = 2131427356;
    }

    // ── view ids ─────────────────────────────────────────────────────────────
    public static final class id {
        private id() {}
        // Login
        public static int editIdentifier = 2131230899;
        public static int editPassword   = 2131230900;
        public static int btnLogin       = 2131230823;
        // Dashboard
        public static int swipeRefresh              = 2131231163;
        public static int txtStaffName              = 2131231223;
        public static int txtStaffEmpId             = 2131231222;
        public static int txtStaffDesignation       = 2131231221;
        public static int txtTodayDate              = 2131231224;
        public static int txtAttendanceStateTitle   = 2131231214;
        public static int txtAttendanceStateSubtitle = 2131231213;
        public static int layoutTimes               = 2131230966;
        public static int layoutDuration            = 2131230965;
        public static int txtInTime                 = 2131231215;
        public static int txtOutTime                = 2131231219;
        public static int txtTotalTime              = 2131231225;
        public static int btnPunchAction            = 2131230824;
        public static int txtOvertimeBadge          = 2131231220;
        public static int txtMonthDays              = 2131231216;
        public static int txtMonthHours             = 2131231217;
        public static int txtMonthOvertime          = 2131231218;
    }

    // ── drawables ────────────────────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_app_logo           = 2131165344;
        public static int card_background       = 2131165315;
        public static int btn_gold_selector     = 2131165310;
        public static int btn_danger_selector   = 2131165309;
        public static int dot_green             = 2131165340;
        public static int dot_red               = 2131165341;
    }

    // ── colors ───────────────────────────────────────────────────────────────
    public static final class color {
        private color() {}
        public static int background      = 2131034143;
        public static int card_bg         = 2131034159;
        public static int primary         = 2131034884;
        public static int primary_dark    = 2131034885;
        public static int accent_gold     = 2131034137;
        public static int accent_gold_dark= 2131034138;
        public static int gold_light      = 2131034224;
        public static int gold_text       = 2131034225;
        public static int gold_border     = 2131034223;
        public static int text_main       = 2131034910;
        public static int text_muted      = 2131034911;
        public static int danger          = 2131034175;
        public static int danger_light    = 2131034176;
        public static int success         = 2131034900;
        public static int success_dark    = 2131034902;
        public static int success_light   = 2131034903;
        public static int success_border  = 2131034901;
        public static int warning         = 2131034914;
        public static int warning_light   = 2131034915;
        public static int border          = 2131034148;
    }

    // ── strings ──────────────────────────────────────────────────────────────
    public static final class string {
        private string() {}
        public static int app_name       = 2131689500;
        public static int login_title    = 2131689557;
        public static int login_subtitle = 2131689556;
    }

    // ── styles ───────────────────────────────────────────────────────────────
    public static final class style {
        private style() {}
        public static int Theme_DalvoRixStaff = 2131755636;
    }
}
