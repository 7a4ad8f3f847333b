// Stand-in for the polling SDK: kinds of survey choice (a fixed option or an entered value).
package com.zenlavo.pollingsdk.model;

public enum ChoiceType {
    /** A fixed option; selecting it is the whole answer. */
    OPTION,
    /** Free text. */
    TEXT,
    /** A number, kept as entered. */
    NUMBER,
    /** A date, sent as dd/MM/yyyy. */
    DATE,
    /** A time of day, sent as HH:mm. */
    TIME,
    /** An image, sent as its URL (entered as text here). */
    IMAGE_UPLOAD;

    /**
     * Reads a type name from the survey definition; an absent or unknown name is OPTION.
     */
    public static ChoiceType fromName(String name) {
        if (name != null) {
            for (ChoiceType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return OPTION;
    }
}
