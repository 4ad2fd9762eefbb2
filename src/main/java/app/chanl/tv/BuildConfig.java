package app.chanl.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.chanl.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.11.0";
  public static final String WEB_URL = "https://app-site.example";
  @SuppressWarnings("all")
  public static final String SUPABASE_URL = System.getProperty("chanl.backendUrl", "https://app-backend.example");
  @SuppressWarnings("all")
  public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
  public static final String UPDATE_URL = System.getProperty("chanl.updateUrl", "https://app-backend.example/storage/v1/object/public/downloads/version.json");
  public static final String DEV_ADDONS = System.getProperty("chanl.devAddons", "");
}
