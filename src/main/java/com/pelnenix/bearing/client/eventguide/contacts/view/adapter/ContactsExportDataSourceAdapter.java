/*
 * ListView adapter that shows each ContactItem from the data model as a row with an avatar, a full
 * name, and an optional job title and organization. getView reuses recycled rows through an
 * AcceptedContactView kept in the row's tag. It rebinds the text each time and gives the thumbnail
 * a loadable from the ImageBinder, or null when there is no avatar URL. The handler from
 * setHandler is passed to a thumbnail only when its row is created, so it reaches only rows built
 * after it is set.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

public class ContactsExportDataSourceAdapter extends ADataSourceAdapter {

    ImageBinder imageBinder;

    private LayoutInflater mInflater;

    private ILoadableHandler handler;

    public ContactsExportDataSourceAdapter(Context context, ImageBinder imageBinder) {
        this.imageBinder = imageBinder;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    ILoadable getLoadable(Contact item) {
        // Returns null for a null contact, or for one whose avatar URL is null or empty, so the
        // thumbnail gets nothing to load. Otherwise the ImageBinder supplies the loadable.
        return (!isLoadable(item)) ? null : imageBinder.getLoadable(item);
    }

    public void setHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    private boolean isLoadable(Contact item) {
        return item != null && !StringUtility.isNullOrEmpty(item.getAvatarUrl());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every model item must be a ContactItem, or the cast throws.
        ContactItem contactItem =  (ContactItem) getModel().getItem(position);
        Contact contact = contactItem.getContact();

        AcceptedContactView viewHolder;
        if (convertView == null) {
            // convertView is null on this branch, so createViewFromResource always inflates a new
            // row here.
            convertView = createViewFromResource(convertView, parent, AcceptedContactView.LAYOUT_RESOURCE_ID);
            viewHolder = new AcceptedContactView(convertView, handler);
            // The same handler was already set inside initializeViewItems, so this second call
            // sets the same value again.
            viewHolder.contactThumbnail.setBitmapHandler(handler);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AcceptedContactView) convertView.getTag();
        }
        // Both the text and the loadable are reset on every call, for new and reused rows alike,
        // so a recycled row never keeps the previous contact's data.
        viewHolder.setupView(contact);
        viewHolder.contactThumbnail.setLoadable(getLoadable(contact));
        return convertView;
    }

    private View createViewFromResource(View convertView, ViewGroup parent, int resource) {
        View result;
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself, while parent still
            // supplies the layout params.
            result = mInflater.inflate(resource, parent, false);
        } else {
            result = convertView;
        }
        return result;
    }

    public static class AcceptedContactView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_export_contact;
        private View container;

        public RoundedLoadableImageView contactThumbnail;
        public StyledTextView contactName;
        public StyledTextView jobTitle;
        public StyledTextView organization;

        public AcceptedContactView(View container, ILoadableHandler handler) {
            this.container = container;
            initializeViewItems(handler);
        }

        /**
         * Each optional row is hidden when its text is null or empty and shown otherwise.
         * Visibility is set both ways because holders are reused across contacts.
         */
        public void setupView(Contact contact) {
            contactName.setText(contact.fullNameWithSuffix());
            if (TextUtils.isEmpty(contact.getJobTitle())) {
                jobTitle.setVisibility(View.GONE);
            } else {
                jobTitle.setVisibility(View.VISIBLE);
                jobTitle.setText(contact.getJobTitle());
            }
            if (TextUtils.isEmpty(contact.getOrganizationName())) {
                organization.setVisibility(View.GONE);
            } else {
                organization.setVisibility(View.VISIBLE);
                organization.setText(contact.getOrganizationName());
            }
        }

        /**
         * Finds the child views inside the container and must run before setupView. The
         * constructor calls it for that reason.
         */
        void initializeViewItems(ILoadableHandler handler) {
            contactThumbnail = (RoundedLoadableImageView) container.findViewById(R.id.list_item_async_image);
            contactThumbnail.setBitmapHandler(handler);

            contactName = (StyledTextView) container.findViewById(R.id.cc_my_contact_contact_name);
            organization = (StyledTextView) container.findViewById(R.id.cc_my_contact_organization);
            jobTitle = (StyledTextView) container.findViewById(R.id.cc_my_contact_title);
        }
    }

}
