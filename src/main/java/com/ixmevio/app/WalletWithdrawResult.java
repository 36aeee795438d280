/*
 * Pairs a withdraw outcome flag and message with the wallet state returned alongside it.
 */
package com.ixmevio.app;

final class WalletWithdrawResult {
    final boolean ok;
    final String message;
    final WalletInfo wallet;

    WalletWithdrawResult(boolean ok, String message, WalletInfo wallet) {
        this.ok = ok;
        this.message = message;
        this.wallet = wallet;
    }
}
