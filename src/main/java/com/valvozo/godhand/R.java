package com.valvozo.godhand;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int gh_crimson = 2131034206;
        public static int gh_gold = 2131034207;
        public static int gh_obsidian = 2131034208;
        public static int gh_surface = 2131034209;
        public static int purple_200 = 2131034876;
        public static int purple_500 = 2131034877;
        public static int purple_700 = 2131034878;
        public static int teal_200 = 2131034891;
        public static int teal_700 = 2131034892;
        public static int white = 2131034895;

        private color() {}
    }

    public static final class drawable {
        public static int btn_god_hand_primary = 2131165310;
        public static int btn_god_hand_secondary = 2131165311;
        public static int card_god_hand = 2131165316;
        public static int dialog_god_hand_bg = 2131165322;
        public static int god_hand_bg = 2131165323;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int tab_god_hand_selected = 2131165417;
        public static int tab_god_hand_unselected = 2131165418;

        private drawable() {}
    }

    public static final class id {
        public static int btn_menu_play = 2131230818;
        public static int btn_menu_quit = 2131230819;
        public static int btn_menu_settings = 2131230820;
        public static int god_hand_subtitle_text = 2131230925;
        public static int god_hand_title_container = 2131230926;
        public static int god_hand_title_logo = 2131230927;
        public static int god_hand_title_text = 2131230928;
        public static int main_background_image = 2131230969;
        public static int tv_bottom_badge = 2131231205;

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
        public static int Theme_GodHandAndroid = 2131755559;
        public static int Theme_GodHandFullscreenDialog = 2131755560;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {}
    }
}
