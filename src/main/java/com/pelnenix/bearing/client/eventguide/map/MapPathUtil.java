/*
 * Builds paths beside a map's tile base dir: for example, /x/123 becomes /x/123.download for the
 * temp file and /x/123.zip for the archive.
 */
package com.pelnenix.bearing.client.eventguide.map;

import com.pelnenix.bearing.client.model.Map;

public abstract class MapPathUtil {

   public static String fullTempDownloadLocation(Map aMap, String eventOid) {
      return (null != aMap) && (null != aMap.getFullTileBaseDir(eventOid))
             ? aMap.getFullTileBaseDir(eventOid) + ".download"
             : null ;
   }

   /**
    * Unlike the temp path, this checks only for a null map.
    */
   public static String fullArchiveDownloadLocation(Map aMap, String eventOid) {
      return (null == aMap)
             ? null
             : aMap.getFullTileBaseDir(eventOid) + ".zip" ;
   }


}
