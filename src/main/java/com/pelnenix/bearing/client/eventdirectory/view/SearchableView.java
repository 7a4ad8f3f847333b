package com.pelnenix.bearing.client.eventdirectory.view;

/**
 * A screen with a search action that the lists it shows can open, for example from the "search"
 * button of an empty list.
 */
public interface SearchableView {

    /**
     * Opens the screen's search field.
     */
    void expandSearchView();
}
