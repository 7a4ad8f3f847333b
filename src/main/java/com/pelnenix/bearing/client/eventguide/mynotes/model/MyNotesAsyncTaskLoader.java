/*
 * Loads the user's notes from the local store on a background thread and pairs each note with the
 * display name of the entity it is attached to. The result is kept in a field, so a restart of
 * loading hands the list back at once and reloads only when content changed or nothing has been
 * loaded yet.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

import java.util.ArrayList;
import java.util.List;

public class MyNotesAsyncTaskLoader extends AsyncTaskLoader<List<MyNote>> {

    List<MyNote> data;

    public MyNotesAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public List<MyNote> loadInBackground() {

        String sortDescending = String.format("%s DESC", "updated_at");
        String filterCondition = "share_type = ? " + " AND "
                                     + " ( " + "status" + " != ? " + " OR status IS NULL )";
        String[] filterArgs = {CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name()};

        List<CompassItem> items = CompassItem.findByCriteria(CompassItem.class, filterCondition, filterArgs, sortDescending);
        data = new ArrayList<MyNote>();
        for (CompassItem item : items) {
            String entityTable = item.getEntityTableName();
            String entityOid = item.getEntityRecordOid();
            String name = SocialSharingHandler.getSharedItemName(entityTable, entityOid);
            data.add(new MyNote(item, name));
        }
        return data;
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }
}
