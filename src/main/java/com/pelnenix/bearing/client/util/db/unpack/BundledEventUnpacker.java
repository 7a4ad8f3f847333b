/*
 * Reads a JSON array of bundled events from app settings once, then unpacks the entries one at a
 * time, with each next call advancing a shared index. For each entry, the wrapped "event" object
 * is saved as the opened event. If a stored Event is already marked downloaded, its database goes
 * through DatabaseManager's migrate path; otherwise the database and assets are unzipped fresh. A
 * fresh unpack also copies theme.json into the event's asset folder and saves the Event as
 * downloaded. The selected event is set during unpacking and cleared afterwards, and failures
 * surface only as logs and boolean results.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BundledEventUnpacker
{
    private static final String TAG = BundledEventUnpacker.class.getSimpleName();

    /**
     * Loaded lazily and cached. It stays null if the setting is missing or is not an array, so
     * each later access tries the load again.
     */
    private JSONArray _packagedEvents = null;
    /**
     * Starts at -1 so the first next call handles entry 0. It is never reset, so each instance
     * walks the array once.
     */
    private int _index = -1;

    public int getCount()
    {
        return (getPackagedEvents() !=null) ? getPackagedEvents().length() : 0;
    }

    public boolean isEmpty()
    {
        // A missing array counts as empty, because getCount returns 0 in that case.
        return (this.getCount() > 0) == false;
    }

    public void next(BundledEventUnpackDelegate delegate)
    {
        if(getPackagedEvents() != null)
        {
            // The index advances even when an entry is skipped or fails, so a failed entry is not
            // retried on the next call.
            _index ++;

            if(_index > getPackagedEvents().length())
            {
                return;
            }

           // optJSONObject returns null for a non-object entry or an index past the end, and such
           // calls only advance the index. For example, with 2 entries the third call sets the
           // index to 2, passes the length test, and gets null.
           JSONObject event = (getPackagedEvents().optJSONObject(_index) != null ) ? getPackagedEvents().optJSONObject(_index) : null;

           if(event != null)
           {
               if(unpackEvent(event, delegate) == false)
               {
                   CCLogger.error(String.format("%s:unpack failed to unpack %s", getClass().getSimpleName(), event.optString("name")));
               }

               // Clears the selection that unpackEvent set, whether or not unpacking succeeded.
               Event.setSelectedEvent((JSONObject)null);
           }
        }

    }

    // protected

    protected JSONArray getPackagedEvents()
    {
        if(_packagedEvents == null)
        {
            try
            {
                  // If the setting holds another type, the cast throws ClassCastException; that is
                  // caught below and the field stays null.
                  _packagedEvents = (JSONArray)SettingsHelper.settingJSONForName("bundledEvents", DBContext.DBContextType.APP);

            }
            catch(ClassCastException e)
            {
                CCLogger.error(String.format("%s:getPackagedEvents.  Data not in JSONArray format.  %s", getClass().getSimpleName(), e));
            }
        }

        return _packagedEvents;
    }

    protected boolean unpackEvent(JSONObject event, BundledEventUnpackDelegate delegate)
    {
        boolean success = false ;
        // Each entry wraps the real event under "event". Without it, nothing is saved and the
        // entry counts as failed.
        JSONObject unwrappedItem =  event.optJSONObject("event");

        if(unwrappedItem == null)
        {
            return false;
        }

        Event.setSelectedEvent(unwrappedItem);
        // force opened event
        OpenedEvent openedEvent = new OpenedEvent(unwrappedItem);
        // The opened event is saved before a path is chosen, so both branches work from the same
        // stored oid.
        openedEvent.save();

        Event e = SyncObject.findFirstByOid(Event.class, unwrappedItem.optString("oid"));
        // A stored Event already marked downloaded takes the migrate path. A missing Event, or one
        // not yet downloaded, is unpacked from the bundle as new.
        if(e != null && e.getIsDownloaded())
        {
            success = this.migrateAndInflateEvent(openedEvent.getOid(), delegate);
        }
        else
        {
            success = this.inflateBundledEvent(openedEvent.getOid(), unwrappedItem, delegate);
        }
        return success;
    }

    public boolean migrateAndInflateEvent(final String eventOID, BundledEventUnpackDelegate delegate)
    {
        DatabaseManager dm = new DatabaseManager();

        boolean success = dm.inflateBundledDatabaseAndMigrateDb(
                EventRelatedPathHelper.getDatabaseDestinationFolder(eventOID),
                EventRelatedPathHelper.getDatabaseDestinationFilename(eventOID),
                EventRelatedPathHelper.getBundledDatabase(eventOID),
                DBContext.DBContextType.EVENT,
                delegate);

        if (success == false)
        {
            CCLogger.error("unable to successfully migrate database from bundle!");
            return false;
        }

        return true;
    }

    public boolean inflateBundledEvent(String eventOID, JSONObject jsonEvent, BundledEventUnpackDelegate delegate)
    {
        boolean success = false ;

        String packageFilename = EventRelatedPathHelper.getBundledDatabase(eventOID);
        String assetsFilename = EventRelatedPathHelper.getBundledAssets(eventOID);
        String assetSaveDirectory = FileManager.getAssetAbsolutePath();
        String saveFolderDatabase = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOID);

        // Creates the shared asset folder before the free-space check and the assets unzip that
        // both use this path.
        File assetsDir = new File(assetSaveDirectory);
        if (!assetsDir.exists()) {
            assetsDir.mkdirs();
        }

        if(!FileManager.getInstance().pathHasFreeSpace(assetSaveDirectory))
        {
            String logString = String.format("Error unpacking event at %s, not enough space", packageFilename);

            CCLogger.error(TAG, "inflateBundledEvent", logString);
            return false;
        }

        // Extracting the database is required. A null path aborts before the assets or the Event
        // model are touched.
        String newDbPath = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(packageFilename, saveFolderDatabase, EventRelatedPathHelper.getDatabaseDestinationFilename(eventOID), true, delegate);

        if (newDbPath == null)
        {
            CCLogger.error(TAG, "inflateBundledEvent: failed to unpack event database for eventOid=" + eventOID + ".  cannot continue.");
            return false;
        }
        else
        {
            if (delegate != null) {
                // Flags the delegate that the assets archive, not the database, is now being
                // unzipped.
                delegate.setUsingAssets(true);
            }
            String newAssetsPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(assetsFilename, assetSaveDirectory, false, delegate);

            if (newAssetsPath == null)
            {
                // Missing assets are tolerated: the theme copy is skipped, but the event is still
                // saved as downloaded.
                CCLogger.warn(TAG, "inflateBundledEvent: ", String.format("failed to unpack assets bundle for %s but will continue.", eventOID));
            }
            else
            {

                if (moveThemeJsonToEventPath(eventOID) == false)
                {
                    CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
                }
            }
            //need to update Event model to say is downloaded

            Event e = Event.fromJSON(jsonEvent);

            try
            {
                e.setIsDownloaded(true);
                // Epoch zero makes the stored event older than any real update time, so any later
                // update compares as newer.
                e.setLastUpdate(new Date(0)); //set the last update to the lowest unix time

                // save returning -1 marks failure. The analytics event below is logged whatever
                // save returned, unless save threw.
                success = e.save() != -1;

                // fire analytics event
                AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, eventOID);
            }
            catch (Exception except)
            {
               success = false;
               CCLogger.error("Exception trying to save event " + except.getMessage());
            }
        }

        return success;
    }

    private boolean moveThemeJsonToEventPath(String jsonEventOid)
    {
        boolean result = false;
        // theme.json is taken from the shared asset folder that the assets archive was just
        // unzipped into.
        File from = new File(FileManager.getAssetAbsolutePath(), "theme.json");
        File to = new File(FileManager.getEventAssetAbsolutePath(jsonEventOid), "theme.json");
        long bytesWritten = 0;
        try
        {
            bytesWritten = FileManager.copy(from, to);
            // Only a positive byte count counts as success; an empty copy or an IOException
            // returns false.
            if(bytesWritten > 0)
                return true;
        } catch (IOException e)
        {
            result = false;
        }

        return result;
    }
}
