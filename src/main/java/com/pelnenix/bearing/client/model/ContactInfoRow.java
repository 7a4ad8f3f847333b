package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ContactInfoRow is a row to hold info about a contact, such as contact
 * info or social info.  ListView callers should build up list of these objects when
 * populating a list with contact info.
 */
public class ContactInfoRow implements Parcelable{

    // The different types of contact information data for display in a list.
    private static final int CONTACT_INFO_ROW_HEADING = 0;
    /**
     * Each of these row-type codes goes into the row's type field, so a list adapter can pick a
     * layout for each row.
     */
    private static final int CONTACT_INFO_ROW_ADDRESS = 1;
    private static final int CONTACT_INFO_ROW_EMAIL_PHONE = 2;
    private static final int CONTACT_INFO_ROW_URL = 3;
    private static final int CONTACT_INFO_ROW_EMAIL_PHONE_SOCIAL = 4;
    private static final int CONTACT_INFO_ROW_EMAIL_PHONE_CUSTOM_FIELD = 5;

    private int type;
    private String title;
    private String detail;

    /**
     * Android uses CREATOR to rebuild rows from a Parcel, for example when a list of rows is
     * passed in a Bundle.
     */
    public static final Creator<ContactInfoRow> CREATOR = new Creator<ContactInfoRow>() {
        public ContactInfoRow createFromParcel(Parcel in) {
            return new ContactInfoRow(in);
        }

        public ContactInfoRow[] newArray(int size) {
            return new ContactInfoRow[size];
        }
    };

    /**
     * Constructor
     *
     * @param parcel Parcel containing the data for this object.
     */
    public ContactInfoRow( Parcel parcel ) {
        // Fields are read in the same order writeToParcel writes them (type, title, detail).
        // Reordering either side alone would mix up the values.
        this.type = parcel.readInt();
        this.title = parcel.readString();
        this.detail = parcel.readString();
    }

    /*
    To instantiate a class that implements Parcelable, you must have a
    CREATOR field that is an implementation of the Parcelable.Creator
    interface. The createFromParcel is called while reading the serialized
    list and the newArray is used to create an array of the same size as the
     serialized list.
    */

    /**
     * Private constructor.  Build a ContactInfoRow using ContactInfoRow.Builder.build();
     * @param builder the Builder
     */
    private ContactInfoRow(Builder builder) {
        this.type = builder.type;
        this.title = builder.title;
        this.detail = builder.detail;
    }

