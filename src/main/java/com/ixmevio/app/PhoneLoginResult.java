/*
 * Immutable result of a phone login: success flag, message and the resulting AccountState.
 */
package com.ixmevio.app;

final class PhoneLoginResult {
    final boolean ok;
    final String message;
    final AccountState account;

    PhoneLoginResult(boolean ok, String message, AccountState account) {
        this.ok = ok;
        this.message = message;
        this.account = account;
    }
}
