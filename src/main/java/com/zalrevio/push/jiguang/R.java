package com.zalrevio.push.jiguang;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int jpush_btn_blue_bg = 2131165340;

    public static final int jpush_btn_grey_bg = 2131165341;

    public static final int jpush_cancel_btn_bg = 2131165342;

    public static final int jpush_close = 2131165343;

    public static final int jpush_ic_richpush_actionbar_back = 2131165344;

    public static final int jpush_ic_richpush_actionbar_divider = 2131165345;

    public static final int jpush_interstitial_bg = 2131165346;

    public static final int jpush_richpush_btn_selector = 2131165347;

    public static final int jpush_richpush_progressbar = 2131165348;

    private drawable() {}
  }

  public static final class id {
    public static final int actionbarLayoutId = 2131230791;

    public static final int banner = 2131230815;

    public static final int banner_content = 2131230816;

    public static final int bg_view = 2131230822;

    public static final int btn_countdown = 2131230834;

    public static final int btn_one = 2131230838;

    public static final int btn_parent_view = 2131230839;

    public static final int btn_two = 2131230842;

    public static final int content_view = 2131230882;

    public static final int countdown_container = 2131230888;

    public static final int frame = 2131230968;

    public static final int image = 2131231007;

    public static final int image_close = 2131231008;

    public static final int image_only = 2131231009;

    public static final int image_small = 2131231010;

    public static final int imgRichpushBtnBack = 2131231011;

    public static final int imgView = 2131231012;

    public static final int img_bottom_close = 2131231013;

    public static final int img_top_close = 2131231014;

    public static final int margeview = 2131231049;

    public static final int popLayoutId = 2131231163;

    public static final int pushPrograssBar = 2131231168;

    public static final int rlRichpushTitleBar = 2131231202;

    public static final int text_content = 2131231303;

    public static final int text_title = 2131231307;

    public static final int tvRichpushTitle = 2131231335;

    public static final int wvPopwin = 2131231370;

    private id() {}
  }

  public static final class layout {
    public static final int jpush_banner = 2131427383;

    public static final int jpush_full = 2131427384;

    public static final int jpush_interstitial = 2131427385;

    public static final int jpush_popwin_layout = 2131427386;

    public static final int jpush_webview_layout = 2131427387;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 2131755052;

    public static final int default_notification_channel_id = 2131755128;

    public static final int jg_channel_name_p_default = 2131755143;

    public static final int jg_channel_name_p_high = 2131755144;

    public static final int jg_channel_name_p_low = 2131755145;

    public static final int jg_channel_name_p_min = 2131755146;

    private string() {}
  }

  public static final class style {
    public static final int JPushDialogStyle = 2131820794;

    public static final int JPushTheme = 2131820795;

    private style() {}
  }
}
