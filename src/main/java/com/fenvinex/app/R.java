package com.fenvinex.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_cast = 0x7f040007;

    public static int notif_card = 0x7f040008;

    public static int notif_round = 0x7f040009;

    public static int notif_stop = 0x7f04000a;
  }

  public static final class id {
    private id() {}

    public static int cast_card = 0x7f060031;

    public static int cast_stop = 0x7f060032;

    public static int cast_text = 0x7f060033;

    public static int cast_volume_down = 0x7f060034;

    public static int cast_volume_up = 0x7f060035;
  }

  public static final class layout {
    private layout() {}

    public static int notification_cast = 0x7f080005;

    public static int notification_cast_small = 0x7f080006;
  }

  public static final class plurals {
    private plurals() {}

    public static int files_count = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int action_back = 0x7f0b0000;

    public static int action_board_louder = 0x7f0b0001;

    public static int action_board_softer = 0x7f0b0002;

    public static int action_cancel = 0x7f0b0003;

    public static int action_close = 0x7f0b0004;

    public static int action_connect = 0x7f0b0005;

    public static int action_disconnect = 0x7f0b0006;

    public static int action_ok = 0x7f0b0007;

    public static int action_scan = 0x7f0b0008;

    public static int action_send_pin = 0x7f0b0009;

    public static int action_silence_phone = 0x7f0b000a;

    public static int action_sound_settings = 0x7f0b000b;

    public static int action_start_cast = 0x7f0b000c;

    public static int action_stop_cast = 0x7f0b000d;

    public static int action_test_tone = 0x7f0b000e;

    public static int action_test_tone_blocked = 0x7f0b000f;

    public static int app_name = 0x7f0b0013;

    public static int board_volume = 0x7f0b0014;

    public static int board_volume_hint = 0x7f0b0015;

    public static int boards_found = 0x7f0b0016;

    public static int boards_free = 0x7f0b0017;

    public static int boards_full = 0x7f0b0018;

    public static int boards_id_label = 0x7f0b0019;

    public static int boards_none = 0x7f0b001a;

    public static int boards_search_again = 0x7f0b001b;

    public static int boards_searching = 0x7f0b001c;

    public static int cast_keep_screen = 0x7f0b0024;

    public static int cast_keep_screen_hint = 0x7f0b0025;

    public static int cast_paused = 0x7f0b0026;

    public static int cast_stopped_by_board = 0x7f0b0027;

    public static int chosen_other_board = 0x7f0b0028;

    public static int code_hint = 0x7f0b002b;

    public static int code_title = 0x7f0b002c;

    public static int dev_build_note = 0x7f0b002f;

    public static int error_bad_code = 0x7f0b0031;

    public static int error_board_changed = 0x7f0b0032;

    public static int error_board_mismatch = 0x7f0b0033;

    public static int error_busy = 0x7f0b0034;

    public static int error_connect = 0x7f0b0035;

    public static int error_denied = 0x7f0b0036;

    public static int error_disconnected = 0x7f0b0037;

    public static int error_pin_failed = 0x7f0b0038;

    public static int error_pin_timeout = 0x7f0b0039;

    public static int error_view_unavailable = 0x7f0b003a;

    public static int error_viewers_full = 0x7f0b003b;

    public static int files_busy_board = 0x7f0b003c;

    public static int files_busy_phone = 0x7f0b003d;

    public static int files_channel = 0x7f0b003e;

    public static int files_channel_progress = 0x7f0b003f;

    public static int files_failed = 0x7f0b0040;

    public static int files_from = 0x7f0b0041;

    public static int files_no_answer = 0x7f0b0042;

    public static int files_no_space_board = 0x7f0b0043;

    public static int files_no_space_phone = 0x7f0b0044;

    public static int files_old_board = 0x7f0b0045;

    public static int files_pin_first = 0x7f0b0046;

    public static int files_read_failed = 0x7f0b0047;

    public static int files_receiving = 0x7f0b0048;

    public static int files_save_failed = 0x7f0b0049;

    public static int files_saved = 0x7f0b004a;

    public static int files_send = 0x7f0b004b;

    public static int files_sending = 0x7f0b004c;

    public static int files_sent = 0x7f0b004d;

    public static int files_too_big = 0x7f0b004e;

    public static int files_too_many = 0x7f0b004f;

    public static int files_unreachable = 0x7f0b0050;

    public static int files_wrong_board = 0x7f0b0051;

    public static int home_cast = 0x7f0b0052;

    public static int home_cast_hint = 0x7f0b0053;

    public static int home_view = 0x7f0b0054;

    public static int home_view_hint = 0x7f0b0055;

    public static int language_menu = 0x7f0b0058;

    public static int notification_board_sound = 0x7f0b00a5;

    public static int notification_casting = 0x7f0b00a6;

    public static int pin_hint = 0x7f0b00a7;

    public static int pin_label = 0x7f0b00a8;

    public static int pin_title = 0x7f0b00a9;

    public static int pin_wrong = 0x7f0b00aa;

    public static int sound_also_on_phone = 0x7f0b00af;

    public static int sound_app_blocked = 0x7f0b00b0;

    public static int sound_app_blocked_short = 0x7f0b00b1;

    public static int sound_failed = 0x7f0b00b2;

    public static int sound_no_permission = 0x7f0b00b3;

    public static int sound_on_board = 0x7f0b00b4;

    public static int sound_other_source = 0x7f0b00b5;

    public static int sound_unsupported = 0x7f0b00b6;

    public static int state_casting = 0x7f0b00b7;

    public static int state_connecting = 0x7f0b00b8;

    public static int state_quality = 0x7f0b00bc;

    public static int state_ready = 0x7f0b00bd;

    public static int state_waiting_approval = 0x7f0b00be;

    public static int view_control_denied = 0x7f0b00c5;

    public static int view_control_hint = 0x7f0b00c6;

    public static int view_control_no_answer = 0x7f0b00c7;

    public static int view_control_other_request = 0x7f0b00c8;

    public static int view_control_revoked = 0x7f0b00c9;

    public static int view_control_switch = 0x7f0b00ca;

    public static int view_control_wait = 0x7f0b00cb;

    public static int view_control_waiting = 0x7f0b00cc;

    public static int view_controlled_by = 0x7f0b00cd;

    public static int view_ended = 0x7f0b00ce;

    public static int view_ended_capture = 0x7f0b00cf;

    public static int view_ended_denied = 0x7f0b00d0;

    public static int view_menu = 0x7f0b00d1;

    public static int view_only_board = 0x7f0b00d2;

    public static int view_stop = 0x7f0b00d3;

    public static int view_viewing = 0x7f0b00d4;

    public static int view_waiting = 0x7f0b00d5;

    public static int view_waiting_prompt = 0x7f0b00d6;

    public static int view_you_control = 0x7f0b00d7;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;
  }
}
