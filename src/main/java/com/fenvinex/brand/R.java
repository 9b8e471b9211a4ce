package com.fenvinex.brand;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
    public static int pixel_navy = 0x7f020007;
    public static int pixel_orange = 0x7f020008;
    public static int pixel_white = 0x7f020009;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;
    public static int pixel_icon = 0x7f040018;
    public static int pixel_icon_navy = 0x7f040019;
    public static int pixel_logo = 0x7f04001a;
    public static int pixel_mark = 0x7f04001b;
  }

  public static final class font {
    private font() {}

    public static int changa_variable = 0x7f050000;
    public static int worksans_variable = 0x7f050001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int licenses_close = 0x7f0b0059;
    public static int licenses_count = 0x7f0b005a;
    public static int licenses_failed = 0x7f0b005b;
    public static int licenses_hide = 0x7f0b005c;
    public static int licenses_intro = 0x7f0b005d;
    public static int licenses_show = 0x7f0b005e;
    public static int licenses_title = 0x7f0b005f;
    public static int licenses_version = 0x7f0b0060;
  }

  public static final class style {
    private style() {}

    public static int Theme_FenviNex = 0x7f0c0009;
  }
}
