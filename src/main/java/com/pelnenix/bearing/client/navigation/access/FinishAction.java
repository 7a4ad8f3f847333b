/*
 * Callback pair for the outcome of an access step: success carries nothing, failure carries the
 * HubError that ended it.
 */
package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Told how an access step (such as joining the attendee list) ended. The access dialog builders
 * call exactly one of the two methods, after their progress dialog has closed.
 */
public interface FinishAction {

    void finishedWithSuccess();

    void finishedWithFailure(HubError error);
}
