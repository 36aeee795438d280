/*
 * Holds the backend's answer about app versions as immutable fields, which fromJson builds from a
 * JSONObject.
 */
package com.ixmevio.app;

import org.json.JSONObject;

final class AppVersionInfo {
    final int latestVersionCode;
    final int minSupportedVersionCode;
    final boolean updateRequired;
    final boolean updateAvailable;
    final String latestVersion;
    final String downloadUrl;
    final String message;

    AppVersionInfo(int latestVersionCode, int minSupportedVersionCode, boolean updateRequired, boolean updateAvailable,
                   String latestVersion, String downloadUrl, String message) {
        this.latestVersionCode = latestVersionCode;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.updateRequired = updateRequired;
        this.updateAvailable = updateAvailable;
        this.latestVersion = latestVersion;
        this.downloadUrl = downloadUrl;
        this.message = message;
    }

    /**
     * Each missing key falls back to a default. The latest version code and name default to this
     * build's own, so a bare response shows no newer release. The minimum supported code defaults
     * to 1, both flags to false, the URL to empty and the message to a fixed prompt.
     */
    static AppVersionInfo fromJson(JSONObject json) {
        return new AppVersionInfo(
                json.optInt("latestVersionCode", BuildConfig.VERSION_CODE),
                json.optInt("minSupportedVersionCode", 1),
                json.optBoolean("updateRequired", false),
                json.optBoolean("updateAvailable", false),
                json.optString("latestVersion", BuildConfig.VERSION_NAME),
                json.optString("downloadUrl", ""),
                json.optString("message", "有新版本可用。")
        );
    }
}
