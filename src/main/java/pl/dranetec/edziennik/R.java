package pl.dranetec.edziennik;

/**
 * Android resource identifiers.
 */
public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_launcher_fg = 0x7f05001b;
    public static int ic_launcher_foreground = 0x7f05001c;
    public static int ic_stat_notify = 0x7f05001d;
    public static int logo_full = 0x7f05001e;
    public static int logo_mark = 0x7f05001f;

    private drawable() {}
  }

  public static final class color {
    public static int window_bg = 0x7f030014;
    public static int launcher_bg = 0x7f03000f;

    private color() {}
  }

  public static final class style {
    public static int Theme_EDziennik = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;

    private xml() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    private string() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }
}
