package ru.peldetra.autoservice;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.autoservice.crm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "saas";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String APP_URL = "https://crm-host.example";
  public static final String ALLOWED_HOSTS = "crm-host.example";
}
