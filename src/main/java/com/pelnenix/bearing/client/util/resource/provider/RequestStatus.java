/*
 * Plain mutable holder whose package-private fields are filled by the sender and read by the
 * receiver; nothing here checks that the status word is one of the expected values.
 */
package com.pelnenix.bearing.client.util.resource.provider;

/**
 * Message from {@link ImageRequestConsumer} to {@link ImageRequestManager} about the state of a
 * request: status "start" when its download began, "fail" when it failed.
 */
class RequestStatus {
    LoadableRequest request;
    String status;
}
