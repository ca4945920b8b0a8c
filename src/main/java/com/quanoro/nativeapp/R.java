package com.quanoro.nativeapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int krew_bg = 0x7f060073;

    public static int krew_incoming = 0x7f060074;

    public static int krew_outgoing = 0x7f060075;

    public static int krew_primary = 0x7f060076;

    public static int krew_surface = 0x7f060077;

    public static int krew_text = 0x7f060078;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_account = 0x7f080165;

    public static int ic_ai_companion = 0x7f080166;

    public static int ic_arrow_back = 0x7f080167;

    public static int ic_attach = 0x7f080169;

    public static int ic_call = 0x7f08016a;

    public static int ic_call_end = 0x7f080171;

    public static int ic_camera = 0x7f080172;

    public static int ic_camera_off = 0x7f080173;

    public static int ic_chat_outline = 0x7f080174;

    public static int ic_check_circle = 0x7f080175;

    public static int ic_close = 0x7f080178;

    public static int ic_copy_message = 0x7f080179;

    public static int ic_delete = 0x7f08017a;

    public static int ic_delete_whatsapp = 0x7f08017b;

    public static int ic_dots_vertical = 0x7f08017c;

    public static int ic_edit = 0x7f08017d;

    public static int ic_emoji = 0x7f08017e;

    public static int ic_eye = 0x7f08017f;

    public static int ic_forward = 0x7f080180;

    public static int ic_game_controller = 0x7f080181;

    public static int ic_group = 0x7f080182;

    public static int ic_heart = 0x7f080183;

    public static int ic_heart_filled = 0x7f080184;

    public static int ic_image = 0x7f080185;

    public static int ic_mic = 0x7f08018a;

    public static int ic_mic_off = 0x7f08018b;

    public static int ic_move_profile = 0x7f08018c;

    public static int ic_notification_krew = 0x7f080191;

    public static int ic_pause = 0x7f080192;

    public static int ic_pin = 0x7f080193;

    public static int ic_play_circle = 0x7f080194;

    public static int ic_plus_circle = 0x7f080195;

    public static int ic_reply = 0x7f080196;

    public static int ic_save_image = 0x7f080197;

    public static int ic_screen_share = 0x7f080198;

    public static int ic_search = 0x7f080199;

    public static int ic_send = 0x7f08019b;

    public static int ic_shield_star = 0x7f08019c;

    public static int ic_speaker = 0x7f08019d;

    public static int ic_switch_camera = 0x7f08019e;

    public static int ic_video_call = 0x7f08019f;

    public static int krew_icon_source = 0x7f0801aa;

    public static int krew_launcher_source = 0x7f0801ab;

    public static int krew_splash_background = 0x7f0801ac;

    public static int splash_icon = 0x7f0801f9;
  }

  public static final class id {
    private id() {}

    public static int action_chatList_to_chat = 0x7f0a0037;

    public static int architecture_chat_nav_container = 0x7f0a004f;

    public static int attach = 0x7f0a0052;

    public static int audioCall = 0x7f0a0053;

    public static int avatar = 0x7f0a0058;

    public static int back = 0x7f0a0059;

    public static int body = 0x7f0a005f;

    public static int bubble = 0x7f0a0062;

    public static int chatFragment = 0x7f0a006d;

    public static int chatListFragment = 0x7f0a006e;

    public static int chat_architecture_nav = 0x7f0a006f;

    public static int closeReply = 0x7f0a0078;

    public static int date = 0x7f0a0089;

    public static int filterAll = 0x7f0a00f5;

    public static int filterPinned = 0x7f0a00f6;

    public static int filterUnread = 0x7f0a00f7;

    public static int input = 0x7f0a0120;

    public static int jumpBottom = 0x7f0a0126;

    public static int list = 0x7f0a0132;

    public static int media = 0x7f0a0150;

    public static int meta = 0x7f0a0152;

    public static int onlineDot = 0x7f0a0187;

    public static int preview = 0x7f0a01a8;

    public static int reactions = 0x7f0a01ad;

    public static int refresh = 0x7f0a01af;

    public static int reply = 0x7f0a01b0;

    public static int replyBanner = 0x7f0a01b1;

    public static int replySender = 0x7f0a01b2;

    public static int replyText = 0x7f0a01b3;

    public static int search = 0x7f0a01c7;

    public static int send = 0x7f0a01d5;

    public static int sender = 0x7f0a01d6;

    public static int storyReplyContainer = 0x7f0a01f7;

    public static int storyReplyText = 0x7f0a01f8;

    public static int storyReplyThumb = 0x7f0a01f9;

    public static int storyRing = 0x7f0a01fa;

    public static int time = 0x7f0a021e;

    public static int title = 0x7f0a021f;

    public static int typing = 0x7f0a0231;

    public static int unread = 0x7f0a0235;

    public static int videoCall = 0x7f0a0239;
  }

  public static final class layout {
    private layout() {}

    public static int fragment_chat_list_v2 = 0x7f0d003d;

    public static int fragment_chat_v2 = 0x7f0d003e;

    public static int item_chat_v2 = 0x7f0d0042;

    public static int item_message_date_v2 = 0x7f0d0043;

    public static int item_message_v2 = 0x7f0d0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
  }

  public static final class navigation {
    private navigation() {}

    public static int chat_architecture_nav = 0x7f100000;
  }

  public static final class raw {
    private raw() {}

    public static int krew_call_ring = 0x7f12000b;

    public static int krew_message_send = 0x7f12000c;

    public static int krew_refresh = 0x7f12000d;

    public static int krew_ringback = 0x7f12000e;

    public static int krew_send_tick = 0x7f12000f;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f13009b;

    public static int google_api_key = 0x7f13009f;

    public static int google_app_id = 0x7f1300a0;

    public static int google_crash_reporting_api_key = 0x7f1300a1;

    public static int google_storage_bucket = 0x7f1300a2;

    public static int project_id = 0x7f130111;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000b;

    public static int KrewAlertDialogNoAnimation = 0x7f140148;

    public static int KrewDialogNoAnimation = 0x7f140149;

    public static int KrewFilterTab = 0x7f14014a;

    public static int KrewLaunchTheme = 0x7f14014b;

    public static int KrewNoWindowAnimation = 0x7f14014c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f160000;
  }
}
