package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class MapThread extends Thread {

   private static final String TAG = MapThread.class.getSimpleName();
   private String eventOid;
   private MapInflateManager mapInflateManager;
   private LargeFileDownloader largeFileDownloader;
   private NotificationHelper notificationHelper;
   private final Handler handler;
   private Map singleMap;
   final AtomicBoolean isCancelled = new AtomicBoolean();
   /**
    * Copy-on-write so isUpdating on another thread can read the list while run iterates it.
    */
   private final List<Map> mapsToDownload = new CopyOnWriteArrayList<Map>();

   public MapThread(MapInflateManager manager, Context aContext, Handler handler) {
      super();
      mapInflateManager = manager;
      notificationHelper = new NotificationHelper(aContext);
      this.handler = handler;

      Event event = ActiveEventHelper.getActiveEvent(aContext);

      if (null != event) {
         eventOid = event.getOid();
      }

   }

   protected ILongRunningProcessDelegate getMapNotificationDelegate(Map aMap,
                                                                    MapDownloadNotificationDelegate.DownloadInflate type) {
      // The 1 and 4 are passed through unchanged to the notification delegate.
      return new MapDownloadNotificationDelegate(aMap, 1, 4, type, notificationHelper);
   }

   protected boolean cleanOldMaps(Map aMap) {
      boolean mapUpdated = false;
      if ((null != aMap) && (null != aMap.getFullTileBaseDir(eventOid))) {

         //Get base directory for the map
         File baseDir = new File(aMap.getParentDirForMap(eventOid));
         if (mapInflateManager.mapsNeedCleanup(aMap, baseDir)) {
            String[] children = baseDir.list();
            // Every non-directory entry is skipped; a directory is deleted unless its name parses
            // as a later time than the map's folder.
            for (String aMapDirName : children) {
               File aMapDir = new File(baseDir.getAbsolutePath(), aMapDirName);
               // Equal timestamps count as not newer, so the map's own current folder is deleted
               // too.
               if (aMapDir.isDirectory() && (false == mapInflateManager.folderIsNewer(aMapDir.getName(), aMap))) {
                  FileManager.getInstance().deleteDirectory(aMapDir);
                  mapUpdated = true;
               }
            }
         }
      }
      return mapUpdated;
   }

   protected String downloadMap(Map aMap) {
      String returnFile = null;
      if (null != aMap) {
         String url = aMap.getTilePackageUrl();

         // Download location is the same as the unpack location, but changes file extension
         String tempFilePath = MapPathUtil.fullTempDownloadLocation(aMap, eventOid);
         // download zipfile to a temp location
         largeFileDownloader = getLargeFileDownloader(url, tempFilePath);

         largeFileDownloader.setDelegate(getMapNotificationDelegate(aMap,
                                                                    MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD));
         returnFile = largeFileDownloader.downloadFile();
      }
      return returnFile;
   }

   public List<Map> getMapsToDownload() {
      return mapsToDownload;
   }

   LargeFileDownloader getLargeFileDownloader(String url, String tempFilePath) {
      return new LargeFileDownloader(url, tempFilePath);
   }

   protected boolean unpackMap(Map aMap) {
      boolean mapUnpacked = false;

      if (null != aMap) {
         String zipPath = MapPathUtil.fullArchiveDownloadLocation(aMap, eventOid);
         String unzipPath = aMap.getFullTileBaseDir(eventOid);

         String fileName = FileManager.getInstance().unzipZipArchiveFromPathToPath(zipPath, unzipPath, true,
                                     getMapNotificationDelegate(aMap, MapDownloadNotificationDelegate.DownloadInflate.INFLATE));

         if (null != fileName) {
            mapUnpacked = true;
         } else {
            CCLogger.error(TAG, String.format("unpackMap: failed to unpack map %s", aMap.getName()));
         }

         // The archive is removed whether unpacking succeeded or failed, so a failed archive is
         // downloaded again next time.
         File zip = new File(zipPath);
         if (zip.exists()) {
            zip.delete();
         }
      }
      return mapUnpacked;
   }

   @Override
   public void run() {
      // Thread.run with no Runnable does nothing, so this only keeps the inherited behaviour.
      super.run();

      setName(getClass().getSimpleName());
      setPriority(Thread.MIN_PRIORITY);

      List<Map> allMaps = null;

      //check if single map was set... use that.
      if (null == singleMap) {
         allMaps = mapInflateManager.getAllImageMaps(eventOid);

         // With no map list there is nothing to do, so report finished before returning.
         if (null == allMaps) {
            notifyFinished();
            return;
         }

         mapsToDownload.clear();
         for (Map map : allMaps) {
            boolean tilesExist = ImageMapHelper.tilesExistLocallyForMap(map, eventOid);
            if (!tilesExist) {
               mapsToDownload.add(map);
            }
         }
      } else {
         mapsToDownload.clear();
         mapsToDownload.add(singleMap);
      }

      // Nothing to download, or already cancelled
      if (mapsToDownload.isEmpty() || isCancelled.get()) {
         notifyFinished();
         return;
      }

      for (Map aMap : mapsToDownload) {
         if (null == aMap) {
            continue;
         }

         // If this is true, the map task was marked for cancellation - be responsive and return.
         if (isCancelled.get()) {
            notifyFinished();
            return;
         }

         //Just delete old folders before we check for Zippage. That way we don't have to check for updates, just download.
         cleanOldMaps(aMap);

         // Anything at the download location?
         boolean zipExists = FilesystemUtil.fileExists(MapPathUtil.fullArchiveDownloadLocation(aMap, eventOid));

         String tempZipPath = null;
         // Skip download if zip archive exists.
         if (!zipExists) {
            // download zip to a temp file, then copy into the filesystem
            tempZipPath = downloadMap(aMap);
            // move tmp file to download location
            if (null != tempZipPath) {
               File from = new File(tempZipPath);
               try {
                  // The temp file is deleted only when the copy reports more than zero bytes;
                  // otherwise it stays behind.
                  if (FileManager.copy(from, new File(MapPathUtil.fullArchiveDownloadLocation(aMap, eventOid))) > 0) {
                     from.delete();
                  }

               } catch (IOException e) {
                  CCLogger.warn(TAG, "unpackMap:doInBackground", "Map not copied to download location - " + e.getMessage());
               }
            }

            // If this is true, the map task was marked for cancellation - be responsive and return.
            if (isCancelled.get()) {
               notifyFinished();
               return;
            }
         }

         boolean unpacked = true;

         // With no existing zip and no downloaded file, unpacking is skipped; a download whose
         // copy failed still reaches unpackMap.
         if ((!zipExists && null == tempZipPath) || !unpackMap(aMap)) {
            unpacked = false;
         }

         //send a success/fail event
         Intent intent;
         if (unpacked) {
            // send notification for success
            intent = new Intent("com.pelnenix.MAP_READY");

         } else {
            intent = new Intent("com.pelnenix.MAP_FAILED");
         }

         // Receivers tell maps apart by this oid extra.
         intent.putExtra("oid", aMap.getOid());
         LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

      }
      NotificationHelper.dismissMapNotification();
      notifyFinished();
   }

   protected void notifyFinished() {
      Message msg = Message.obtain();
      // 1 = finished, 2 = cancelled
      if (!isCancelled.get()) {
         msg.obj = 1;
      } else {
         msg.obj = 2;
         // On cancel, onCancelled runs again here after cancel already ran it, so dismissing and
         // stopping the download must tolerate repeats.
         onCancelled();
      }
      // dispatchMessage runs the handler on this worker thread, so the manager's task field is
      // cleared from here rather than on the handler's thread.
      handler.dispatchMessage(msg);
   }


   protected void onCancelled() {
      CCLogger.warn(TAG, "onCancelled: Map task will be canceled!");
      NotificationHelper.dismissMapNotification();

      // attempt to stop ongoing download if possible
      if (null != largeFileDownloader) {
         largeFileDownloader.stop();
      }
   }

   public void shutdown() {
      isCancelled.set(true);
      // force interrupt after 60 seconds
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            interrupt();
         }
      }, TimeUnit.SECONDS.toMillis(60));
   }

   public void cancel() {
      // A thread that has not started or has already ended is left untouched and not marked
      // cancelled.
      if (isAlive()) {
         // mark task to stop running through network calls and file writing
         onCancelled();
         // ensure map task will die
         shutdown();
      }
   }
}
