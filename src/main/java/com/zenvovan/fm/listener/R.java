package com.zenvovan.fm.listener;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_gold = 0x7f020002;

    public static int brand_night = 0x7f020003;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;

    public static int ic_launcher_monochrome = 0x7f040008;

    public static int ic_logo = 0x7f040009;

    public static int ic_stat_radio = 0x7f04000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int about_body = 0x7f090000;

    public static int about_disclaimer = 0x7f090001;

    public static int about_title = 0x7f090002;

    public static int ad_label = 0x7f090003;

    public static int ad_mute = 0x7f090004;

    public static int ad_preview = 0x7f090005;

    public static int ad_unmute = 0x7f090006;

    public static int add_station = 0x7f090007;

    public static int advanced = 0x7f090008;

    public static int app_name = 0x7f09000a;

    public static int broadcast_language = 0x7f09000b;

    public static int broadcast_language_help = 0x7f09000c;

    public static int broadcast_language_join_first = 0x7f09000d;

    public static int broadcast_language_title = 0x7f09000e;

    public static int buy = 0x7f09000f;

    public static int call_in_button = 0x7f090010;

    public static int call_in_close = 0x7f090011;

    public static int call_in_end = 0x7f090012;

    public static int call_in_error = 0x7f090013;

    public static int call_in_intro = 0x7f090014;

    public static int call_in_need_mic = 0x7f090015;

    public static int call_in_no_speech = 0x7f090016;

    public static int call_in_recording = 0x7f090017;

    public static int call_in_sent = 0x7f090018;

    public static int call_in_title = 0x7f090019;

    public static int call_in_too_short = 0x7f09001a;

    public static int call_in_unsupported = 0x7f09001b;

    public static int call_in_uploading = 0x7f09001c;

    public static int chat_cancel = 0x7f090024;

    public static int chat_empty_group = 0x7f090025;

    public static int chat_empty_private = 0x7f090026;

    public static int chat_err_duplicate = 0x7f090027;

    public static int chat_err_link = 0x7f090028;

    public static int chat_err_muted = 0x7f090029;

    public static int chat_err_network = 0x7f09002a;

    public static int chat_err_slow = 0x7f09002b;

    public static int chat_group = 0x7f09002c;

    public static int chat_hint_group = 0x7f09002d;

    public static int chat_hint_private = 0x7f09002e;

    public static int chat_muted_forever = 0x7f09002f;

    public static int chat_muted_until = 0x7f090030;

    public static int chat_name_help = 0x7f090031;

    public static int chat_name_hint = 0x7f090032;

    public static int chat_name_title = 0x7f090033;

    public static int chat_offline = 0x7f090034;

    public static int chat_online = 0x7f090035;

    public static int chat_private = 0x7f090036;

    public static int chat_private_reply = 0x7f090037;

    public static int chat_private_to_station = 0x7f090038;

    public static int chat_removed = 0x7f090039;

    public static int chat_room = 0x7f09003a;

    public static int chat_save = 0x7f09003b;

    public static int chat_send = 0x7f09003c;

    public static int chat_set_name = 0x7f09003d;

    public static int chat_station_tag = 0x7f09003e;

    public static int chat_title = 0x7f09003f;

    public static int chat_unsupported = 0x7f090040;

    public static int close = 0x7f090041;

    public static int connecting = 0x7f090044;

    public static int current = 0x7f090045;

    public static int direct_help = 0x7f090049;

    public static int direct_label = 0x7f09004a;

    public static int disclaimer = 0x7f09004b;

    public static int dismiss = 0x7f09004c;

    public static int entry = 0x7f09004e;

    public static int err_disabled_body = 0x7f09004f;

    public static int err_disabled_title = 0x7f090050;

    public static int err_full_body = 0x7f090051;

    public static int err_full_title = 0x7f090052;

    public static int err_host_offline_body = 0x7f090053;

    public static int err_host_offline_title = 0x7f090054;

    public static int err_offline_body = 0x7f090055;

    public static int err_offline_title = 0x7f090056;

    public static int err_rate_body = 0x7f090057;

    public static int err_rate_title = 0x7f090058;

    public static int err_wrong_body = 0x7f090059;

    public static int err_wrong_title = 0x7f09005a;

    public static int flash_a11y = 0x7f090075;

    public static int flash_disclaimer = 0x7f090076;

    public static int flash_title = 0x7f090077;

    public static int internet_failed = 0x7f09007a;

    public static int internet_help = 0x7f09007b;

    public static int internet_label = 0x7f09007c;

    public static int join_button = 0x7f09007d;

    public static int join_subtitle = 0x7f09007e;

    public static int join_subtitle_lan = 0x7f09007f;

    public static int join_title = 0x7f090080;

    public static int joining = 0x7f090081;

    public static int lang_en = 0x7f090082;

    public static int lang_hi = 0x7f090083;

    public static int lang_native_en = 0x7f090084;

    public static int lang_native_hi = 0x7f090085;

    public static int lang_native_ur = 0x7f090086;

    public static int lang_system = 0x7f090087;

    public static int lang_ur = 0x7f090088;

    public static int lang_ur_rtl = 0x7f090089;

    public static int language = 0x7f09008a;

    public static int leave = 0x7f09008b;

    public static int listen = 0x7f09008c;

    public static int listen_language = 0x7f09008d;

    public static int live = 0x7f09008e;

    public static int music_help = 0x7f0900ce;

    public static int music_label = 0x7f0900cf;

    public static int music_on = 0x7f0900d0;

    public static int music_paused_signals_on = 0x7f0900d1;

    public static int nav_chat = 0x7f0900d2;

    public static int nav_listen = 0x7f0900d3;

    public static int nav_settings = 0x7f0900d4;

    public static int nav_signals = 0x7f0900d5;

    public static int nav_stations = 0x7f0900d6;

    public static int no_station_found_body = 0x7f0900d8;

    public static int no_station_found_title = 0x7f0900d9;

    public static int now_playing = 0x7f0900db;

    public static int off_air = 0x7f0900dc;

    public static int passcode_hint = 0x7f0900dd;

    public static int passcode_label = 0x7f0900de;

    public static int pause = 0x7f0900df;

    public static int pick_station = 0x7f0900e0;

    public static int play = 0x7f0900e1;

    public static int retry = 0x7f0900e4;

    public static int searching_lan = 0x7f0900e5;

    public static int sell = 0x7f0900e7;

    public static int server_label = 0x7f0900e8;

    public static int settings_title = 0x7f0900e9;

    public static int share_crash_report = 0x7f0900ea;

    public static int share_crash_report_help = 0x7f0900eb;

    public static int signals_empty = 0x7f0900ec;

    public static int signals_title = 0x7f0900ed;

    public static int signals_updated = 0x7f0900ee;

    public static int sl = 0x7f0900ef;

    public static int sleep_ends_in = 0x7f0900f0;

    public static int sleep_minutes = 0x7f0900f1;

    public static int sleep_off = 0x7f0900f2;

    public static int sleep_timer = 0x7f0900f3;

    public static int splash_loading = 0x7f0900f4;

    public static int stations_empty = 0x7f0900f8;

    public static int stations_title = 0x7f0900f9;

    public static int stop_all = 0x7f0900fb;

    public static int tagline = 0x7f0900fe;

    public static int theme = 0x7f090100;

    public static int theme_dark = 0x7f090101;

    public static int theme_light = 0x7f090102;

    public static int theme_system = 0x7f090103;

    public static int tp = 0x7f090106;

    public static int ui_language_help = 0x7f090107;

    public static int version = 0x7f090108;

    public static int volume = 0x7f090109;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZenvoVanFm = 0x7f0a000f;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0c0000;
  }
}
