/*
 * The three phone numbers of a record, plus a type label for the third one.
 */
package com.pelnenix.bearing.client.model;

/**
 * A record that carries phone numbers that can be dialled.
 */
public interface IPhoneable {

    String getPhoneWork();

    String getPhoneMobile();

    String getPhoneOther();

    String getPhoneOtherType();
}
