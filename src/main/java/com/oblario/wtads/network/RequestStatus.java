/*
 * States that a NetworkRequest records in its status and lastStatus fields.
 */
package com.oblario.wtads.network;

public enum RequestStatus {
    NetStatusNone,
    NetStatusInitiated,
    NetStatusDataReceived,
    NetStatusError,
    NetStatusComplete,
    NetStatusWaitingForRetry,
    NetStatusCanceled
}
