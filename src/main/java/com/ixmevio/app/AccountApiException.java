/*
 * Carries a backend error code next to a user-facing message, so callers can tell whether a failed
 * account call needs the user to sign in again.
 */
package com.ixmevio.app;

final class AccountApiException extends Exception {
    final String code;

    AccountApiException(String code, String message) {
        super(message == null || message.trim().length() == 0 ? "账号同步失败" : message.trim());
        this.code = code == null ? "" : code.trim();
    }

    boolean requiresFreshLogin() {
        return requiresFreshLoginCode(code);
    }

    /**
     * Codes match exactly and by case. The constructor has already trimmed the stored code and
     * turned null into an empty string.
     */
    static boolean requiresFreshLoginCode(String code) {
        return "UNAUTHORIZED".equals(code)
                || "DEVICE_MISMATCH".equals(code)
                || "PHONE_VERIFICATION_REQUIRED".equals(code)
                || "ACCOUNT_IDENTITY_MISSING".equals(code);
    }
}
