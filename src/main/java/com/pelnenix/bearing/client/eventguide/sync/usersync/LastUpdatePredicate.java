package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.util.CollectionUtility;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * LastUpdatePredicate - Predicate which returns false for object which have a delete or an update in the database with
 * greater date values
 */
public class LastUpdatePredicate implements CollectionUtility.Predicate<SyncObject> {

    List<? extends SyncObject> _affectedRows;
    List<? extends SyncObject> _deletedItems;

    /**
     * Both lookups run once, here, for the whole batch of oids, so apply only scans these cached
     * lists.
     */
    public LastUpdatePredicate(Class<? extends SyncObject> clazz, List<String> oids) {
        _affectedRows = SyncObject.findByCriteria(clazz, "oid", oids);
        _deletedItems = SyncObject.findByCriteria(DeletedItem.class, "oid", oids);
    }

    /**
     * Visit and determine if this item should be included in the results
     *
     * @return True if update is up to date, or if no update exists in database. False if item was deleted or a newer
     * copy of item exists in database.
     */
    public boolean apply(SyncObject type) {
        boolean saveObj = false;

        // A deletion newer than the downloaded item takes precedence over any update comparison.
        DeletedItem deletedItem = getDeletedItem(type.getOid());

        // If object has been deleted since the object we downloaded from the inbox then throw it away
        if (deletedItem != null && deleteIsAfter(deletedItem, type)) {
            // throw it away
            saveObj = false;
        } else {
            SyncObject localItem = getLocalItem(type.getOid());

            // An incoming item with no update time is always kept.
            if (type.getUpdatedAt() == null) {
                saveObj = true;
            } else if (localItem == null || localItem.getUpdatedAt() == null || !localItem.getUpdatedAt().after(type.getUpdatedAt())) {
                saveObj = true;
            }
        }

        return saveObj;
    }

    /**
     * Find object in database which corresponds to inbox item
     */
    private SyncObject getLocalItem(String oid) {
        SyncObject item;
        if (_affectedRows != null) {
            for (SyncObject element : _affectedRows) {
                item = element;
                if (item.getOid().equals(oid)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Find delete item in database which corresponds to the inbox item.
     */
    private DeletedItem getDeletedItem(String oid) {
        SyncObject item;
        if (_deletedItems != null) {
            for (SyncObject element : _deletedItems) {
                item = element;
                if (item.getOid().equals(oid)) {
                    return (DeletedItem) element;
                }
            }
        }
        return null;
    }

    /**
     * Determine if a DeletedItem from the database was created or updated after the item downloaded from the user sync
     *
     * @param deletedItem DeletedItem found in the database which is attached to the downloaded item
     * @param downsyncItem Object downloaded from the user sync inbox table
     * @return True if the deletedItem is found later than the downloaded item
     */
    private boolean deleteIsAfter(DeletedItem deletedItem, SyncObject downsyncItem) {
        Date deletedAt = deletedItem.getCreatedAt();
        // Compares against the downloaded item's update time if set, else its creation time. A
        // delete after that time discards the item. The delete's creation time and the item's
        // creation time must not be null.
        return downsyncItem.getUpdatedAt() != null
                ? deletedAt.after(downsyncItem.getUpdatedAt())
                : deletedAt.after(downsyncItem.getCreatedAt());
    }
}
