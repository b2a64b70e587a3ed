package com.example.dig_si;

/* 
 * 注意！在构建您的项目时，机器会自动重新生成这个类
 * 不要修改该文件，否则您的修改将在下次构建时丢失
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f050021;

    public static int ic_launcher_background=0x7f050041;

    public static int purple_200=0x7f050058;

    public static int purple_500=0x7f050059;

    public static int purple_700=0x7f05005a;

    public static int teal_200=0x7f050067;

    public static int teal_700=0x7f050068;

    public static int white=0x7f05006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f070073;

    public static int ic_launcher_foreground=0x7f070074;
  }

  public static final class id {
    private id() {}

    public static int webView=0x7f0800c0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_foreground=0x7f0c0001;

    public static int ic_launcher_round=0x7f0c0002;

    public static int logo_dig_si=0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dig_Si=0x7f0e010d;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f100000;

    public static int data_extraction_rules=0x7f100001;

    public static int network_security_config=0x7f100002;
  }
}
