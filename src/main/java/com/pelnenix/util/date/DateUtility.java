package com.pelnenix.util.date;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateUtility implements DateFormatterConstants {

    private final static String TAG = DateUtility.class.getSimpleName();

    /**
     * Returns date in ISO 8601 format as needed by REST endpoints.
     * 
     * @param theDate
     *            - the Date that is to be used
     * @return String - The date in ISO 8601 format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
     */
    public static String formatDatetimeForRESTURL(Date theDate) {
        // Check for nil date and bail early
        if (theDate == null)
            return null;

        // The pattern writes a literal 'Z', so the text claims UTC. The explicit UTC_TZ is what
        // makes that claim true for the formatted digits.
        return DateUtility.localDateStringForDateAndFormat(theDate, PATTERN_REST_URL_DATETIME_DATEFORMAT,
                DateFormatterConstants.UTC_TZ);
    }

    public static String formatTimeOnly(Date theDate, TimeZone tz) {
        return formatTimeOnly(theDate, tz, false);
    }

    /**
     * Formats the time only, using "h:mm a" unless 24-hour time is requested and enabled on the device.
     * 
     * @param theDate
     * @param tz
     * @param shouldFormat24HourTime
     *            true if 24-hour format is desired and the device setting is set to do so, false otherwise
     * @return the formatted time, or null if the date or time zone is null
     */
    static String formatTimeOnly(Date theDate, TimeZone tz, boolean shouldFormat24HourTime) {
        String timeOnly = null;
        if (theDate != null && tz != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

            // if 24 hour time is desired and device is set to that format, use it.
            if (shouldFormat24HourTime && isMilitaryTimeEnabled()) {
                dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                dateFormat.setTimeZone(tz);
            }

            dateFormat.setTimeZone(tz);
            timeOnly = dateFormat.format(theDate);
        }
        return timeOnly;
    }

    public static String formatScheduleHour(Date theDate) {
        String scheduleHour = null;
        if (theDate != null) {
            // Formats with the shared static formatter in whatever time zone it currently holds,
            // whether the JVM default or one set earlier by another caller. Output looks like "9
            // AM".
            scheduleHour = PATTERN_SCHEDULE_HOUR_DATEFORMAT.format(theDate);
        }
        return scheduleHour;
    }

    public static final Pattern DATE_PATTERN_NO_TIMEZONE = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public static final SimpleDateFormat LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    public static final SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat PATTERN_SCHEDULE_HOUR_DATEFORMAT = new SimpleDateFormat("h a", Locale.US);
    public static final SimpleDateFormat PATTERN_REST_URL_DATETIME_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public static final SimpleDateFormat PATTERN_MONTH_YEAR_DATEFORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);
    public static final SimpleDateFormat PATTERN_EVENT_DATES_HEADER = new SimpleDateFormat("EEE, MMM dd", Locale.US);
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_WITH_DAY = new SimpleDateFormat("EEE, MMM d", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_DAY_ONLY = new SimpleDateFormat("EEE", Locale.US);

    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static final SimpleDateFormat EVENT_DATE_FORMATTER_APPENDED_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    public static final String[] DATE_PARSE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd zzz",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyy-MM-dd",
            "EEE MMM d HH:mm:ss yyyy", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz" };

    private static final Date DEFAULT_TWO_DIGIT_YEAR_START; // "default" start date for two year patterns

    static {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC")); // use UTC time zone to reduce ambiguity across timezones
        cal.set(2000, 0, 1, 0, 0, 0); // default two year pattern to be within the 2000's
        cal.set(Calendar.MILLISECOND, 0); // reset the millisecond value
        DEFAULT_TWO_DIGIT_YEAR_START = cal.getTime();
    }

    /**
     * This builds a date using the passed in datestring and the known parse patterns
     * 
     * @param dateString
     *            {@link String} the datestring to be interpreted
     * @return {@link Date} returns a date instance with the appropriate time zone (if applicable), or null if the supplied
     *         datestring is blank or cannot be interpreted by any pattern.
     */

    public static Date stringToDate(final String dateString) {

        if (dateString == null || dateString.length() == 0) {
            return null;
        }

        // look for a non-timezone date pattern and append Zulu time zone if found
        // this provides support for dates that don't have the Z on them
        String modifiedDateString = dateString;
        // A bare "yyyy-MM-ddTHH:mm:ss" gets a literal "Z" appended so that the
        // "yyyy-MM-dd'T'HH:mm:ss'Z'" entry can match it. The UTC zone of the holder's formatters
        // makes such a string read as UTC.
        Matcher matcher = DATE_PATTERN_NO_TIMEZONE.matcher(dateString);
        if (matcher.matches()) {
            modifiedDateString += "Z";
        }

        // some dates arrive wrapped in single quotes; when this occurs, strip the quotes
        if (modifiedDateString.length() > 1 && modifiedDateString.startsWith("'") && modifiedDateString.endsWith("'")) {
            // strip the single quotes
            modifiedDateString = modifiedDateString.substring(1, modifiedDateString.length() - 1);
        }

        // The array order decides the result, because the first pattern that consumes any input
        // wins. Putting a looser pattern such as "yyy-MM-dd" earlier would take date-time strings
        // and silently drop their time part.
        for (String currentPattern : DATE_PARSE_PATTERNS) {
            final SimpleDateFormat formatter = DateFormatHolder.formatFor(currentPattern);
            // The two-digit year start is set on every call because the formatter is shared per
            // thread and could have been changed by another caller. With the 2000 start, "yy" and
            // "yyy" years resolve into 2000-2099, so "99" becomes 2099 and not 1999.
            formatter.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
            // A fresh ParsePosition starting at 0 is needed for each pattern. An index still at 0
            // after parse means nothing was consumed, so the loop tries the next pattern. A
            // nonzero index means a prefix matched, and trailing text is ignored.
            ParsePosition pp = new ParsePosition(0);
            Date date = formatter.parse(modifiedDateString, pp);
            if (pp.getIndex() != 0)
                return date;
            else {
                continue;
            }
        }
        return null;
    }

    /**
     * Checks all candidate patterns to find one that successfully parses the given string. Order is not important, but this method
     * performs better in general if the datePatterns used in testing corresponds to the most common patterns likely to be
     * encountered.
     * 
     * @param stringToParse
     *            Date String
     * @param timeZone
     *            the time zone to be used for every internal SimpleDateFormat use
     * @param datePatterns
     *            an array of date patterns to be tested
     * @return null if no pattern is found that is able to parse the given string
     */
    public static Date stringToDate(String stringToParse, TimeZone timeZone, String... datePatterns) {

        Date toReturn = null;

        for (String currPattern : datePatterns) {

            // Each failed pattern logs a warning inside the three-argument overload, and a summary
            // warning follows if all of them fail.
            toReturn = stringToDate(currPattern, stringToParse, timeZone);

            if (toReturn != null) {

                break;
            }
        }

        if (toReturn == null) {
            CCLogger.warn(String.format("DateUtility.stringToDate : failed to parse date.  patterns : %s, string to parse : %s, ",
                    Arrays.toString(datePatterns), stringToParse));
        }

        return toReturn;
    }

    /**
     * Will evaluate the datestring using the pattern specified and return the date instance created using the given time zone
     * 
     * @param pattern
     * @param stringToParse
     * @param timeZone
     *            the time zone to be used for every internal SimpleDateFormat use
     * @return the Date creating from the string to parse, or null if it cannot be parsed
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone) {

        Date toReturn = null;

        if (pattern != null && stringToParse != null && timeZone != null) {

            // A new formatter is built for each call, so there is no shared state here, unlike the
            // cached path.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            // TODO - this time zone should come for the datestring being evaluate and if no timezone found then
            // the timezone used internally should have no effect on the date
            formatter.setTimeZone(timeZone);

            try {
                toReturn = formatter.parse(stringToParse);
            } catch (ParseException e) {

                CCLogger.warn(String.format("DateUtility.stringToDate : pattern : %s, string to parse : %s, exception : %s", pattern, stringToParse,
                        e.getMessage()));
            }
        }

        return toReturn;
    }

    public static String formatSqlRepresentationOfDate(Date theDate) {
        String sqlDate = null;
        if (theDate != null) {
            // Despite the name, the output is "MM/dd/yyyy", for example "03/07/2024", in the
            // shared formatter's current time zone.
            sqlDate = LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT.format(theDate);
        }
        return sqlDate;
    }

    /**
     * @return true only if the date is exactly the epoch (1970-01-01T00:00:00Z)
     */
    public static boolean isDistantPast(Date date) {
        // This starts at a nonzero value so that a null date returns false.
        int compare = 1;
        if (date != null) {
            compare = date.compareTo(new Date(0L));
        }
        return compare == 0;
    }

    public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat dateFormat, TimeZone tzForFormat) {
        if (date == null || dateFormat == null) {
            return null;
        }

        String dateString = null;

        // This sets the time zone on the caller's SimpleDateFormat, which is often one of the
        // shared static constants. The change stays in place after the call returns. A null
        // tzForFormat is passed straight to setTimeZone.
        synchronized (dateFormat) {
            dateFormat.setTimeZone(tzForFormat);
            dateString = dateFormat.format(date);
        }

        return dateString;
    }

    public static String formattedTimestamp(String format, Date dateToString) {
        if (format == null || dateToString == null) {
            return null;
        }
        // The shared "formatter" instance is reconfigured with a new pattern and time zone on
        // every call. The lock keeps the pattern, zone and format steps together so concurrent
        // callers cannot mix their settings.
        synchronized (formatter) {
            formatter.applyPattern(format);
            formatter.setTimeZone(Event.getSelectedEventTimeZone());
            String toReturn = formatter.format(dateToString);
            return toReturn;
        }
    }

    public static String formatDisplayableStartAndEndDate(String dateStartString, String dateEndString) {
        Date startDate = SyncDateHelper.getDate(dateStartString, Event.getSelectedEventTimeZone());
        Date endDate = SyncDateHelper.getDate(dateEndString, Event.getSelectedEventTimeZone());
        return formatDisplayableStartAndEndDate(startDate, endDate, Event.getSelectedEventTimeZone());
    }

    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone srcTimeZone) {
        return formatDisplayableStartAndEndDate(startDate, endDate, srcTimeZone, false);
    }

    /**
     * @param shouldFormat24HourTime
     *            true if 24-hour format is desired and the device setting is set to do so, false otherwise
     */
    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone srcTimeZone, boolean shouldFormat24HourTime) {
        // A null source zone falls back to UTC, so output is still produced but its times are
        // shown in UTC.
        if (srcTimeZone == null) {
            srcTimeZone = TimeZone.getTimeZone("UTC");
        }

        StringBuilder timerString = new StringBuilder();

        // add start date
        if (startDate == null || isDistantPast(startDate)) {
            timerString.append("?");
        } else {
            timerString.append(formatDisplayableDate(startDate, srcTimeZone)).append(", ");
            timerString.append(formatTimeOnly(startDate, srcTimeZone, shouldFormat24HourTime));
        }

        // add end date
        timerString.append(" - ");
        if (endDate == null || isDistantPast(endDate)) {
            timerString.append("?");
        } else {
            // The end date is repeated only when it falls on a different calendar day in
            // srcTimeZone. For example, "Mon, Mar 4, 9:00 AM - 5:00 PM" shows the end day only
            // once. A "?" start counts as a different day.
            if (isOnDifferentDay(startDate, endDate, srcTimeZone)) {
                timerString.append(formatDisplayableDate(endDate, srcTimeZone)).append(", ");
            }
            timerString.append(formatTimeOnly(endDate, srcTimeZone, shouldFormat24HourTime));
        }
        return timerString.toString();
    }

    static String formatDisplayableDate(Date date, TimeZone timeZone) {
        // The "EEE, MMM d" skeleton is reordered for the device locale, for example "Mon, Mar 4"
        // or "Mon 4 Mar".
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, MMM d");
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    /**
     * The result is true when either date is null. A null zone falls back to the device default.
     */
    private static boolean isOnDifferentDay(Date startDate, Date endDate, TimeZone timeZone) {
        boolean isOnDifferentDay = true;
        if (startDate != null && endDate != null) {
            Calendar startCal = Calendar.getInstance();
            if (timeZone == null) {
                timeZone = TimeZone.getDefault(); // use the device default time zone if actual isn't available
            }
            startCal.setTimeZone(timeZone);
            startCal.setTime(startDate);
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeZone(timeZone);
            endCal.setTime(endDate);
            if (isSameDay(startCal, endCal)) {
                isOnDifferentDay = false;
            }
        }
        return isOnDifferentDay;
    }

    /**
     * This builds a String containing the start and end times in user friendly format
     * 
     * @param startDate
     *            {@link Date} the start date
     * @return {@link String} returns a start and end date string.
     */
    public static String formatDisplayableStartAndEndTime(Date startDate, Date endDate) {
        StringBuilder timerString = new StringBuilder();
        if (startDate == null || isDistantPast(startDate)) {
            timerString.append("?");
        } else {
            timerString.append(formatTimeOnly(startDate, Event.getSelectedEventTimeZone(), false));
        }
        timerString.append(" - ");
        if (endDate == null || isDistantPast(endDate)) {
            timerString.append("?");
        } else {
            timerString.append(formatTimeOnly(endDate, Event.getSelectedEventTimeZone(), false));
        }
        return timerString.toString();
    }

    public static boolean isToday(final String date, final TimeZone timeZone) {
        boolean isToday = false;
        final String DATE_FORMAT = "yyyy-MM-dd";
        if (date != null && timeZone != null) {
            // make the parse only accurate to the day
            final Calendar eventCal = Calendar.getInstance(timeZone);
            // The date is parsed as "yyyy-MM-dd" in the given zone, so it means midnight of that
            // day there. The Calendar is built in that same zone, so the day comparison in
            // isToday(Calendar) happens in the given zone.
            final Date dateInstance = DateUtility.stringToDate(DATE_FORMAT, date, timeZone);
            if (dateInstance != null) {
                eventCal.setTime(dateInstance);
                isToday = isToday(eventCal);
            }
        }
        return isToday;
    }

    public static boolean isToday(final Calendar calendarToCheck) {
        // "Now" is taken in the zone of the calendar being checked, so both sides compare fields
        // in the same zone.
        final Calendar today = calendarToCheck != null ? Calendar.getInstance(calendarToCheck.getTimeZone()) : null;
        return isSameDay(calendarToCheck, today);
    }

    public static boolean isYesterday(final Calendar calendarToCheck) {
        final Calendar yesterday = calendarToCheck != null ? Calendar.getInstance(calendarToCheck.getTimeZone()) : null;

        if (yesterday == null)
            return false;

        yesterday.add(Calendar.DATE, -1);
        return isSameDay(calendarToCheck, yesterday);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        boolean sameDay = false;

        if (cal1 != null && cal2 != null) {

            // This compares calendar fields, not instants. Each calendar's own time zone therefore
            // decides which day it falls on.
            if (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                    && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                sameDay = true;
            }
        }

        return sameDay;
    }

    /**
     * Constructs a formatting string appropriate for display.
     * 
     * @param startDate
     *            the start date of the range
     * @param endDate
     *            the end date of the range
     * @return the formatted string, not null
     * @see android.text.format.DateUtils#formatDateRange(Context, long, long, int...)
     */
    public static String formatDateRange(final Context context, long startDate, long endDate, String displayDateTimeZone) {
        // With no context there is nothing to format against, so the result is an empty string and
        // never null.
        if (context == null) {
            return "";
        }

        // DateUtils.formatDateRange() assumes end date is not inclusive, set to next millisecond
        endDate = endDate + 1;

        String rangeFormatted = DateUtils.formatDateRange(context, new Formatter(new StringBuilder(), Locale.getDefault()), startDate,
                endDate, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL, displayDateTimeZone).toString();
        return rangeFormatted;
    }

    public static boolean isCurrentHour(Calendar calendarToCheck) {
        boolean result = false;
        final Calendar currentTime = calendarToCheck != null ? Calendar.getInstance(calendarToCheck.getTimeZone()) : null;

        if (calendarToCheck != null && currentTime != null) {

            // The same check as isSameDay, with the hour of the day added.
            if (calendarToCheck.get(Calendar.DAY_OF_MONTH) == currentTime.get(Calendar.DAY_OF_MONTH) && calendarToCheck.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH)
                    && calendarToCheck.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR) && calendarToCheck.get(Calendar.HOUR_OF_DAY) == currentTime.get(Calendar.HOUR_OF_DAY)) {
                result = true;
            }

        }

        return result;
    }

    public static ScheduleItem.TimeInterval getTimeInterval(Calendar calendarToCheck) {
        int originalCalMinutesDate = calendarToCheck.get(Calendar.MINUTE);
        ScheduleItem.TimeInterval selectedInterval = null;
        if (originalCalMinutesDate >= 0 && originalCalMinutesDate < 15) { // Set to 1st Quarter
            selectedInterval = ScheduleItem.TimeInterval.INTERVAL_00;
        } else if (originalCalMinutesDate >= 15 && originalCalMinutesDate < 30) { // Set to 2nd Quarter
            // Minutes 30 to 44 fall in the third quarter; the checks cover 0 to 59, so only an
            // out-of-range MINUTE value leaves the result null.
            selectedInterval = ScheduleItem.TimeInterval.INTERVAL_15;
        } else if (originalCalMinutesDate >= 30 && originalCalMinutesDate < 45) {
            selectedInterval = ScheduleItem.TimeInterval.INTERVAL_30;
        } else if (originalCalMinutesDate >= 45 && originalCalMinutesDate <= 59) {
            selectedInterval = ScheduleItem.TimeInterval.INTERVAL_45;
        }
        return selectedInterval;
    }

    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt) {
        return getElapsedTimeInSecondsSinceCreation(createdAt, false);
    }

    /**
     * Get the elapsed time in seconds since createdAt time.
     * 
     * @param createdAt
     *            The timestamp of an item.
     * @param roundIncrement
     *            If set to true, rounds the elapsed time returned up to the next 5-second increment. If set to false, does not
     *            round, ie. if seconds elapsed is (6, 7, 8, 9, etc), then return value is that exact number.
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt, boolean roundIncrement) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }

        long notificationTime = createdAt.getTime();
        // The calendar's UTC zone does not change getTimeInMillis. The value is the same epoch
        // milliseconds as System.currentTimeMillis. A createdAt in the future gives a negative
        // elapsed value.
        long timeNow = getCalendarNowUTC().getTimeInMillis();

        long millisecondsElapsed = timeNow - notificationTime;
        // Integer division truncates toward zero, so 1999 ms counts as 1 second.
        long secondsElapsed = millisecondsElapsed / 1000;

        if (roundIncrement) {
            // round up to the next 5-second increment
            final long ROUNDED_INTERVAL_SECONDS = 5;

            if (secondsElapsed % ROUNDED_INTERVAL_SECONDS != 0) {
                // Rounds up to the next multiple of 5, for example 6 becomes 10 and 10 stays 10. A
                // negative value such as -3 has remainder -3 and becomes 5.
                secondsElapsed = secondsElapsed + (ROUNDED_INTERVAL_SECONDS - (secondsElapsed % ROUNDED_INTERVAL_SECONDS));
            }
        }

        return secondsElapsed;
    }

    /**
     * Gets a {@code Calendar} representing the current date and time in UTC time zone.
     * 
     * @return A {@code Calendar} instance in UTC.
     */
    private static Calendar getCalendarNowUTC() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return now;
    }

    /**
     * Gets the elapsed time in number of minutes between now and the date and time represented by createdAt.
     */
    public static long getElapsedTimeInMinutesSinceCreation(Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }

        long notificationTime = createdAt.getTime();
        long timeNow = getCalendarNowUTC().getTimeInMillis();

        long millisecondsElapsed = timeNow - notificationTime;
        long minutesElapsed = millisecondsElapsed / 60000;
        return minutesElapsed;
    }

    /**
     * Gets the elapsed time in number of hours between now and the date and time represented by createdAt.
     */
    public static long getElapsedTimeInHoursSinceCreation(Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }

        long notificationTime = createdAt.getTime();
        long timeNow = getCalendarNowUTC().getTimeInMillis();

        long millisecondsElapsed = timeNow - notificationTime;
        long hoursElapsed = millisecondsElapsed / 3600000;
        return hoursElapsed;
    }

    /**
     * Gets minutes as the unit of time elapsed when time elapsed is < 1 hour, hours as the unit when time elapsed is
     * < 24 hours, or a timestamp when time elapsed is >= 24 hours.
     * 
     * @param timestamp
     *            - the date and time to calculate elapsed time since.
     * @return The formatted elapsed time in string format.
     */
    public static String getElapsedTimeInSmartFormat(Date timestamp) {
        // Below 60 minutes the output is "N min(s)", below 24 hours it is "N hour(s)", and
        // otherwise it is a timestamp. A future time gives negative minutes and falls into the
        // minutes branch.
        long minutesElapsed = getElapsedTimeInMinutesSinceCreation(timestamp);
        String timeElapsed;

        // if less than an hour
        if (minutesElapsed < 60) {
            timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minutesElapsed, "%s min", "%s mins");
        } else { // more than an hour, but is it < 24 hours?
            long hoursElapsed = getElapsedTimeInHoursSinceCreation(timestamp);

            // is it < 24 hours
            if (hoursElapsed < 24) {
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(hoursElapsed, "%s hour", "%s hours");
            } else { // >= 24 hours (display timestamp)
                timeElapsed = getTimestamp(timestamp);
            }
        }

        return timeElapsed;
    }

    private static String getTimestamp(Date timestamp) {
        String timeElapsed;

        // The calendar uses the device default zone for the today and yesterday checks. A time
        // shown for today uses the selected event's zone.
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(timestamp);

        if (isToday(calNow)) {
            // display posted at time
            timeElapsed = DateUtility.formatTimeOnly(timestamp, Event.getSelectedEventTimeZone(), false);
        } else if (isYesterday(calNow)) {
            timeElapsed = "Yesterday";
        } else {
            // date is not today or yesterday, show the date
            timeElapsed = formatSqlRepresentationOfDate(timestamp);
        }

        return timeElapsed;
    }

    /**
     * Difference between two dates in minutes.
     * 
     * @param date
     *            The date to subtract from.
     * @param otherDate
     *            The subtraction date.
     * @return Number of minutes difference between date and otherDate.
     */
    public static int differenceInMinutes(Date date, Date otherDate) {
        if (date == null || otherDate == null) {
            throw new InvalidParameterException("Neither date nor other Date can be null");
        }

        long msDifference = date.getTime() - otherDate.getTime();
        // The difference is absolute, so argument order does not matter. The int cast overflows
        // only past about 4000 years.
        int minutesDifference = (int) (Math.abs(msDifference) / 60000);

        return minutesDifference;
    }

    /**
     * If the given date is today, starts from the current time instead. The result is rounded up to the next quarter hour.
     * 
     * @param currentStartDate
     *            Date of the custom activity that is to be created/edited
     * @param eventTZ
     *            The time zone used for the event
     * @return the rounded start date
     */
    public static Date getCustomActivityStartDateTime(Date currentStartDate, TimeZone eventTZ) {

        // On the way to the next quarter hour, for example 10:07 becomes 10:15, 10:15 stays 10:15
        // and 10:50 becomes 11:00. Seconds and milliseconds are left as they are.
        Calendar calDate = Calendar.getInstance(eventTZ);
        calDate.setTime(currentStartDate);

        // if schedule date is today, start from the current time
        if (DateUtility.isToday(calDate)) {
            Date thisDate = Calendar.getInstance(eventTZ).getTime();
            calDate.setTime(thisDate);
        }

        int minutesDate = calDate.get(Calendar.MINUTE);

        // if cal minutes is between :45 and :60 mins, round up to the next hour
        if (minutesDate >= 45) {
            // HOUR is the 12-hour field, and setting it to 12 rolls over through lenient Calendar.
            // For example, 11:50 PM becomes 12:00 AM on the next day.
            int originalCalHour = calDate.get(Calendar.HOUR);
            calDate.set(Calendar.HOUR, originalCalHour + 1);
            calDate.set(Calendar.MINUTE, 0);
        } else { // round up to the next quarter hour
            // For minutes 0 to 44 the quarter computed here is at most 3, so MINUTE is set to at
            // most 45 and never overflows.
            int quarterHour = minutesDate / 15;
            int minutesToSetQuarterHour = 0;

            // if minutes is between four quarter hours, rounds up to the next quarter hour
            if ((minutesDate % 15) > 0) {
                quarterHour = quarterHour + 1;
            }
            // get the number of minutes for the quarter hour
            minutesToSetQuarterHour = quarterHour * 15;
            calDate.set(Calendar.MINUTE, minutesToSetQuarterHour);
        }

        return calDate.getTime();
    }

    /**
     * Formats the date as yyyy-MM-dd in the device's default time zone.
     */
    public static String formatDateToDeviceTimezone(Date value) {
        SimpleDateFormat formatter = DateUtility.DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE;
        TimeZone timeZoneDevice = TimeZone.getDefault();
        // This mutates the shared static DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE before formatting.
        // A null value is passed straight to format.
        formatter.setTimeZone(timeZoneDevice);
        String formattedDate = formatter.format(value);
        return formattedDate;
    }

    public static boolean isMilitaryTimeEnabled() {
        return DateFormat.is24HourFormat(ApplicationDelegate.getContext());
    }

    public static Calendar parseDate(String dateString, SimpleDateFormat formatter) {
        Calendar cal = null;
        if (!TextUtils.isEmpty(dateString)) {
            try {
                // The parse throws NullPointerException if formatter is null. On a parse failure
                // the error is logged and null is returned.
                Date date = formatter.parse(dateString);
                cal = GregorianCalendar.getInstance();
                // The calendar takes the formatter's zone, so its fields match the wall time that
                // was parsed.
                cal.setTimeZone(formatter.getTimeZone());
                cal.setTime(date);
            } catch (ParseException e) {
                CCLogger.error(TAG, "parseDate: ", e.getMessage());
            }
        }
        return cal;
    }
    
    private static final String DEFAULT_DATETIME_SEPARATOR = " ";
    private static final int MAX_SIZE = 2;

    // keeps the first token and only the first two characters of the second token
    public static String formatDate(Calendar calendar, SimpleDateFormat dateFormatPattern) {
        String dateString = "";
        if (calendar != null && dateFormatPattern != null) {
            // The formatted text is split on spaces. The first token is kept as it is, and the
            // second is cut to 2 characters, for example "2024-03-04 09:30:00" becomes "2024-03-04
            // 09". A second token shorter than 2 characters throws
            // StringIndexOutOfBoundsException.
            String[] timeAry = dateFormatPattern.format(calendar.getTime()).split(DEFAULT_DATETIME_SEPARATOR);
            if (timeAry.length > 1) {
                dateString = timeAry[0] + DEFAULT_DATETIME_SEPARATOR + timeAry[1].substring(0, MAX_SIZE);
            } else {
                dateString = timeAry[0];
            }
        }
        return dateString;
    }
    
    public static final class DateFormatHolder {

        private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> THREADLOCAL_FORMATS = new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {
            @Override
            protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                return new SoftReference<Map<String, SimpleDateFormat>>(new HashMap<String, SimpleDateFormat>());
            }
        };

        /**
         * Returns a per-thread formatter cached by pattern, set to Locale.US and UTC.
         * SimpleDateFormat keeps mutable state, so each thread gets its own instances. Callers
         * must not keep a format across threads or leave a changed time zone on it.
         */
        public static SimpleDateFormat formatFor(String pattern) {
            SoftReference<Map<String, SimpleDateFormat>> ref = THREADLOCAL_FORMATS.get();
            Map<String, SimpleDateFormat> formats = ref.get();
            // The map sits behind a SoftReference, so the collector may clear it under memory
            // pressure. When that happens a new map is built and stored for this thread, and the
            // formatters are recreated lazily.
            if (formats == null) {
                formats = new HashMap<String, SimpleDateFormat>();
                THREADLOCAL_FORMATS.set(new SoftReference<Map<String, SimpleDateFormat>>(formats));
            }

            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                // US locale keeps month and day names such as "EEE" and "MMM" parseable no matter
                // what the device language is.
                format = new SimpleDateFormat(pattern, Locale.US); // we must use the US locale here !!!
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                formats.put(pattern, format);
            }
            return format;
        }
    }
}
