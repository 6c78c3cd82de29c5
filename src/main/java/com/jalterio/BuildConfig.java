package com.jalterio;

/**
 * <p>Contains the package name, debug flag, build type and SDK build date.</p>
 */
public final class BuildConfig {
   public static final String LIBRARY_PACKAGE_NAME = "com.jalterio";
   public static final boolean DEBUG = false;
   public static final String BUILD_TYPE = "release";
   public static final long SDK_BUILD_DATE = 1788445804L;
}
