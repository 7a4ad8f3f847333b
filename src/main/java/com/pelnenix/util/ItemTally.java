/*
 * Counts items per entity table name and renders the counts as a space-separated phrase such as "2
 * people 3 documents", using singular or plural display names; the LinkedHashMap keeps entries in
 * first-increment order.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.model.EntityMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemTally {
    private Map<String, Integer> tally;

    public ItemTally() {
        this.tally = new LinkedHashMap<String, Integer>();
    }

    public ItemTally(Map<String, Integer> tally) {
        // Keeps the caller's map by reference, so increments change that map and its own iteration
        // order is used.
        this.tally = tally;
    }

    public String formatTally() {
        StringBuilder stringBuilder = new StringBuilder("");

        formatTally(stringBuilder);

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return formatTally();
    }

    public void formatTally(StringBuilder stringBuilder) {
        for (String entityName : tally.keySet()) {
            int itemCount = tally.get(entityName);
            String localizedName;

            // Only a count of exactly 1 takes the singular name; 0 and every other count take the
            // plural.
            if (itemCount == 1) {
                localizedName = EntityMetadata.singularDisplayNameForTableName(entityName);
            }
            else {
                localizedName = EntityMetadata.pluralDisplayNameForTableName(entityName);
            }

            // Entries with no display name are left out entirely.
            if (localizedName != null) {
                // Add spaces between each segment (ex. 2 people, 3 documents)
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }

                stringBuilder.append(String.format("%d %s", itemCount, localizedName));
            }
        }
    }

    /**
     * Increment the count for a given class name
     * @param storeClassName
     */
    public void increment(String storeClassName) {
        increment(storeClassName, 1);
    }

    public void increment(String storeClassName, int itemsToIncrement) {
        // A new name starts at itemsToIncrement; e.g. calling increment("a") twice gives a -> 2.
        if (tally.containsKey(storeClassName)) {
            tally.put(storeClassName, tally.get(storeClassName) + itemsToIncrement);
        }
        else {
            tally.put(storeClassName, itemsToIncrement);
        }
    }
}
