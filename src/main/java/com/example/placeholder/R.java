package com.example.placeholder;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_icon_background = 0x7f06015b;

    public static int launcher_icon_foreground = 0x7f06015c;

    public static int splash_brand_blue = 0x7f06057c;
  }

  public static final class drawable {
    private drawable() {}

    public static int adaptive_icon_foreground = 0x7f080078;

    public static int adaptive_icon_foreground_tinted = 0x7f080079;

    public static int ic_launcher_background = 0x7f0800c2;

    public static int ic_launcher_foreground = 0x7f0800c3;

    public static int splash_logo_white = 0x7f080132;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f110000;

    public static int ic_launcher_round = 0x7f110001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f140021;

    public static int gcm_defaultSenderId = 0x7f140062;

    public static int google_api_key = 0x7f140063;

    public static int google_app_id = 0x7f140064;

    public static int google_crash_reporting_api_key = 0x7f140065;

    public static int google_storage_bucket = 0x7f140069;

    public static int project_id = 0x7f1401a9;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f15000b;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f170000;
  }
}
