/*
 * Collects the fixed addresses and support details the app shows or calls. Every backend URL comes
 * from one base URL read from BuildConfig.
 */
package com.ixmevio.app;

final class BackendConfig {
    static final String APP_VERSION = BuildConfig.VERSION_NAME;
    /**
     * Trailing slashes are stripped once here, so path() and ANALYZE_ENDPOINT can add their own
     * leading slash without doubling it.
     */
    static final String BASE_URL = trimTrailingSlash(BuildConfig.BACKEND_BASE_URL);
    static final String PUBLIC_WEB_URL = "https://site.example";
    static final String INVITE_BASE_URL = PUBLIC_WEB_URL + "/i/";
    static final String PRIVACY_URL = PUBLIC_WEB_URL + "/privacy.html";
    static final String TERMS_URL = PUBLIC_WEB_URL + "/terms.html";
    static final String SUPPORT_URL = PUBLIC_WEB_URL + "/support.html";
    static final String SUPPORT_CONTACT_NAME = "会聊客服微信";
    static final String SUPPORT_CONTACT_PATH = "微信号：demo_support01";
    static final String SUPPORT_WECHAT_ID = "demo_support01";
    static final String APP_FILING_NUMBER = "苏ICP备0000000000号-1A";
    static final String APP_FILING_URL = "https://beian.miit.gov.cn/";
    static final String ANALYZE_ENDPOINT = BASE_URL + "/analyze";

    private BackendConfig() {
    }

    /**
     * Null becomes empty, and a leading slash is added when absent. So path(" orders ") and
     * path("/orders") both give BASE_URL + "/orders", and null gives BASE_URL + "/".
     */
    static String path(String path) {
        String safePath = path == null ? "" : path.trim();
        if (!safePath.startsWith("/")) {
            safePath = "/" + safePath;
        }
        return BASE_URL + safePath;
    }

    private static String trimTrailingSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
