package com.lorlaLor;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adUnitId = 0x7f010001;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int button_s=0x7f020001;
        public static final int customringtone=0x7f020002;
        public static final int download=0x7f020003;
        public static final int download_s=0x7f020004;
        public static final int folder=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int ico_ring=0x7f020007;
        public static final int next=0x7f020008;
        public static final int next_s=0x7f020009;
        public static final int pause=0x7f02000a;
        public static final int pause_s=0x7f02000b;
        public static final int play=0x7f02000c;
        public static final int play_s=0x7f02000d;
        public static final int prev=0x7f02000e;
        public static final int prev_s=0x7f02000f;
        public static final int search=0x7f020010;
        public static final int splash=0x7f020011;
        public static final int star=0x7f020012;
        public static final int tab=0x7f020013;
        public static final int tab_album=0x7f020014;
        public static final int tab_download=0x7f020015;
        public static final int tab_more=0x7f020016;
        public static final int tab_s=0x7f020017;
        public static final int xml_btn=0x7f020018;
        public static final int xml_btn_download=0x7f020019;
        public static final int xml_btn_next=0x7f02001a;
        public static final int xml_btn_pause=0x7f02001b;
        public static final int xml_btn_play=0x7f02001c;
        public static final int xml_btn_prev=0x7f02001d;
    }
    public static final class id {
        public static final int BANNER=0x7f050000;
        public static final int IAB_BANNER=0x7f050002;
        public static final int IAB_LEADERBOARD=0x7f050003;
        public static final int IAB_MRECT=0x7f050001;
        public static final int ad_layout=0x7f050008;
        public static final int album_list=0x7f050009;
        public static final int btn_alarm=0x7f05001f;
        public static final int btn_contact=0x7f05001d;
        public static final int btn_download=0x7f050010;
        public static final int btn_layout=0x7f050014;
        public static final int btn_message=0x7f05001e;
        public static final int btn_next=0x7f050018;
        public static final int btn_pause=0x7f050016;
        public static final int btn_play=0x7f050015;
        public static final int btn_prev=0x7f050017;
        public static final int btn_preview=0x7f05000f;
        public static final int btn_ringtone=0x7f05001c;
        public static final int fold_list=0x7f050011;
        public static final int iv=0x7f050007;
        public static final int layout=0x7f05000e;
        public static final int row_display_name=0x7f05000c;
        public static final int row_ringtone=0x7f05000b;
        public static final int row_starred=0x7f05000d;
        public static final int search_filter=0x7f05000a;
        public static final int seekbar=0x7f050019;
        public static final int splash=0x7f050020;
        public static final int tv_filesize=0x7f050006;
        public static final int tv_name=0x7f05001b;
        public static final int tv_size=0x7f05001a;
        public static final int tv_time=0x7f050005;
        public static final int tv_title=0x7f050004;
        public static final int tv_warning=0x7f050013;
        public static final int txt_layout=0x7f050012;
    }
    public static final class layout {
        public static final int album_list = 0x7f030001;
        public static final int album_item = 0x7f030000;
        public static final int download_list = 0x7f030004;
        public static final int net_folder = 0x7f030006;
        public static final int net_folder_item = 0x7f030007;
        public static final int net_file_item = 0x7f030005;
        public static final int tab_widget = 0x7f03000b;
        public static final int splash=0x7f03000a;
        public static final int play = 0x7f030008;
        public static final int set = 0x7f030009;
        public static final int choose_contact = 0x7f030002;
        public static final int contact_row = 0x7f030003;
    }
    public static final class raw {
        public static final int airtel_in_bird = 0x7f040000;
        public static final int angry_bird = 0x7f040001;
        public static final int angry_bird_target = 0x7f040002;
        public static final int best_birds_tone_3d = 0x7f040003;
        public static final int bird = 0x7f040004;
        public static final int bird_flute_3d = 0x7f040005;
        public static final int bird_ringtone_3d = 0x7f040006;
        public static final int bird_sms = 0x7f040007;
        public static final int bird_super = 0x7f040008;
        public static final int birds = 0x7f040009;
        public static final int birds_and_water = 0x7f04000a;
        public static final int birds_beautifull = 0x7f04000b;
        public static final int birds_sound = 0x7f04000c;
        public static final int canary_bird = 0x7f04000d;
        public static final int cute_bird = 0x7f04000e;
        public static final int forest_bird_song = 0x7f040010;
        public static final int japan_flute_birds = 0x7f040011;
        public static final int koyal_ringtone = 0x7f040012;
        public static final int soft_bird_alarm = 0x7f040015;
        public static final int sweet_bird_music = 0x7f040016;
        public static final int sweet_morning_alarm = 0x7f040017;
        public static final int voices_of_birds = 0x7f040019;
        public static final int woody_woodpecker = 0x7f04001a;
        public static final int yellow_bird = 0x7f04001b;
        public static final int player = 0x7f040014;
		public static final int view_bg = 0x7f040018;
		public static final int more_bg = 0x7f040013;
		public static final int downloaded_bg = 0x7f04000f;
    }
    public static final class string {
        public static final int hello = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int sdcard_readonly = 0x7f060002;
        public static final int sdcard_shared = 0x7f060003;
        public static final int no_sdcard = 0x7f060004;
        public static final int alert_title_failure = 0x7f060005;
        public static final int alert_ok_button = 0x7f060006;
        public static final int tab_album_title = 0x7f060007;
        public static final int tab_download_title = 0x7f060008;
        public static final int tab_more_title = 0x7f060009;
        public static final int alert_del_title = 0x7f06000a;
        public static final int alert_del_msg = 0x7f06000b;
        public static final int alert_del_ok_btn = 0x7f06000c;
        public static final int alert_del_cancel_btn = 0x7f06000d;
        public static final int alert_tip_title = 0x7f06000e;
        public static final int no_network_msg = 0x7f06000f;
        public static final int title_all_song = 0x7f060010;
        public static final int item_title = 0x7f060011;
        public static final int item_times = 0x7f060012;
        public static final int item_length = 0x7f060013;
        public static final int tip_no_play = 0x7f060014;
        public static final int down_view_title = 0x7f060015;
        public static final int more_view_title = 0x7f060016;
        public static final int msg_error = 0x7f060017;
        public static final int title_download = 0x7f060018;
        public static final int btn_stop = 0x7f060019;
        public static final int mStreaming_message = 0x7f06001a;
        public static final int msg_playing = 0x7f06001b;
        public static final int tip_file_existed = 0x7f06001c;
        public static final int btn_set_ringtone = 0x7f06001d;
        public static final int btn_set_message = 0x7f06001e;
        public static final int btn_set_alarm = 0x7f06001f;
        public static final int btn_set_contact = 0x7f060020;
        public static final int tip_set_success = 0x7f060021;
        public static final int tip_set_fail = 0x7f060022;
        public static final int choose_contact_title = 0x7f060023;
        public static final int success_contact_ringtone = 0x7f060024;
        public static final int title_set_ring = 0x7f060025;
        public static final int title_set_notification = 0x7f060026;
        public static final int title_set_alarm = 0x7f060027;
		public static final int file_not_exist = 0x7f060028;
        public static final int txt_rate = 0x7f060029;
        public static final int btn_rate_quit = 0x7f06002a;
        public static final int btn_rate = 0x7f06002b;
        public static final int network_err = 0x7f06002d;
        public static final int txt_howto_setup = 0x7f06002c;
	}
    public static final class styleable {
        public static final int[] com_google_ads_AdView = {0x7f010000, 0x7f010001};
        public static final int com_google_ads_AdView_adSize = 0;
        public static final int com_google_ads_AdView_adUnitId = 1;
    }
    public static final class style {
        public static final int dialog=0x7f070000;
    }
}
