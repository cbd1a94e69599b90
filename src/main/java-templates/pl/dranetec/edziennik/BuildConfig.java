package pl.dranetec.edziennik;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.nadzoruj.edziennik";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final String SUPABASE_URL = "${supabase.url}";
  public static final String SUPABASE_KEY = "${supabase.key}";
}
