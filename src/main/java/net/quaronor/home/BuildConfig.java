package net.quaronor.home;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.quaronor.stream";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stream";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BOX_URL = "https://homebox.example/stream-home/";
  public static final String OTA_KIND = "";
}
