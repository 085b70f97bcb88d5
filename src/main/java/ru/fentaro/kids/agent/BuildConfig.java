package ru.fentaro.kids.agent;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.vremyadel.agent";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 62;

  public static final String VERSION_NAME = "0.2.4";

  public static final boolean ENABLE_DEV_PROFILE_ACCESS = false;

  public static final boolean NATIVE_VK_ID_CONFIGURED = true;

  public static final boolean NATIVE_YANDEX_ID_CONFIGURED = true;

  public static final String INVITATION_HOST = "service-portal.example";

  public static final String API_BASE_URL = "https://service-portal.example";

  public static final boolean OVERRIDE_STORED_SERVER_URL = true;

  public static final String RELEASE_NOTES_PARENT_TITLE = "";

  public static final String RELEASE_NOTES_PARENT_BODY = "";

  public static final String RELEASE_NOTES_CHILD_TITLE = "";

  public static final String RELEASE_NOTES_CHILD_BODY = "";

  public static final String RELEASE_NOTES_URL = "";

  public static final String DEV_FAMILY_ID = "";
}
