package com.pelnenix.bearing.client.socialsharing.interfaces;

/**
 * Something the user can flag, a feed post or a comment, that knows whether the user has flagged
 * it.
 */
public interface FlagIncludesYou {

    /**
     * @return true if the current user has flagged this item
     */
    boolean getFlagIncludesYou();
}
