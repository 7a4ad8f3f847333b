package com.pelnenix.bearing.client.eventguide.mynotes.model;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * One row of the My Notes list: the stored note and the name of the item it is attached to.
 */
public class MyNote {

    private final CompassItem compassItem;
    private final String name;

    public MyNote(CompassItem compassItem, String name) {
        this.compassItem = compassItem;
        this.name = name;
    }

    public CompassItem getCompassItem() {
        return compassItem;
    }

    /**
     * The attached item's name, or null when that item is not in the event database.
     */
    public String getName() {
        return name;
    }
}
