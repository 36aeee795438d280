/*
 * Immutable result of a phone code request: success flag, message, masked phone number, code
 * lifetime in seconds and a debug code.
 */
package com.ixmevio.app;

final class PhoneCodeResult {
    final boolean ok;
    final String message;
    final String maskedPhone;
    final int expiresInSeconds;
    final String debugCode;

    PhoneCodeResult(boolean ok, String message, String maskedPhone, int expiresInSeconds, String debugCode) {
        this.ok = ok;
        this.message = message;
        this.maskedPhone = maskedPhone;
        this.expiresInSeconds = expiresInSeconds;
        this.debugCode = debugCode;
    }
}
