/*
 * Keeps one shared manager that starts and tracks a single background MapThread, which downloads
 * and unzips image map tile archives for the active event. A content observer on the selected
 * event's maps URI calls updateMaps. updateMaps looks for non-GEO maps with no local tiles and, if
 * it finds any, clears the event's MAPS_READY preference and starts a task unless one is already
 * held. The task field is the shared state: loadMaps sets it, and the handler, stop and
 * loadSingleMap clear it, so isWorking and isUpdating both read from it. While the thread runs, it
 * calls back into getAllImageMaps, mapsNeedCleanup and folderIsNewer.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages downloading and unpacking of image map tilesets.
 */
public class MapInflateManager implements CCMapConstants {

   private static final String TAG = MapInflateManager.class.getSimpleName();

   private static MapInflateManager instance;
   /**
    * Weak references keep the singleton from holding the context or delegate alive; getContext
    * returns null once the context is collected.
    */
   WeakReference<Context> contextRef;
   WeakReference<ISuccessFailure> delegateRef;
   /**
    * Non-null from loadMaps until the thread reports back through the handler, or until stop or
    * loadSingleMap drop it.
    */
   protected MapThread task;

   /**
    * Clears the running task once it reports that it finished (1) or failed (2).
    */
   private final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         if (msg != null) {
            // MapThread.notifyFinished sets obj to 1 when not cancelled and 2 when cancelled; both
            // branches clear task so a later loadMaps can start a new thread.
            if (1 == (Integer) msg.obj) {
               CCLogger.verbose(TAG, "handleMessage: ", "map finished");
               task = null;
            } else if (2 == (Integer) msg.obj) {
               CCLogger.verbose(TAG, "handleMessage: ", "map failed");
               task = null;
            }

         }
      }
   };

   /**
    * Observe content provider for map changes
    */
   private final ContentObserver contentObserver = new ContentObserver(handler) {
      @Override
      public boolean deliverSelfNotifications() {
         return false;
      }

      @Override
      public void onChange(boolean selfChange) {
         onChange(selfChange, null);
      }

      @Override
      public void onChange(boolean selfChange, Uri uri) {
         updateMaps();
      }
   };

   private MapInflateManager() { }

   /**
    * Lazily creates the shared instance without a context; a context must come from
    * getInstance(Context) or setContext before the observer can register and before a thread can
    * look up the active event.
    */
   public static MapInflateManager getInstance() {
      if (null == instance) {
         instance = new MapInflateManager();
      }
      return instance;
   }

   public static MapInflateManager getInstance(Context aContext) {
      if (null == instance) {
         instance = new MapInflateManager();
      }
      // Every call replaces the context, so passing null sets it to null and
      // leaves the observer unregistered until a real context is passed again.
      instance.setContext(aContext);
      return instance;
   }

   Context getContext() {
      return contextRef == null ? null : contextRef.get();
   }

   public void setContext(Context context) {
      // Compared by reference; the old registration is removed only when a different context
      // replaces one that is still alive.
      if ((getContext() != null) && (getContext() != context)) {
         unregisterContentObserver();
      }
      contextRef = new WeakReference<Context>(context);
      // Registration also needs a selected event; without one it only logs a warning, and no map
      // changes are observed.
      registerContentObserver();
   }

   protected void setDelegate(ISuccessFailure delegate) {
      delegateRef = new WeakReference<ISuccessFailure>(delegate);
   }

   protected MapThread getTask() {
      if (null == task) {
         // The thread takes the active event's oid from the context passed here, so the context
         // must be set before the first task is created.
         task = new MapThread(this, getContext(), handler);
      }
      return task;
   }

   /**
    * Checks the event's maps for missing image tiles and starts loading them.
    */
   public void updateMaps() {

      // Example: two image maps, one with tiles on disk, gives one entry in mapsToUnpack, which
      // resets the preference and calls loadMaps; GEO maps are never counted.
      if (null != Event.getSelectedEvent()) {
         List<Map> maps = SyncObject.allObjectsOfClass(Map.class);

         if (!maps.isEmpty()) {
            ArrayList<Map> mapsToUnpack = new ArrayList<Map>();
            Event event = ActiveEventHelper.getActiveEvent(getContext());

            if (null != event) {
               String eventOid = event.getOid();

               //sweep to see if there are any images to download
               for (Map map : maps) {
                  if (Map.MapType.GEO != map.getType()) {
                     if (!ImageMapHelper.tilesExistLocallyForMap(map, eventOid)) {
                        mapsToUnpack.add(map);
                     }
                  }
               }

               if (mapsToUnpack.size() > 0) {
                  //we have some images to download so reset this pref
                  PreferencesHelper.setBooleanPreferenceForEvent(event.getOid(), PreferencesHelper.MAPS_READY, false);
                  // Does nothing if a task is already held, so a change during a run does not
                  // start a second thread; the thread builds its own list from the event's IMAGE
                  // maps.
                  loadMaps();
               }
            }
         }
      }
   }

   /**
    * Registers to the Content Provider for Map updates.
    */
   private void registerContentObserver() {
      Event event = Event.getSelectedEvent();
      if (null == event) {
         CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - no event selected");
      } else if (null != getContext()) {
         Uri uri = EventContentProvider.buildEntityUri(event, "maps").build();
         // Registration can throw IllegalArgumentException; it is logged rather than rethrown, so
         // setContext still completes.
         if (null != uri && !TextUtils.isEmpty(uri.toString())) {
            try {
               getContext().getContentResolver().registerContentObserver(uri, true, contentObserver);
            } catch (IllegalArgumentException e) {
               CCLogger.error(TAG, "registerContentObserver", "Unable to register content observer.", e);
            }
         } else {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri = " + uri);
         }

      }

   }

   /**
    * Unregisters from the Content Provider for Map updates.
    */
   private void unregisterContentObserver() {
      if (null != getContext()) {
         getContext().getContentResolver().unregisterContentObserver(contentObserver);
      }
   }

   public boolean isWorking() {
      return null != task;
   }

   public void startMapUnpack() {
      if (!isWorking()) {
         loadMaps();
      } else {
         CCLogger.warn(TAG, "startMapUnpack already working");
      }
   }

   public void loadSingleMap(Map aMap, ISuccessFailure delegate) {

      if (null != aMap) {
         setDelegate(delegate);
         // A running task whose download list already holds this map is kept; otherwise it is
         // cancelled and dropped so that loadMaps starts a new thread.
         if ((null != task) && !isUpdating(aMap)) {
            // If background thread is doing a long running task, like downloading
            // a large map - mark it for cancellation.
            CCLogger.warn(TAG, "loadSingleMap: interrupting running map task.");
            task.cancel();
            task = null;
         }
         loadMaps();
      }
   }

   private void loadMaps() {
      if (task == null) {
         task = getTask();
         task.start();
      }
   }

   public boolean isUpdating(Map map) {
      boolean updating = false;
      if (null != task) {
         List<Map> mapsToDownload = task.getMapsToDownload();
         if (null != mapsToDownload) {
            // Uses Map's equals; the result is false while no task exists or before the thread has
            // built its list.
            updating = mapsToDownload.contains(map);
         }
      }
      return updating;
   }

   protected List<Map> getAllImageMaps(String eventOid) {
       // Queries the event's own database for rows whose map_type equals the IMAGE type's name,
       // with no ordering or limit.
       return SyncObject.findByCriteria(false, Map.class,
                                        new DBContext.EventDb(eventOid), String.format("%s = ?", "map_type"),
                                        new String[]{ Map.MapType.IMAGE.toString() }, null, null);
   }

   protected boolean mapsNeedCleanup(Map aMap, File parentDir){

      boolean needsCleanup = false;
      // list returns null when parentDir is not a readable directory, which counts as needing no
      // cleanup.
      String[] mapDirs = parentDir.list();

      if (mapDirs != null) {
         // Example: entries 1500 and 1600 give true; a single entry equal to the expected tile
         // folder name gives false; an empty directory gives false.
         if(mapDirs.length > 1 ) {
            needsCleanup = true;
         } else if (mapDirs.length == 1) {
            String expectedName = aMap.getTileFolderName();
            String existingMapName = mapDirs[0];
            needsCleanup = !expectedName.equals(existingMapName);
         }
      }

      return needsCleanup;
   }

   protected boolean folderIsNewer(String testFolder, Map compareMap) {
      boolean newer = false;

      Date folderDate;
      try {
         // Folder names are read as epoch milliseconds; a non-numeric name is logged and treated
         // as not newer, so cleanOldMaps deletes it.
         folderDate = new Date(Long.valueOf(testFolder));
      } catch (NumberFormatException e) {
         CCLogger.error(TAG, "folderIsNewer", String.format("Error [testFolder=%s, compareMap=%s]. Error message = %s", testFolder, compareMap.getTileFolderName(), e.getLocalizedMessage()), e);
         return newer;
      }

      // Not caught here, so a non-numeric tile folder name on the map throws NumberFormatException
      // to the caller.
      Date compareDate = new Date(Long.valueOf(compareMap.getTileFolderName()));

      // Strictly later only: 2000 against 1000 is newer, but an equal name is not, so the current
      // folder also counts as not newer.
      newer = folderDate.after(compareDate);

      return newer;
   }

   public void stop() {
      if (isWorking()) {
         // A thread that has already exited is not cancelled, but the reference is cleared in
         // either case.
         if (task.isAlive()) {
            task.cancel();
         }
         task = null;
      }
   }
}
