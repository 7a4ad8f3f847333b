package com.pelnenix.bearing.client.model;

/**
 * A record that leads somewhere when tapped.
 */
public interface INavigable {

    /**
     * @return the url (http(s) or nx://) to open, or null
     */
    String getUrl();
}
