package com.selvozo.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_fg = 0x7f070057;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
  }
  public static final class color {
    private color() {}
    public static int ic_bg = 0x7f050033;
    public static int ic_launcher_background = 0x7f050034;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
  }
  public static final class style {
    private style() {}
    public static int Theme_SelvoZo = 0x7f0e010a;
  }
}
