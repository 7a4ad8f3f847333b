/*
 * Maps the configured environment name to one of four constants. fromString accepts either the
 * lower-case value or the constant name in any case, so "Staging", " qa " and "DEVELOPMENT" all
 * match.
 */
package com.pelnenix.util;

/**
 * The server environment the app is built for, read from R.string.cc_environment. Outside
 * production the name of the environment goes into the server host names as a sub-domain.
 */
public enum Environment {

    PRODUCTION("production"),
    STAGING("staging"),
    QA("qa"),
    DEVELOPMENT("development");

    private final String value;

    Environment(String value) {
        this.value = value;
    }

    /**
     * The configured name, as in R.string.cc_environment.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive. A null, empty or unknown name gives PRODUCTION, so a build with a missing
     * setting talks to the production servers and shows no debug tools.
     */
    public static Environment fromString(String name) {
        if (name != null) {
            // Surrounding spaces are dropped before comparing; e.g. " qa " becomes "qa" and
            // matches QA.
            String trimmed = name.trim();
            for (Environment environment : values()) {
                if (environment.value.equalsIgnoreCase(trimmed) || environment.name().equalsIgnoreCase(trimmed)) {
                    return environment;
                }
            }
        }
        // Reached for null, for the empty string and for any text that matched no constant.
        return PRODUCTION;
    }
}
