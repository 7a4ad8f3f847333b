/*
 * Holds the name and description of a space; both are set once in the constructor and never
 * changed afterwards.
 */
package com.pelnenix.bearing.client.model;

/**
 * The space (organization) an event of the directory belongs to, shown above the event name in
 * the event-groups layout of the directory.
 */
public class Space {

    private final String name;
    private final String description;

    public Space(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
