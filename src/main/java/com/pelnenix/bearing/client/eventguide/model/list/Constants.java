package com.pelnenix.bearing.client.eventguide.model.list;

import java.util.Collections;
import java.util.List;

/**
 * Values shared by the list models.
 */
public final class Constants {

    /**
     * The shared empty list a row carries when it has nothing to show; it cannot be changed.
     */
    @SuppressWarnings("rawtypes")
    public static final List NULL_LIST = Collections.EMPTY_LIST;

    private Constants() {
    }
}
