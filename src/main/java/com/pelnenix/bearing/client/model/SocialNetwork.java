/*
 * Lists the social networks the client knows, each with a lowercase name returned by getName and a
 * display form kept in capitalizedName.
 */
package com.pelnenix.bearing.client.model;

/**
 * Enumeration of Social Networks
 */
public enum SocialNetwork {
    TWITTER("twitter"),
    FACEBOOK("facebook"),
    LINKEDIN("linkedin"),
    EMAIL("email"),
    COMPASS("compass"),
    UNSUPPORTED("unsupported");

    String name;
    String capitalizedName;

    SocialNetwork(String name) {
        this.name = name;
        // Only three networks get a changed display form; the rest keep the lowercase name, so
        // EMAIL gives "email".
        if (name.equals("twitter")) {
            capitalizedName = "Twitter";
        } else if (name.equals("facebook")) {
            capitalizedName = "Facebook";
        } else if (name.equals("linkedin")) {
            capitalizedName = "LinkedIn";
        } else {
            capitalizedName = name;
        }
    }

    public String getName() {
        return name;
    }
}
