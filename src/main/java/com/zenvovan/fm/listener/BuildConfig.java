package com.zenvovan.fm.listener;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenvovan.fm.listener";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.0-rc25";
  public static final String CONTROL_PLANE_MODE = "firebase";
  public static final String FIREBASE_API_KEY = "";
  public static final String FIREBASE_PROJECT_ID = "your-firebase-project-id";
}
