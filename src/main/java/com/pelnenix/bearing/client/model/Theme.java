/*
 * Holds the event's theme JSON in the themes table and keeps one parsed copy in a static field.
 * The cache is filled lazily on the first read through getThemeAsJson, and in this class it is
 * assigned only by refreshCachedThemeJson. getEventTheme looks in the database first, then reads
 * theme.json from the event asset folder and saves it as a row, and finally falls back to an empty
 * Theme.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable( tableName="themes")
public class Theme extends SyncObject {
	/**
	 * Parsed theme, or null before the first load and after a load that found no JSON or could not
	 * parse it.
	 */
	private static JSONObject _cachedThemeJson;
	private static final String TAG = Theme.class.getSimpleName();
	
	protected Theme() { }
	
	/**
	 * Returns the cached theme data, loading it on first use.
	 * @return JSONObject with current theme data
	 */
	private static JSONObject getCachedThemeJson() {			
		// Because null also marks a failed load, a missing theme is looked up again on every read
		// instead of being remembered.
		if(_cachedThemeJson == null) {
			refreshCachedThemeJson();			
		}
	
		return _cachedThemeJson;
		
	}
	
	public static JSONObject getThemeAsJson() {
		return getCachedThemeJson();
	}

//Class members
	public String getThemeJson()
	{
		return getAsString( "theme_json");
	}
	public void setColThemeJson( String colThemeJson)
	{
		put( "theme_json", colThemeJson);	
	}

	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put( "theme_json", String.class);
		return toReturn;
	}

	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType( String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

	public static Theme getEventTheme(){	
		// Try the database first, then the filesystem. If there is none, return an empty Theme.
		
		Theme theme = SyncObject.findFirstByCriteria(Theme.class, null);
		
		if (theme == null) {
			theme =  fetchFromFilesystem();
		}
		
		if(theme == null) {
			// Callers always get a Theme; this empty one has a null theme_json, which
			// refreshCachedThemeJson treats as no theme.
			theme = new Theme();
		}
		
		return theme;
	}

	/**
	 * @return A Theme object if data exists on the filesystem, null otherwise
	 */
	private static Theme fetchFromFilesystem() {
		FileInputStream inStream = null;
		
		File themeBlob = new File(FileManager.getEventAssetAbsolutePath(), "theme.json");
		Theme theme = null;
		
		if(themeBlob.exists()) {
			theme = new Theme();
			try {
				inStream = new FileInputStream(themeBlob);
				
				String themeData = CharStreams.toString(new InputStreamReader(inStream, "UTF-8"));
				theme.setColThemeJson(themeData);
				// Stores the file contents as a database row, so the file is the source only when
				// no row was found.
				theme.save();
				inStream.close();
			} catch (IOException e) {
				CCLogger.error(TAG, "fetchFromFilesystem: ", "failed to load theme data", e);
				// On a read error the partly built Theme is dropped and getEventTheme falls back
				// to an empty Theme.
				theme = null;
			}
		} else {
			CCLogger.warn(TAG, "fetchFromFilesystem: ", "no theme data available on filesystem.");
		}
		
		
		return theme;
	}

	public static void refreshCachedThemeJson() {
		Theme eventTheme = getEventTheme();
		String themeJson = eventTheme.getThemeJson();
		
		if(themeJson == null) {
			CCLogger.warn(TAG, "refreshCachedThemeJson: no event theme");
			_cachedThemeJson = null;
		} else {
			try {
				// Malformed JSON is logged and leaves the cache null, so the next read tries to
				// load it again.
				_cachedThemeJson = JSONObjectInstrumentation.init(themeJson);
			} catch (JSONException e) {
				CCLogger.error(TAG, "refreshCachedThemeJson", "failed to get JSONObject", e);
				_cachedThemeJson = null;
			}
		}
	}

}
