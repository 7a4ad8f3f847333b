package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Class that handles generating strings for how a name should be displayed.
 */
public class FullName {

    private String firstName;
    private String lastName;
    private String displayName;
    private String suffix;
    private int displayOrder;

    /**
     * 200 selects "First Last" order, 201 selects "Last, First", and any other value produces
     * initials.
     */
    public FullName(String firstName, String lastName) {
        this(firstName, lastName, 200);
    }

    public FullName(String firstName, String lastName, int displayOrder) {
        this(firstName, lastName, null, displayOrder);
    }

    public FullName(String firstName, String lastName, String displayName) {
        this(firstName, lastName, displayName, 200);
    }

    public FullName(String firstName, String lastName, String displayName, String suffix) {
        this(firstName, lastName, displayName, suffix, 200);
    }

    public FullName(String firstName, String lastName, String displayName, int displayOrder) {
        this(firstName, lastName, displayName, null, displayOrder);
    }

    public FullName(String firstName, String lastName, String displayName, String suffix, int displayOrder) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.suffix = suffix;
        this.displayOrder = displayOrder;
    }

    /**
     * Generates a string based on the displayOrder given when the object was created.
     * 200 is first-last order, 201 is last-first order, anything else gives initials.
     *
     * @return a name in the given format
     */
    @Override
    public String toString() {
        String name;

        // Example: "Ada" and "Lovelace" give "Ada Lovelace" with 200, "Lovelace, Ada" with 201,
        // and "AL" with any other value.
        if (displayOrder == 200) {
            name = generateString(getFirstLastName());
        } else if (displayOrder == 201) {
            name = generateString(getLastFirstName());
        } else {
            name = getInitials();
        }

        return name;
    }

    /**
     * Generates a string given the full primary name and with the displayName and suffix
     *
     * @param fullPrimaryName Name in first last format, or last first format
     * @return A string built from the given name and displayName and suffix
     */
    private String generateString(String fullPrimaryName) {
        String fullName;

        // A non-empty displayName wins unless it matches the built name. The suffix is appended
        // only when the display name is not used.
        if (useDisplayName(fullPrimaryName, displayName)) {
            fullName = displayName;
        } else {
            if (!TextUtils.isEmpty(fullPrimaryName)) {
                fullName = fullPrimaryName;
            } else {
                fullName = generateFallback();
            }

            // Example: "Ada Lovelace" with suffix "PhD" gives "Ada Lovelace, PhD". With no name at
            // all, the result is just "PhD".
            if (!TextUtils.isEmpty(suffix)) {
                StringBuilder suffixBuilder = new StringBuilder();
                if (fullName != null) {
                    suffixBuilder.append(fullName);
                }
                if (suffixBuilder.length() > 0) {
                    suffixBuilder.append(", ");
                }
                suffixBuilder.append(suffix);
                fullName = suffixBuilder.toString();
            }
        }

        return fullName;
    }

    /**
     * Both parts must be non-empty, otherwise returns null so the caller falls back to a single
     * name.
     */
    private String getFirstLastName() {
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            return String.format("%s %s", firstName, lastName);
        } else {
            return null;
        }
    }

    private String getLastFirstName() {
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            return String.format("%s, %s", lastName, firstName);
        } else {
            return null;
        }
    }

    /**
     * Checks if displayName should be used as the primary name to show.
     *
     * @param fullPrimaryName First Last or Last First formatted name
     * @param displayName     display name
     * @return true if display name should be used, false if something else should be used
     */
    private boolean useDisplayName(String fullPrimaryName, String displayName) {
        // Reduces to: displayName is non-empty and differs from fullPrimaryName, where a null or
        // empty fullPrimaryName counts as different.
        return !TextUtils.isEmpty(displayName) && (TextUtils.isEmpty(fullPrimaryName) || (!TextUtils.isEmpty(fullPrimaryName) && !(displayName.equals(fullPrimaryName))));
    }

    /**
     * Generates a string that uses either the first letter of the displayName or the first letter
     * of the first name and first letter of the last name.
     *
     * @return displayName's first letter, or firstname's first letter + lastname's first letter
     */
    private String getInitials() {
        String initials;

        Pattern whitespace = Pattern.compile("[\\s]", Pattern.UNICODE_CASE);

        if (!TextUtils.isEmpty(displayName)) {
            String strippedDisplayName = displayName.replaceAll(whitespace.pattern(), "");
            if (!TextUtils.isEmpty(strippedDisplayName)) {
                // Locale.US keeps upper-casing independent of the device locale.
                initials = strippedDisplayName.substring(0, 1).toUpperCase(Locale.US);
            } else {
                initials = null;
            }
        } else {
            StringBuilder initialBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(firstName)) {
                String strippedFirstName = firstName.replaceAll(whitespace.pattern(), "");
                if (!TextUtils.isEmpty(strippedFirstName)) {
                    initialBuilder.append(strippedFirstName.substring(0, 1).toUpperCase(Locale.US));
                }
            }

            if (!TextUtils.isEmpty(lastName)) {
                String strippedLastName = lastName.replaceAll(whitespace.pattern(), "");
                if (!TextUtils.isEmpty(strippedLastName)) {
                    initialBuilder.append(strippedLastName.substring(0, 1).toUpperCase(Locale.US));
                }
            }

            if (!TextUtils.isEmpty(initialBuilder.toString())) {
                initials = initialBuilder.toString();
            } else {
                initials = null;
            }
        }

        return initials;
    }

    /**
     * Generates a fallback name from firstname or lastname when a full name couldn't be generated.
     *
     * @return First name or last name if either exist, or null if no name information exist.
     */
    private String generateFallback() {
        if (!TextUtils.isEmpty(firstName)) {
            return firstName;
        } else if (!TextUtils.isEmpty(lastName)) {
            return lastName;
        } else {
            return null;
        }
    }
}
