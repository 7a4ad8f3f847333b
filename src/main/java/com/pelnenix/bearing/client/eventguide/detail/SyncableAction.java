/*
 * A plain enum of action kinds with no data or behaviour; callers tell actions apart by its
 * constants.
 */
package com.pelnenix.bearing.client.eventguide.detail;

/**
 * The user actions that create data synced to the server for the user (so they need a logged in
 * user with access to the event); AccessHandler.handleAccess checks them before they go ahead.
 */
public enum SyncableAction {
    NOTE,
    PHOTO,
    LIKE,
    SEND_MESSAGE,
    SHARE_CONTACT,
    APPOINTMENT,
    SHARE_TO_COMPASS_ITEM
}
