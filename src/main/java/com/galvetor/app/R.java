package com.galvetor.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_tpl_aurora_teal = 2131165282;
        public static int ic_tpl_aurora_teal_art = 2131165283;
        public static int ic_tpl_aurora_teal_bg = 2131165284;
        public static int ic_tpl_deep_whale = 2131165285;
        public static int ic_tpl_deep_whale_art = 2131165286;
        public static int ic_tpl_deep_whale_bg = 2131165287;
        public static int ic_tpl_obsidian_glow = 2131165288;
        public static int ic_tpl_obsidian_glow_art = 2131165289;
        public static int ic_tpl_obsidian_glow_bg = 2131165290;
        public static int ic_tpl_sakura_heart = 2131165291;
        public static int ic_tpl_sakura_heart_art = 2131165292;
        public static int ic_tpl_sakura_heart_bg = 2131165293;
        public static int ic_tpl_star_bubble = 2131165294;
        public static int ic_tpl_star_bubble_art = 2131165295;
        public static int ic_tpl_star_bubble_bg = 2131165296;
        public static int ic_tpl_warm_moon = 2131165297;
        public static int ic_tpl_warm_moon_art = 2131165298;
        public static int ic_tpl_warm_moon_bg = 2131165299;
        public static int launch_screen = 2131165301;
        public static int splash = 2131165315;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034172;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558437;
        public static int package_name = 2131558442;
        public static int title_activity_main = 2131558445;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }
}
