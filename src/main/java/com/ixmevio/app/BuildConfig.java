package com.ixmevio.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final boolean ENABLE_WECHAT_PAY = Boolean.parseBoolean("true");
    public static final boolean ENABLE_ALIPAY_PAY = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixmevio.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.16";
    public static final int VERSION_CODE = 116;
    /** The system property ixmevio.backend.url points the app at another backend, such as the local stand-in. */
    public static final String BACKEND_BASE_URL = System.getProperty("ixmevio.backend.url", "https://api.site.example");
}
