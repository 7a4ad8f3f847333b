/*
 * Fields of an interface are implicitly public, static and final, so UTC_TZ is one shared TimeZone
 * instance.
 */
package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Shared values for formatting dates; the hub sends and expects UTC.
 */
public interface DateFormatterConstants {

    TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}
