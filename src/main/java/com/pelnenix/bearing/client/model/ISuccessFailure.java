package com.pelnenix.bearing.client.model;

/**
 * Marks a delegate that is told about the outcome of a background load (for example a map
 * download). The outcome itself is delivered by broadcast, so no callback method is required.
 */
public interface ISuccessFailure {
}
