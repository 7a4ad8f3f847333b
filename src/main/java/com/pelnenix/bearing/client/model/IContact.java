/*
 * An addressable record that can be shown as a card, with a public or private profile setting.
 */
package com.pelnenix.bearing.client.model;

/**
 * A record that can be shown as a contact card: it has an address and says whether its profile
 * may be shown to others.
 */
public interface IContact extends IAddress {

    /**
     * Whether a contact's profile is shown to other users.
     */
    enum ProfileVisibility {
        PUBLIC,
        PRIVATE
    }

    ProfileVisibility getProfileVisibility();
}
