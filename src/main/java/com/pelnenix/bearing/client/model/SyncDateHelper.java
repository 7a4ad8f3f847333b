package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SyncDateHelper {
	private static final String TAG = SyncDateHelper.class.getSimpleName();

	SyncDateHelper(){
		initHubDateFormatter();
	}
	public static Date getDate(String stringValue, TimeZone inTimeZone)
	{
		 Date toReturn = null;;

	
		if( stringValue == null) 
		{
			 toReturn = null;
		}
		else
		{	
			// The formatter is shared, so setting its zone and parsing must happen under one lock
			// or another thread could change the zone in between.
			synchronized( DateUtility.HUB_DATE_FORMATTER)
			{
				TimeZone zone = (inTimeZone == null) ? DateFormatterConstants.UTC_TZ : inTimeZone;
				DateUtility.HUB_DATE_FORMATTER.setTimeZone(zone);
				toReturn = parseDateTimeString(stringValue, DateUtility.HUB_DATE_FORMATTER);
			}
			
			// Check if this is just a simple date string
			if( toReturn == null)
			{
				// A string that fails the full date-time patterns is tried as a plain date, which
				// defaults to UTC when no zone is given.
				toReturn =  parseDateOnlyString( stringValue, inTimeZone);
			}
		
			
			if( toReturn == null)
			{
				CCLogger.error( TAG, "getDate: failed to parse string to date.  string= " + stringValue);
			}
		}

		return  toReturn;
	}
	
	/**
	 * Half-open window: a time equal to start is inside, one equal to end is outside. An
	 * unparseable start or end gives a null date and throws here.
	 */
	public static boolean isTimeWithinWindow( long utc, String start, String end, TimeZone tz)
	{
		return 
			utc >= getDate( start, tz).getTime() &&
			utc  < getDate( end, tz).getTime();
	}
	/**
	 * Parse a datetime string into a Date object
	 * 
	 * @param dateTimeString The datetime string
	 * @param df The formatter to parse with; a UTC formatter falls back to the Zulu format
	 * 
	 * @return The Date object or null if there was a problem parsing the string
	 */
	private static Date parseDateTimeString(String dateTimeString, SimpleDateFormat df)
	{
		Date toReturn = null;
		
		if( dateTimeString == null) return toReturn;
		
		try
		{
			toReturn = df.parse(dateTimeString);
		}
		catch (ParseException e)
		{
			// Database formatter
			if (df.getTimeZone().equals( DateFormatterConstants.UTC_TZ ) )
			{
			
			// On failure, try with Zulu format
			SimpleDateFormat zuluFormatter = DateUtility.ZULU_DATE_FORMATTER;
			try
			{
				// The Zulu formatter is shared but is not locked here, so its zone is set and used
				// without its own lock.
				zuluFormatter.setTimeZone( df.getTimeZone());
				toReturn = zuluFormatter.parse(dateTimeString);
			}
			catch (ParseException e1)
			{
			}
			}
		}
		
		return toReturn;
	}
	
	private static Date parseDateOnlyString(String dateOnlyString, TimeZone tz)
	{
		Date toReturn = null;
		
		if( dateOnlyString == null) return toReturn;
		
		if( tz == null) tz = DateFormatterConstants.UTC_TZ;

		synchronized( DateUtility.DATE_ONLY_FORMATTER_DB)
		{		
			try
			{
				DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone( tz);
				toReturn = DateUtility.DATE_ONLY_FORMATTER_DB.parse(dateOnlyString);
			}
			catch (ParseException e)
			{
				
				// Failure is logged and null is returned, so getDate logs a second error for the
				// same string.
				CCLogger.error(TAG, "parseDateTimeString", String.format("Error [dateTimeString=%s, Error message = %s", dateOnlyString, e.getLocalizedMessage()), e);
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Format a date for the database in the given time zone (UTC when null)
	 * @param value The date to format
	 * @return The formatted date string
	 */
	public static String formatForDB(Date value, TimeZone tz){
		// A null zone means UTC, matching getDate.
		if( tz == null) tz = DateFormatterConstants.UTC_TZ;
		synchronized( DateUtility.HUB_DATE_FORMATTER)
		{
			DateUtility.HUB_DATE_FORMATTER.setTimeZone( tz);
			String formattedDate = DateUtility.HUB_DATE_FORMATTER.format( value);
			return formattedDate;		
		}
	};

	protected String formatForDbDateOnly(Date value){
		// A new formatter per call avoids sharing one, and it formats in the device's default zone
		// rather than UTC.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		formatter.setTimeZone( TimeZone.getDefault());
		String formattedDate = formatter.format(value);
		return formattedDate;		
	};
	/**
	 * Puts the shared formatters back to UTC whenever an instance is built. Each formatter is
	 * locked while its zone is reset, as the static users lock on the formatters.
	 */
	private void initHubDateFormatter() {
		TimeZone tz = DateFormatterConstants.UTC_TZ;
		if(!DateUtility.HUB_DATE_FORMATTER.getTimeZone().equals( tz ) ) {
			synchronized(DateUtility.HUB_DATE_FORMATTER) {
				DateUtility.HUB_DATE_FORMATTER.setTimeZone( tz);
			}
		}
		if(!DateUtility.DATE_ONLY_FORMATTER_DB.getTimeZone().equals( tz ) ) {
			synchronized(DateUtility.DATE_ONLY_FORMATTER_DB) {
				DateUtility.DATE_ONLY_FORMATTER_DB.setTimeZone( tz);
			}
		}
		if(!DateUtility.ISO8601_FULL_FORMATTER.getTimeZone().equals( tz ) ) {
			synchronized(DateUtility.ISO8601_FULL_FORMATTER) {
				DateUtility.ISO8601_FULL_FORMATTER.setTimeZone( tz);
			}
		}
	}
}
