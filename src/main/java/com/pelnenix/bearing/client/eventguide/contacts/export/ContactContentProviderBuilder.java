package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.graphics.Bitmap;
import android.provider.ContactsContract;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Generates a contact provider build for an event.
 */
public class ContactContentProviderBuilder {
	/**
	 * Geneates the actually contents of the contact content provider builder for an individual contact.
	 *
	 * @param account the account
	 * @param contact the contact
	 * @param eventGroupId the event group id
	 * @return the array list
	 */
	ArrayList<ContentProviderOperation> generateContentProviderContactOperation(Account account, Contact contact, long eventGroupId) {
		// All operations for one contact go into a single batch, and every data row refers back to
		// the raw contact inserted first.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This is always 0 because the list is empty here. The raw-contact insert must be the
		// first operation added, because every withValueBackReference below points at this index.
		int rawContactInsertIndex = ops.size();

		// account name and type
		if (isPhone(account)) {
			// Passing null writes a raw contact with null account name and type, meaning a local
			// contact that is not tied to a synced account.
			ops.add(buildAccount(null));
		} else {
			ops.add(buildAccount(account));
		}

		// build full name
		ContentProviderOperation buildFullName = buildFullName(rawContactInsertIndex, contact.getFirstName(), contact.getLastName());
		// The name row is left out when both first and last names are empty.
		if (buildFullName != null) {
			ops.add(buildFullName);
		}

		// Sync Group add the event group id
		ContentProviderOperation buildGroup = buildGroup(rawContactInsertIndex, eventGroupId);
		if (buildGroup != null) {
			ops.add(buildGroup);
		}

		// nick name
		ops.add(buildNickname(rawContactInsertIndex, contact.getDisplayName()));

		// add organization
		ContentProviderOperation buildOrganization = buildOrganization(rawContactInsertIndex, contact.getOrganizationName(), contact.getJobTitle());
		if (buildOrganization != null) {
			ops.add(buildOrganization);
		}

		// add mobile number
		ContentProviderOperation buildMobilePhone = buildPhoneNumberOperation(rawContactInsertIndex, contact.getPhoneMobile(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		if (buildMobilePhone != null) {
			ops.add(buildMobilePhone);
		}

		// add work number
		ContentProviderOperation buildWorkPhone = buildPhoneNumberOperation(rawContactInsertIndex, contact.getPhoneWork(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

		if (buildWorkPhone != null) {
			ops.add(buildWorkPhone);
		}

		// add other number
		ContentProviderOperation buildOtherPhone = buildPhoneNumberOperation(rawContactInsertIndex, contact.getPhoneOther(), ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, contact.getPhoneOtherType());
		if (buildOtherPhone != null) {
			ops.add(buildOtherPhone);
		}

		// add email.
		ContentProviderOperation buildDisplayEmail = buildDisplayEmail(rawContactInsertIndex, contact.getDisplayEmail());
		// An email row is always added, even when the display email is null.
		ops.add(buildDisplayEmail);

		// Address line one is followed by a space and then line two. For example, "1 Main St" and
		// "Suite 4" give "1 Main St Suite 4", while line one alone keeps a trailing space.
		StringBuilder streetAddress = new StringBuilder();
		if (contact.getAddress() != null) {
			streetAddress.append(contact.getAddress());
			streetAddress.append(" ");
		}
		if (contact.getAddress2() != null) {
			streetAddress.append(contact.getAddress2());
		}

		ContentProviderOperation buildAddress = buildAddress(rawContactInsertIndex, streetAddress.toString(), contact.getCity(), contact.getState(), contact.getZipcode(), contact.getCountry());
		// An address row is always added, even when every part is empty.
		ops.add(buildAddress);

		if (!StringUtility.isNullOrEmpty(contact.getBio())) {
			ops.add(buildNote(rawContactInsertIndex, contact.getBio()));
		}

		if (!StringUtility.isNullOrEmpty(contact.getWebsite())) {
			ops.add(buildWebsite(rawContactInsertIndex, contact.getWebsite()));
		}

		if (!StringUtility.isNullOrEmpty(contact.getWebsite2())) {
			ops.add(buildWebsite(rawContactInsertIndex, contact.getWebsite2()));
		}

		if (!StringUtility.isNullOrEmpty(contact.getTwitterUrl())) {
			// Social links are stored as custom-typed website rows, labelled with a localized
			// service name.
			ops.add(buildSocialLink(rawContactInsertIndex, contact.getTwitterUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.universal_twitter)));
		}
		if (!StringUtility.isNullOrEmpty(contact.getFacebookUrl())) {
			ops.add(buildSocialLink(rawContactInsertIndex, contact.getFacebookUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_facebook)));
		}
		if (!StringUtility.isNullOrEmpty(contact.getLinkedinUrl())) {
			ops.add(buildSocialLink(rawContactInsertIndex, contact.getLinkedinUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_linkedin)));
		}

		// thumbnail
		ILoadable photo = contact.getIcon();
		if (photo != null) {
			// The photo row is added only when the icon has a path and the bitmap loads and
			// compresses; otherwise the photo is skipped without error.
			ContentProviderOperation buildPhoto = buildThumbnailOperation(rawContactInsertIndex, photo.getAssetPath());
			if (buildPhoto != null) {
				ops.add(buildPhoto);
			}
		}

		return ops;
	}

	/**
	 * Builds group for an event.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param eventGroupId the event group id
	 * @return the contents provider operation for an event, or null if no event is selected
	 */
	private ContentProviderOperation buildGroup(int rawContactInsertIndex, long eventGroupId) {
		// A group row is written only while an event is selected; eventGroupId is not checked
		// against that event.
		Event selectedEvent = Event.getSelectedEvent();
		if (selectedEvent == null) {
			return null;
		}

		// Links the new raw contact to the group whose row id is eventGroupId.
		ContentProviderOperation.Builder groupBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, eventGroupId);

		return groupBuilder.build();
	}

