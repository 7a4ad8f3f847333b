/*
 * Builds Contact objects from two sources. From an Attendee, it copies the profile fields one by
 * one. From a JSON response, it unwraps a nested "contact" object. On a JSON error the JSON path
 * logs the error and returns the blank Contact it created before parsing, instead of throwing.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DTOMapper {

    private static final String TAG = DTOMapper.class.getSimpleName();

    public static Contact getContact(Attendee contactToFetch) {

        Contact newContact = new Contact();
        // The Attendee's contact ID becomes the new Contact's oid. This is the same value
        // sendShareRequest appends to the share URL.
        newContact.setOid(contactToFetch.getContactId());
        newContact.setFirstName(contactToFetch.getFirstName());
        newContact.setLastName(contactToFetch.getLastName());
        newContact.setJobTitle(contactToFetch.getJobTitle());
        newContact.setOrganizationName(contactToFetch.getOrganizationName());
        newContact.setDisplayEmail(contactToFetch.getDisplayEmail());
        newContact.setPhoneMobile(contactToFetch.getPhoneMobile());
        newContact.setPhoneWork(contactToFetch.getPhoneWork());
        newContact.setPhoneOther(contactToFetch.getPhoneOther());
        newContact.setPhoneOtherType(contactToFetch.getPhoneOtherType());
        newContact.setBio(contactToFetch.getBio());
        newContact.setWebsite(contactToFetch.getWebsite());
        newContact.setWebsite2(contactToFetch.getWebsite2());
        newContact.setCompassUrl(contactToFetch.getCompassUrl());
        newContact.setAvatarUrl(contactToFetch.getAvatarUrl());
        // Public visibility is copied as well, so the new Contact keeps the attendee's setting.
        newContact.setIsPublic(contactToFetch.getIsPublic());
        newContact.setAddress(contactToFetch.getAddress());
        newContact.setAddress2(contactToFetch.getAddress2());
        newContact.setCity(contactToFetch.getCity());
        newContact.setZipcode(contactToFetch.getZipcode());
        newContact.setCountry(contactToFetch.getCountry());
        newContact.setSuffix(contactToFetch.getSuffix());

        return newContact;
    }

    public static Contact getContact(JSONObject jsonObject)
    {
        Contact contact = null;

        try {
            contact = new Contact();
            // Expects the payload shaped as {"contact": {...}}. Without that key, getJSONObject
            // throws JSONException and contact keeps the blank Contact assigned on the line above.
            contact = Contact.fromJSON(jsonObject.getJSONObject("contact"));
        }
        catch (JSONException exception) {

            CCLogger.error(TAG, "getContact", String.format(
                    "Error getting contact from json!. jsonObject = %s. Error message = %s",
                    jsonObject, exception.getLocalizedMessage()), exception);
        }

        // Either the parsed Contact or, after a JSON error, the empty Contact, never one carrying
        // partial data from this object.
        return contact;
    }
}
