/*
 * Outcomes a PaymentClientResult can carry, from launch through client-reported results to request
 * rejection.
 */
package com.ixmevio.app.payment;

public enum PaymentClientStatus {
    LAUNCHED,
    CLIENT_REPORTED_SUCCESS,
    PENDING,
    CANCELED,
    FAILED,
    INVALID_REQUEST
}
