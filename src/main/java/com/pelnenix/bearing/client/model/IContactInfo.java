/*
 * The address fields plus three phone numbers (with a type for the third), two emails and two
 * websites of a record.
 */
package com.pelnenix.bearing.client.model;

/**
 * The address, phone, email and web fields that make up the contact rows of a detail screen.
 */
public interface IContactInfo extends IAddress {

    String getPhoneWork();

    String getPhoneMobile();

    String getPhoneOther();

    String getPhoneOtherType();

    String getEmail();

    String getEmail2();

    String getWebsite();

    String getWebsite2();
}