    public int getType() {
        return this.type;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDetail() {
        return this.detail;
    }

    /**
     * Considering the provided IContactInfo, build a List of ContactInfoRow objects
     * that can be used to populate a ListView.  For example, if an address is provided,
     * create a ContactInfoRow with a title of "Address" and a detail with the address.
     * If an email address is provided, create an ContactInfoRow with a title of "Email"
     * and a detail with the email address.
     *
     * @param data The contact info to display in a ListView
     * @return List<ContactInfoRow> with the contact data
     */
    public static List<ContactInfoRow> buildContactInfoData(
            IContactInfo data,
            LocalizationResIdHelper localizationHelper) {

        List<ContactInfoRow> contactInfoData;

        // With no context or resources, the localized titles cannot be looked up. The method then
        // returns an immutable empty list, so callers must not add to the result in that case.
        Context context = ApplicationDelegate.getContext();
        if (null == context || null == context.getResources()) {
            contactInfoData = Collections.<ContactInfoRow>emptyList();
        } else {
            Resources rsrc = context.getResources();
            // Rows are appended in display order: address, address custom fields, phones, emails,
            // contact custom fields, websites, then web custom fields. Moving a block changes the
            // on-screen order.
            contactInfoData = new ArrayList<ContactInfoRow>();

            // format the address for the contact
            String address = InformationFormatter.formatAddress(data);

            // Custom fields are read only when the feature flag is on and the data is a
            // ContactablePerson. This check is what makes the later casts to ContactablePerson
            // valid.
            boolean customFieldsFeatureEnabled =
                    ApplicationSettings.isFeatureEnabled("custom_attendee_fields")
                    && data instanceof ContactablePerson;
            // This starts as an empty list, so the isEmpty checks below work even when the feature
            // is off.
            List<DetailCustomFieldModel> customFieldsData = new ArrayList<DetailCustomFieldModel>();
            if(customFieldsFeatureEnabled) {
                // The custom-field JSON is parsed once here. Each section below then filters the
                // same list by type instead of parsing again.
                customFieldsData = ((ContactablePerson)data).buildCustomFieldsModelList();
            }

            // add the address section
            if (!TextUtils.isEmpty(address)) {
                contactInfoData.add(buildContactInfoRow(
                        CONTACT_INFO_ROW_ADDRESS,
                        rsrc.getString(localizationHelper.getStringResId(rsrc, "detail_contact_info_address")),
                        address));
            }

            // add the address custom fields section
            if(customFieldsFeatureEnabled && !customFieldsData.isEmpty()) {
                // Only custom fields whose section name is "address" show up here, right after the
                // formatted address.
                List<DetailCustomFieldModel> addressCustomFieldsData =
                        ((ContactablePerson)data).getCustomFieldsModelListByType(customFieldsData, "address");
                if(!addressCustomFieldsData.isEmpty()) {
                    for(DetailCustomFieldModel detailCustomFieldModel : addressCustomFieldsData) {
                        contactInfoData.add(buildContactInfoRow(
                                CONTACT_INFO_ROW_EMAIL_PHONE_CUSTOM_FIELD,
                                detailCustomFieldModel.getTitle(),
                                detailCustomFieldModel.getText()));
                    }
                }
            }

            // add the phone work section
            String phone = data.getPhoneWork();
            // Each phone row is added only when its number is non-empty, so missing numbers leave
            // no blank rows.
            if (!TextUtils.isEmpty(phone)) {
                contactInfoData.add(buildContactInfoRow(
                        CONTACT_INFO_ROW_URL,
                        rsrc.getString(localizationHelper.getStringResId(rsrc, "detail_contact_info_work")),
                        phone));
            }

            // add the phone mobile section
            phone = data.getPhoneMobile();
            if (!TextUtils.isEmpty(phone)) {
                contactInfoData.add(buildContactInfoRow(
                        CONTACT_INFO_ROW_URL,
                        rsrc.getString(localizationHelper.getStringResId(rsrc, "detail_contact_info_mobile")),
                        phone));
            }

            // add the phone other section
            phone = data.getPhoneOther();
            if (!TextUtils.isEmpty(phone)) {
                // For the "other" number, the title comes from the contact's own phone-other type
                // value rather than a localized string. If that value is null, the row has a null
                // title.
                contactInfoData.add(buildContactInfoRow(
                        CONTACT_INFO_ROW_URL,
                        data.getPhoneOtherType(),
                        phone));
            }

            // add email sections
            String email = data.getEmail();
            String email2 = data.getEmail2();
            // The email heading is emitted only if at least one address exists. A contact with no
            // email gets no heading and no trailing margin row.
            if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(email2)) {
                // A heading row has a title and a null detail, while the email rows that follow
                // have a null title and a detail.
                contactInfoData.add(buildContactInfoRow(
                        CONTACT_INFO_ROW_HEADING,
                        rsrc.getString(localizationHelper.getStringResId(rsrc, "detail_contact_info_email")),
                        null));

                if (!TextUtils.isEmpty(email)) {
                    // For a ContactablePerson, getEmail2 always returns null, so only this first
                    // email row can appear for such data.
                    contactInfoData.add(buildContactInfoRow(CONTACT_INFO_ROW_EMAIL_PHONE, null, email));
                }

                if (!TextUtils.isEmpty(email2)) {
                    contactInfoData.add(buildContactInfoRow(CONTACT_INFO_ROW_EMAIL_PHONE, null, email2));
                }

                // add margin at end of row
                contactInfoData.add(buildContactInfoRow(CONTACT_INFO_ROW_HEADING, "", null));
            }

            // add the contact custom fields section
            if(customFieldsFeatureEnabled && !customFieldsData.isEmpty()) {
                // Custom fields in the "contact" section are placed after the email group and
                // before the websites.
                List<DetailCustomFieldModel> contactCustomFieldsData =
                        ((ContactablePerson)data).getCustomFieldsModelListByType(customFieldsData, "contact");
                if(!contactCustomFieldsData.isEmpty()) {
                    for(DetailCustomFieldModel detailCustomFieldModel : contactCustomFieldsData) {
                        contactInfoData.add(buildContactInfoRow(
                                CONTACT_INFO_ROW_EMAIL_PHONE_CUSTOM_FIELD,
                                detailCustomFieldModel.getTitle(),
                                detailCustomFieldModel.getText()));
                    }
                }
            }

            // add websites section
            String url = data.getWebsite();
            String url2 = data.getWebsite2();
            // The same heading, items and spacer pattern as the email block, used here for one or
            // two websites.
            if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(url2)) {
                contactInfoData.add(buildContactInfoRow(
                        CONTACT_INFO_ROW_HEADING,
                        rsrc.getString(localizationHelper.getStringResId(rsrc, "detail_contact_info_websites")),
                        null));

                if (!TextUtils.isEmpty(url)) {
                    contactInfoData.add(buildContactInfoRow(CONTACT_INFO_ROW_EMAIL_PHONE_SOCIAL, null, url));
                }

                if (!TextUtils.isEmpty(url2)) {
                    contactInfoData.add(buildContactInfoRow(CONTACT_INFO_ROW_EMAIL_PHONE_SOCIAL, null, url2));
                }

                // add margin at end of row
                contactInfoData.add(buildContactInfoRow(CONTACT_INFO_ROW_HEADING, "", null));
            }

            // add the website custom fields section
            if(customFieldsFeatureEnabled && !customFieldsData.isEmpty()) {
                // Custom fields in the "web" section always come last in the list.
                List<DetailCustomFieldModel> webCustomFieldsData =
                        ((ContactablePerson)data).getCustomFieldsModelListByType(customFieldsData, "web");
                if(!webCustomFieldsData.isEmpty()) {
                    for(DetailCustomFieldModel detailCustomFieldModel : webCustomFieldsData) {
                        contactInfoData.add(buildContactInfoRow(
                                CONTACT_INFO_ROW_EMAIL_PHONE_CUSTOM_FIELD,
                                detailCustomFieldModel.getTitle(),
                                detailCustomFieldModel.getText()));
                    }
                }
            }
        }

