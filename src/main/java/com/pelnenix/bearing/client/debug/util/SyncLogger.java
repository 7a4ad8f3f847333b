/*
 * Records each sync run as one JSON file under a per-event private directory, and reads those
 * files back as readable text. A logger is cached per opened event id. logStartTime creates the
 * timestamped file and a fresh JSON object, and logResponse and logError add keys to that object
 * in memory. logEndTime then adds end and duration and writes the whole object to disk. The later
 * calls depend on the file and object set up at the start, so without a successful start they do
 * nothing, and each new file prunes the directory to the five newest.
 */
package com.pelnenix.bearing.client.debug.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLogger {

	private static final String TAG = SyncLogger.class.getSimpleName();
	
	/**
	 * Static cache, so repeated getSyncLogger calls for the same event return the same instance
	 * and its in-progress content.
	 */
	private static final Map<String, SyncLogger> loggers =
			new HashMap<String, SyncLogger>();
	
	private String eventOid;
	private long startTime;
	private JSONObject content;
	private String lastContent;
	private File syncDir;
	private File syncFile;
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	/**
	 * Orders log files newest first by the number after the last dot in the name; for
	 * sync.log.1700 and sync.log.1200, 1700 sorts first. Names with no dot or no numeric suffix
	 * count as 0 and sort last.
	 */
	private Comparator<File> logFileComparator = new Comparator<File>() {
		
		@Override
		public int compare(File lhs, File rhs) {
			long t1 = extractTime(lhs.getName());
			long t2 = extractTime(rhs.getName());
			// newest first
			return t2 < t1 ? -1 : (t2 == t1 ? 0 : 1);
		}
		
		private long extractTime(String name) {
			int index = name.lastIndexOf(".");
			String time = name.substring(index + 1);
			long result = 0;
			try {
				result = Long.parseLong(time);
			}
			catch (NumberFormatException e) {}
			return result;
		}
	};
	
	private SyncLogger(String eventOid) {
		this.eventOid = eventOid;
		formatter.setTimeZone(TimeZone.getDefault());
		initDir();
	}
	
	/**
	 * Returns null when no event is open (empty oid); otherwise it creates the logger for that oid
	 * on first use and reuses it afterwards.
	 */
	public static SyncLogger getSyncLogger() {
		SyncLogger logger = null;
		String eventOid = new OpenedEvent().getOid();
		if (!TextUtils.isEmpty(eventOid)) {
			logger = loggers.get(eventOid);
			if (logger == null) {
				logger = new SyncLogger(eventOid);
				loggers.put(eventOid, logger);
			}
		}
		return logger;
	}
		
	/**
	 * Must be called first: it creates the log file and replaces content, dropping anything from
	 * an earlier unfinished run. The toast can show even when logging is off, but the result is
	 * true only if a file was created.
	 */
	public boolean logStartTime(long startTime) {
		boolean result = false;
		this.startTime = startTime;
		showNotification("Sync started at " 
				+ formatter.format(new Date(this.startTime)));
		syncFile = initFile(startTime);
		if (syncFile != null) {
			content = new JSONObject();
			try {
				content.put("start", startTime);
				result = true;
			}
			catch (JSONException e) {
				CCLogger.error(TAG, "logStartTime", 
						"Failed to log start time = " + startTime, e);
			}
		}
		return result;
	}
	
	/**
	 * Needs a prior successful logStartTime and sync logging enabled. A second response for the
	 * same url replaces the first, since JSONObject.put overwrites the key.
	 */
	public boolean logResponse(String url, JSONArray response) {
		boolean result = false;
		if (syncFile != null && content != null
				&& PreferencesHelper.isSyncLoggingEnabled(eventOid)) {
			try {
				content.put(url, response);
				result = true;
			}
			catch (JSONException e) {
				CCLogger.error(TAG, "logResponse", 
						"Failed to log url = " + url + ", response = " + response, e);
			}
		}
		return result;
	}
	
	/**
	 * Nothing reaches disk until here: end and duration are added and the whole object is written.
	 * Duration is measured from the last start, e.g. 5000 - 1200 = 3800 ms.
	 */
	public boolean logEndTime(long endTime) {
		boolean result = false;
		long duration = endTime - startTime;
		showNotification("Sync ended at " 
				+ formatter.format(new Date(endTime))
				+ ", duration = " + duration + " ms");
		if (syncFile != null && content != null) {
			try {
				content.put("end", endTime);
				content.put("duration", duration);
				writeLog();
				result = true;
			}
			catch (JSONException e) {
				CCLogger.error(TAG, "logEndTime", 
						"Failed to log end time = " + endTime, e);
			}
			catch (IOException e) {
				CCLogger.error(TAG, "logEndTime", 
						"Failed to write log.", e);
			}
		}
		return result;
	}
	
	/**
	 * Always reports to CCLogger, passing the exception only when exactly one is given, then adds
	 * the message to the open event's sync log if there is one.
	 */
	public static void logError(String logCaller, String logTitle,
			String message, Exception... exception) {
		if (exception.length == 1) {
			CCLogger.error(logCaller, logTitle, message, exception[0]);
		}
		else {
			CCLogger.error(logCaller, logTitle, message);
		}
		SyncLogger logger = getSyncLogger();
		if (logger != null) {
			logger.logError(message, exception);
		}
	}
	
	/**
	 * The stack trace is appended only when exactly one exception is given. The key joins
	 * wall-clock time and nanoTime so that two errors in the same millisecond get separate keys
	 * instead of overwriting each other.
	 */
	void logError(String message, Exception... exception) {
		if (syncFile != null && content != null 
				&& PreferencesHelper.isSyncErrorLoggingEnabled(eventOid)) {
			if (exception.length == 1) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exception[0].printStackTrace(pw);
				message += "\n" + sw.toString();
			}
			try {
				content.put("error " + formatter.format(new Date())
						+ " " + System.nanoTime(), message);
			} catch (JSONException e) {
				CCLogger.error(TAG, "logError", 
						"Failed to log error message = " + message);
			}
		}
	}
	
	/**
	 * Returns null when the event directory could not be set up; otherwise it returns the files in
	 * that directory, newest first.
	 */
	public File[] getLogs() {
		File[] logs = null;
		if (syncDir != null) {
			logs = syncDir.listFiles();
			Arrays.sort(logs, logFileComparator);
		}
		return logs;
	}
	
	/**
	 * Reads each log newest first, puts its file name above it, formats it, and separates logs
	 * with a ====== line. The result is cached for getLastContent, and read errors propagate to
	 * the caller.
	 */
	public String getContent() throws Exception {
		String editedContent;
		
		File[] logs = getLogs();
		StringBuilder contentBuilder = new StringBuilder();
		for (int i = 0; logs != null && i < logs.length; i++) {
			if (i > 0) {
				contentBuilder.append("\n");
			}
			File log = logs[i];
			contentBuilder.append("Sync log: ").append(log.getName()).append("\n\n");
			
			BufferedReader reader = new BufferedReader(new FileReader(log));
			StringBuffer contentBuffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				contentBuffer.append(line).append("\n");
			}
			reader.close();
			
			contentBuilder.append(format(contentBuffer.toString()));
			
			if (i < logs.length - 1) {
				contentBuilder.append("======");
			}
		}
		
		lastContent = contentBuilder.toString();
		editedContent = lastContent;
		
		return editedContent;
	}
	
	/**
	 * Null until getContent has run once.
	 */
	public String getLastContent() {
		return lastContent;
	}
	
	/**
	 * Turns a stored JSON log into lines: start, end and duration first, then every other key with
	 * its value. If parsing fails or one of those three keys is missing, the raw text is returned
	 * unchanged.
	 */
	private String format(String contentOrig) {
		String formattedContent = contentOrig;
		try {
			StringBuilder builder = new StringBuilder();
			JSONObject jsonOrig = new JSONObject(contentOrig);
			builder.append("Started at: ")
				.append(getFormattedDate(jsonOrig.getLong("start"))).append("\n");
			builder.append("Ended at: ")
				.append(getFormattedDate(jsonOrig.getLong("end"))).append("\n");
			builder.append("Duration: ")
				.append(jsonOrig.getLong("duration")).append(" ms").append("\n\n");
			@SuppressWarnings("unchecked")
			Iterator<String> iter = jsonOrig.keys();
			while (iter.hasNext()) {
				String prop = iter.next();
				if (!"start".equals(prop) && !"end".equals(prop) && !"duration".equals(prop)) {
					builder.append(prop).append("\n-->\n");
					String value = jsonOrig.getString(prop);
					if (!TextUtils.isEmpty(value)) {
						// Undoes JSON's escaping of slashes so urls in stored responses read
						// normally.
						value = value.replace("\\/", "/");
					}
					builder.append(value).append("\n\n");
				}
			}
			formattedContent = builder.toString();
		} catch (JSONException e) {
		}
		return formattedContent;
	}
	
	/**
	 * Each event gets its own subdirectory of the app-private sync_logs directory. If it neither
	 * exists nor can be made, syncDir stays null and no log file is ever created.
	 */
	private void initDir() {
		File dir = ApplicationDelegate.getContext().getDir("sync_logs", Context.MODE_PRIVATE);
		File f = new File(dir.getAbsolutePath() + File.separator + eventOid);
		if ((f.exists() && f.isDirectory()) || f.mkdir()) {
			syncDir = f;
		}
	}
	
	/**
	 * Returns null when both sync and error logging are off, when there is no directory, or when
	 * the file already exists, e.g. a second start with the same timestamp. A newly created file
	 * triggers pruning.
	 */
	private File initFile(long startTime) {
		File syncFile;
		if (!PreferencesHelper.isSyncLoggingEnabled(eventOid)
				&& !PreferencesHelper.isSyncErrorLoggingEnabled(eventOid)) {
			syncFile = null;
		}
		else if (syncDir == null) {
			syncFile = null;
		}
		else {
			syncFile = new File(syncDir, String.format(Locale.getDefault(), "sync.log.%d", startTime));
			try {
				if (!syncFile.createNewFile()) {
					syncFile = null;
				}
				else {
					deleteOldest();
				}
			} catch (IOException e) {
				CCLogger.error(TAG, "initFile", 
						"Failed to init sync file = " + syncFile.getName(), e);
				syncFile = null;
			}
		}
		return syncFile;
	}
	
	/**
	 * Runs after the new file exists, so that file counts among the five kept. With seven files
	 * sorted newest first, i runs 7 then 6, deleting logs[6] and logs[5].
	 */
	private void deleteOldest() {
		File[] logs = syncDir.listFiles();
		// leave only the latest 5 logs
		if (logs.length >= 5) {
			Arrays.sort(logs, logFileComparator);
			for (int i = logs.length; i > 5; i--) {
				File log = logs[i - 1];
				log.delete();
			}
		}
	}
	
	private void showNotification(String text) {
		if (PreferencesHelper.areSyncNotificationsEnabled(eventOid)) {
			new ThreadSafeToast(text, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Overwrites syncFile with the serialized content; callers must have both set, as logEndTime
	 * checks.
	 */
	void writeLog() throws IOException {
		FileWriter writer = new FileWriter(syncFile);
		writer.write(content instanceof JSONObject ? JSONObjectInstrumentation.toString(content) : content.toString());
		writer.close();
	}
	
	/**
	 * Adds the default time zone's display name, since stored times are plain epoch milliseconds.
	 */
	private String getFormattedDate(long time) {
		return formatter.format(new Date(time)) + " " 
				+ TimeZone.getDefault().getDisplayName();
	}
}
