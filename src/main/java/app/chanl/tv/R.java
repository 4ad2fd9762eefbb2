package app.chanl.tv;

public final class R {
  private R() {}

  public static final class color {
    public static int guide_dark = 0x7f03000b;

    private color() {}
  }

  public static final class drawable {
    public static int banner = 0x7f050001;
    public static int chanl_wordmark_white = 0x7f050002;
    public static int classic_bg = 0x7f050003;
    public static int dtv2009_bg = 0x7f050004;
    public static int dtv2009_guide_word = 0x7f050005;
    public static int ic_launcher_bg = 0x7f05005d;
    public static int ic_launcher_fg = 0x7f05005e;

    private drawable() {}
  }

  public static final class font {
    public static int doto_round_black = 0x7f060000;
    public static int fira_xcond_medium = 0x7f060001;
    public static int geist_black = 0x7f060002;
    public static int geist_bold = 0x7f060003;
    public static int geist_medium = 0x7f060004;
    public static int geist_mono_regular = 0x7f060005;
    public static int geist_mono_semibold = 0x7f060006;
    public static int geist_regular = 0x7f060007;
    public static int geist_semibold = 0x7f060008;
    public static int inter_semibold = 0x7f060009;
    public static int noto_display_cond_semibold = 0x7f06000a;

    private font() {}
  }

  public static final class layout {
    public static int chanl_player_view = 0x7f090000;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0c0003;

    private string() {}
  }

  public static final class style {
    public static int Theme_Chanl = 0x7f0d0027;

    private style() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f0f0000;

    private xml() {}
  }
}