        return contactInfoData;
    }

    /**
     * Build a ContactInfoRow object.
     *
     * @param type of ContactInfoRow
     * @param title  for the detail
     * @param detail for the row
     *
     * @return ContactInfoRow object
     */
    private static ContactInfoRow buildContactInfoRow(final int type, final String title, final String detail) {
        // Rows are only created through the Builder, because the Builder constructor of
        // ContactInfoRow is private.
        return new ContactInfoRow.Builder()
                .type(type)
                .title(title)
                .detail(detail)
                .build();
    }

    /**
    * Describe the kinds of special objects contained in this Parcelable's
    * marshaled representation.
    *
    * @return A bitmask indicating the set of special object types marshaled by the Parcelable.
    */
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    /**
    * Flatten this object into a Parcel.
    *
    * @param dest The Parcel in which the object should be written.
    * @param flags Additional flags about how the object should be written.
    * May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
    */
    public void writeToParcel (Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order exactly.
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.detail);
    }

    /**
     * Builder to build ContactInfoRow
     */
    public static class Builder {
        /**
         * Fields left unset keep the defaults: type 0, the heading code, and null strings.
         */
        private int type;
        private String title;
        private String detail;

        /** Build the ContactInfoRow */
        public ContactInfoRow build() {
            return new ContactInfoRow(this);
        }

        /**
         * Add the type of the ContactInfoRow
         * @param type
         * @return Builder.  Fluent Interface.
         */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        /**
         * Add the title of the ContactInfoRow
         * @param title
         * @return Builder.  Fluent Interface.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Add the detail of the ContactInfoRow
         * @param detail
         * @return Builder.  Fluent Interface.
         */
        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }
    }
}