	/**
	 * Builds the Website value in content provider.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param website the website
	 * @return the content provider operation for website
	 */
	private ContentProviderOperation buildWebsite(int rawContactInsertIndex, String website) {
		// Every website is stored with type TYPE_WORK, so Website and Website2 become two separate
		// rows of the same type.
		ContentProviderOperation.Builder websiteBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Website.URL, website).withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);

		return websiteBuilder.build();
	}

	/**
	 * Builds the social link.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param socialLink the social link
	 * @param label the label
	 * @return the content provider operation for social link. 
	 */
	private ContentProviderOperation buildSocialLink(int rawContactInsertIndex, String socialLink, String label) {
		ContentProviderOperation.Builder websiteBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Website.URL, socialLink).withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM).withValue(ContactsContract.CommonDataKinds.Website.LABEL, label);
		return websiteBuilder.build();
	}

	/**
	 * Builds the note.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param note the note
	 * @return the content provider operation for notes
	 */
	private ContentProviderOperation buildNote(int rawContactInsertIndex, String note) {
		ContentProviderOperation.Builder noteBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
		return noteBuilder.build();
	}

	/**
	 * Checks if the account is the phone account.
	 *
	 * @param account the account
	 * @return true, if it is a phone
	 */
	private boolean isPhone(Account account) {
		// Compares only the account type with the literal "phone"; the account must not be null,
		// or reading its type throws.
		return "phone".equals(account.type);
	}

	/**
	 * Builds the address.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param address the address
	 * @param city the city
	 * @param state the state
	 * @param zipcode the zipcode
	 * @param country the country
	 * @return the content provider operation for address
	 */
	private ContentProviderOperation buildAddress(int rawContactInsertIndex, String address, String city, String state, String zipcode, String country) {
		// MIMETYPE is set again between fields, but each call writes the same key and value, so
		// the stored result is one structured postal row.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address).withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city).withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state).withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zipcode).withValue(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);

		return builder.build();
	}

	/**
	 * Builds the display email.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param displayEmail the display email
	 * @return the content provider operation display email
	 */
	private ContentProviderOperation buildDisplayEmail(int rawContactInsertIndex, String displayEmail) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.DATA, displayEmail).withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		return builder.build();
	}

	/**
	 * Builds the account information..
	 *
	 * @param account the account
	 * @return the content provider operation for account information
	 */
	private ContentProviderOperation buildAccount(Account account) {
		if (account == null) {
			// Both columns are written explicitly as null, which creates the raw contact without
			// an account.
			return ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build();
		} else {
			return ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
		}
	}

	/**
	 * Builds organization name and job title into content provider.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param organizationName the organization name
	 * @param jobTitle the job title
	 * @return the content provider operation for organization
	 */
	private ContentProviderOperation buildOrganization(int rawContactInsertIndex, String organizationName, String jobTitle) {
		// Nothing is written when both the company and the title are empty, so the caller must
		// handle a null result.
		if (StringUtility.isNullOrEmpty(organizationName) && StringUtility.isNullOrEmpty(jobTitle)) {
			return null;
		} else {
			ContentProviderOperation.Builder organizationBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

			// Each field is added only when it is non-empty, so the row may hold a company, a
			// title, or both.
			if (!StringUtility.isNullOrEmpty(organizationName)) {
				organizationBuilder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName);
			}

			if (!StringUtility.isNullOrEmpty(jobTitle)) {
				organizationBuilder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
			}
			return organizationBuilder.build();
		}
	}

	/**
	 * Builds nickname into the content provider and put displayname as nick name.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param displayName the display name
	 * @return the content provider operation for nickname
	 */
	private ContentProviderOperation buildNickname(int rawContactInsertIndex, String displayName) {
		ContentProviderOperation.Builder nameNicknameBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
		if (!StringUtility.isNullOrEmpty(displayName)) {
			nameNicknameBuilder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, displayName);
		}
		return nameNicknameBuilder.build();
	}

	/**
	 * Builds the full name (first and last name) operation into the content provider for an exported contact.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param firstName the first name
	 * @param lastName the last name
	 * @return the content provider operation with the full name
	 */
	private ContentProviderOperation buildFullName(int rawContactInsertIndex, String firstName, String lastName) {
		if (StringUtility.isNullOrEmpty(firstName) && StringUtility.isNullOrEmpty(lastName)) {
			return null;
		} else {
			ContentProviderOperation.Builder nameBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

			if (!StringUtility.isNullOrEmpty(firstName)) {
				nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
			}

			if (!StringUtility.isNullOrEmpty(lastName)) {
				nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
			}

			return nameBuilder.build();
		}
	}

	/**
	 * Builds a phone number operation into the content provider for phone type.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param phoneNumber the phone number
	 * @param phoneType the phone type to write to
	 * @return the content provider operation, or null if there is no phone number
	 */
	private ContentProviderOperation buildPhoneNumberOperation(int rawContactInsertIndex, String phoneNumber, int phoneType) {
		// Null and empty numbers both give null, which the caller skips.
		if (StringUtility.isNullOrEmpty(phoneNumber)) {
			return null;
		} else {
			ContentProviderOperation.Builder phoneNumberBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex);

			phoneNumberBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);

			return phoneNumberBuilder.build();
		}
	}

	/**
	 * Builds a phone number operation into the content provider for phone type for other phone.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param phoneNumber the phone number
	 * @param phoneType the phone type
	 * @param label the label
	 * @return a phone number operation, or null if there is no phone number
	 */
	private ContentProviderOperation buildPhoneNumberOperation(int rawContactInsertIndex, String phoneNumber, int phoneType, String label) {
		// Same rule as the overload without a label: with no number there is no row, whatever the
		// label is.
		if (StringUtility.isNullOrEmpty(phoneNumber)) {
			return null;
		} else {
			ContentProviderOperation.Builder phoneNumberBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex);

			phoneNumberBuilder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
			// An empty label is left out, so the row keeps TYPE_CUSTOM with no label.
			if (!StringUtility.isNullOrEmpty(label)) {
				phoneNumberBuilder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label);
			}

			return phoneNumberBuilder.build();
		}
	}

	/**
	 * Builds a thumbnail operation into the content provider.
	 *
	 * @param rawContactInsertIndex the raw contact insert index
	 * @param thumbnailPath the thumbnail path
	 * @return the content provider operation for thumbnail
	 */
	private ContentProviderOperation buildThumbnailOperation(int rawContactInsertIndex, String thumbnailPath) {
		// Null or empty paths fall straight through to the final null.
		if (!StringUtility.isNullOrEmpty(thumbnailPath)) {
			// Get the bitmap
			Bitmap contactBitmap = BitmapTransformer.getSizedBitmap(thumbnailPath);

			if (contactBitmap != null) {
				ByteArrayOutputStream avatarOutputStream;
				try {
					avatarOutputStream = new ByteArrayOutputStream();
					// Quality 100 is the highest JPEG quality, so the stored photo is as large as
					// the sized bitmap allows.
					contactBitmap.compress(Bitmap.CompressFormat.JPEG, 100, avatarOutputStream);
				} catch (Exception e) {
					CCLogger.error("Error comparess bitmap for thumbnailPath = " + thumbnailPath);
					return null;
				}

				// Stores the compressed JPEG bytes as the contact's photo row.
				ContentProviderOperation.Builder avatarOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarOutputStream.toByteArray());
				return avatarOperation.build();
			}
		}
		return null;
	}
}
