package app.mirabex.gateway;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034165;
    }

    public static final class drawable {
        private drawable() {}
        public static int bubble_in = 2131165271;
        public static int bubble_out = 2131165272;
        public static int composer_bg = 2131165273;
        public static int mirabex_logo = 2131165274;
        public static int ic_stat_mirabex = 2131165281;
    }

    public static final class id {
        private id() {}
        public static int address = 2131230779;
        public static int app_version = 2131230782;
        public static int attach = 2131230784;
        public static int attach_label = 2131230785;
        public static int back = 2131230786;
        public static int banner = 2131230787;
        public static int body = 2131230790;
        public static int bridge_status = 2131230792;
        public static int bubble = 2131230793;
        public static int bubble_root = 2131230794;
        public static int close_photo = 2131230800;
        public static int compose = 2131230802;
        public static int confirm_phone = 2131230803;
        public static int conversations = 2131230806;
        public static int default_dialer = 2131230811;
        public static int default_sms = 2131230812;
        public static int direction = 2131230814;
        public static int empty = 2131230818;
        public static int hangup = 2131230825;
        public static int media = 2131230839;
        public static int messages = 2131230841;
        public static int photo = 2131230853;
        public static int preview = 2131230854;
        public static int quiet_enabled = 2131230857;
        public static int quiet_end = 2131230858;
        public static int quiet_save = 2131230859;
        public static int quiet_start = 2131230860;
        public static int quiet_status = 2131230861;
        public static int quiet_timezone = 2131230862;
        public static int root = 2131230867;
        public static int run = 2131230868;
        public static int search = 2131230873;
        public static int send = 2131230885;
        public static int server = 2131230886;
        public static int settings = 2131230887;
        public static int share_photo = 2131230888;
        public static int status = 2131230899;
        public static int stop = 2131230900;
        public static int timestamp = 2131230922;
        public static int title = 2131230923;
        public static int to = 2131230926;
        public static int token = 2131230927;
        public static int update = 2131230933;
        public static int verify_status = 2131230935;
    }

    public static final class layout {
        private layout() {}
        public static int activity_compose_sms = 2131427356;
        public static int activity_in_call = 2131427357;
        public static int activity_inbox = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_photo = 2131427360;
        public static int activity_settings = 2131427361;
        public static int activity_thread = 2131427362;
        public static int item_conversation = 2131427366;
        public static int item_message = 2131427367;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int channel_desc = 2131558436;
        public static int channel_name = 2131558437;
        public static int failures_channel_desc = 2131558438;
        public static int failures_channel_name = 2131558439;
        public static int gateway_notice_title = 2131558440;
        public static int gateway_status_default_no = 2131558441;
        public static int gateway_status_default_yes = 2131558442;
        public static int gateway_status_watching = 2131558443;
        public static int messages_channel_desc = 2131558444;
        public static int messages_channel_name = 2131558445;
        public static int update_available_notice = 2131558448;
        public static int update_available_title = 2131558449;
        public static int updates_channel_desc = 2131558450;
        public static int updates_channel_name = 2131558451;
    }

    public static final class style {
        private style() {}
        public static int Theme_MiraBex = 2131624202;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
        public static int network_security = 2131755009;
    }
}
