package com.pelnenix.bearing.client.eventguide.mynotes;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * Actions the My Notes list asks its host to carry out.
 */
public interface IMyNotesAction {

    /**
     * Sends a logged-out user to the login page.
     */
    void login();

    /**
     * Asks the user to confirm deleting a note shown at the given adapter position.
     */
    void showDeleteConfirmationDialog(CompassItem compassItem, int adapterPosition);
}
