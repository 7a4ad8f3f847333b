/*
 * A checked exception with a fixed message and no cause; because it is checked, every caller of
 * the URL-to-intent builder must handle the no-intent case.
 */
package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown by {@link IntentBuilder#buildIntentFromUrl} when no intent is handed back for a URL:
 * either no activity can handle it, or the URL (a PDF) is opened by other means. Callers treat it
 * as "nothing to start".
 */
public class NullIntentException extends Exception {

    public NullIntentException() {
        super("No intent could be built for the url");
    }
}
