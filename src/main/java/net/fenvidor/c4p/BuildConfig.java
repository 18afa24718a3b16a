package net.fenvidor.c4p;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.1.0";
  public static final String API_HOST = "https://api.fundapp.example/api/";
  public static final String BASE_HOST = "https://api.fundapp.example";
  public static final String BRANCH_HOST = "https://link.fundapp.example";
  public static final String LINK_SHARE_HOST = "https://www.fundapp.example/fundraisers/";
  public static final String WEB_HOST = "https://www.fundapp.example";
}
