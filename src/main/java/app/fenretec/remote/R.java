package app.fenretec.remote;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 0x7f010000;

        public static int ic_back = 0x7f010001;

        public static int ic_forward = 0x7f010002;

        public static int ic_home = 0x7f010003;

        public static int ic_menu = 0x7f010004;

        public static int ic_playpause = 0x7f010005;

        public static int ic_power = 0x7f010006;

        public static int ic_rewind = 0x7f010007;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f020000;
    }

    public static final class raw {
        private raw() {
        }

        public static int click_down = 0x7f030000;

        public static int click_up = 0x7f030001;
    }

    public static final class string {
        private string() {
        }

        public static int add = 0x7f040000;

        public static int add_hint = 0x7f040001;

        public static int add_title = 0x7f040002;

        public static int address = 0x7f040003;

        public static int app_name = 0x7f040004;

        public static int cancel = 0x7f040005;

        public static int ch = 0x7f040006;

        public static int choose_type = 0x7f040007;

        public static int code_message = 0x7f040008;

        public static int code_title = 0x7f040009;

        public static int confirm_on_tv = 0x7f04000a;

        public static int connected = 0x7f04000b;

        public static int connecting = 0x7f04000c;

        public static int found = 0x7f04000d;

        public static int hide = 0x7f04000e;

        public static int host_allow_shot = 0x7f04000f;

        public static int host_channel = 0x7f040010;

        public static int host_how = 0x7f040011;

        public static int host_label = 0x7f040012;

        public static int host_new_code = 0x7f040013;

        public static int host_note = 0x7f040014;

        public static int host_offline = 0x7f040015;

        public static int host_online = 0x7f040016;

        public static int host_running = 0x7f040017;

        public static int host_self_enable = 0x7f040018;

        public static int host_self_off = 0x7f040019;

        public static int host_self_on = 0x7f04001a;

        public static int host_shot_off = 0x7f04001b;

        public static int host_shot_on = 0x7f04001c;

        public static int input = 0x7f04001d;

        public static int mute = 0x7f04001e;

        public static int my_tvs = 0x7f04001f;

        public static int no_connection = 0x7f040020;

        public static int no_tvs = 0x7f040021;

        public static int not_ready = 0x7f040022;

        public static int nothing_found = 0x7f040023;

        public static int numbers = 0x7f040024;

        public static int ok = 0x7f040025;

        public static int pairing = 0x7f040026;

        public static int reconnect = 0x7f040027;

        public static int remove = 0x7f040028;

        public static int rename = 0x7f040029;

        public static int rename_action = 0x7f04002a;

        public static int save = 0x7f04002b;

        public static int search = 0x7f04002c;

        public static int search_hint = 0x7f04002d;

        public static int search_title = 0x7f04002e;

        public static int searching = 0x7f04002f;

        public static int self_service_desc = 0x7f040030;

        public static int self_service_name = 0x7f040031;

        public static int sleep_min = 0x7f040032;

        public static int sleep_off = 0x7f040033;

        public static int sleep_short = 0x7f040034;

        public static int sleep_title = 0x7f040035;

        public static int stop = 0x7f040036;

        public static int subnet = 0x7f040037;

        public static int subtitle = 0x7f040038;

        public static int tvs = 0x7f040039;

        public static int update_get = 0x7f04003a;

        public static int update_text = 0x7f04003b;

        public static int update_title = 0x7f04003c;

        public static int vol = 0x7f04003d;

        public static int wrong_code = 0x7f04003e;
    }

    public static final class xml {
        private xml() {
        }

        public static int self_service = 0x7f050000;
    }
}
