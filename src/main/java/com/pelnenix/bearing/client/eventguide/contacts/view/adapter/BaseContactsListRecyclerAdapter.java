/*
 * Turns a contacts Cursor into letter sections for a sectioned RecyclerView. swapCursor clears the
 * shared section list, reads each row into a ContactListItem by column name, files it under the
 * upper-cased first character of its full name, and then notifies the view. A section is created
 * when its letter is first met, so sections come out in the order of the cursor's rows, not sorted
 * by this code. Subclasses create the view holders, and ItemViewHolder binds the avatar, the name
 * and the optional title and organization rows.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.ListSectionedRecyclerViewAdapter;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactsListRecyclerAdapter extends ListSectionedRecyclerViewAdapter<BaseContactsListRecyclerAdapter.ContactListSection, BaseContactsListRecyclerAdapter.ContactListItem, BaseContactsListRecyclerAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    protected class SectionHeaderViewHolder extends ViewHolder {
        TextView header;

        SectionHeaderViewHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.list_header_title);
        }

        public void bind(SectionedRecyclerViewAdapter.Section section) {
            header.setText(section.getTitle());
        }
    }

    class ItemViewHolder extends ViewHolder {
        RoundedLoadableImageView contactThumbnail;
        TextView contactName;
        TextView title;
        TextView organization;

        ItemViewHolder(View view) {
            super(view);
            contactThumbnail = (RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image);
            contactName = (TextView) view.findViewById(R.id.cc_my_contact_contact_name);
            title = (TextView) view.findViewById(R.id.cc_my_contact_title);
            organization = (TextView) view.findViewById(R.id.cc_my_contact_organization);
        }

        /**
         * Loads the avatar with a round default placeholder and no animation. It shows the name
         * built by FullName from the same four fields used for sectioning. The title and
         * organization rows collapse when their text is null or empty.
         */
        void bindView(ContactListItem cli) {

            ImageLoader.loadImage(
                    contactThumbnail,
                    cli.avatarUrl,
                    new ImageLoader.Options() {{
                        fitCenter = true;
                        dontAnimate = true;
                        placeHolderId = R.drawable.default_avatar_round;
                    }}
            );

            FullName name = new FullName(
                    cli.firstName,
                    cli.lastName,
                    cli.displayName,
                    cli.suffix
            );
            contactName.setText(name.toString());

            setTextForTextView(cli.title, title);

            setTextForTextView(cli.organization, organization);
        }

        /**
         * VISIBLE is set again on the non-empty path because a recycled holder may have hidden
         * this view for an earlier contact. GONE also removes the view from layout, not just from
         * sight.
         */
        private void setTextForTextView(String text, TextView textView) {
            if (TextUtils.isEmpty(text)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected static class ContactListSection extends SectionedRecyclerViewAdapter.Section<ContactListItem> {
        protected ContactListSection(String sectionTitle, List<ContactListItem> data) {
            super(sectionTitle, data);
        }
    }

    protected static class ContactListItem {
        String avatarUrl;
        String displayName;
        String firstName;
        String lastName;
        String suffix;
        String title;
        String organization;
        String status;
        String oid;

        /**
         * Reads each column by name from the cursor's current row. The cursor must already be
         * positioned on a row that has every one of these columns.
         */
        protected ContactListItem(Cursor cursor) {
            avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            suffix = cursor.getString(cursor.getColumnIndex("suffix"));
            title = cursor.getString(cursor.getColumnIndex("job_title"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            oid = cursor.getString(cursor.getColumnIndex("oid"));
            organization = cursor.getString(cursor.getColumnIndex("organization_name"));
        }

        /**
         * Gives the same name composition as the row display. addToSections uses it to pick the
         * section letter.
         */
        protected FullName getFullName() {
            return new FullName(firstName, lastName, displayName, suffix);
        }
    }

    @Override
    public int getItemCount(int i) {
        // The item count of section i is the size of that section's list, with the header row not
        // included.
        SectionedRecyclerViewAdapter.Section<ContactListItem> section = getSectionByIndex(i);
        return section.getList().size();
    }

    @Override
    public int getSectionCount() {
        // Returns zero while no section list exists.
        return getSections() != null ? getSections().size() : 0;
    }

    public void swapCursor(Cursor cursor) {
       // The rebuild finishes before notifyDataSetChanged, so the view rebinds against the new
       // sections.
       processCursor(cursor);
       notifyDataSetChanged();
    }

    private void processCursor(Cursor cursor) {
            // Every old section is dropped first, so a null or empty cursor leaves an empty list.
            getSections().clear();
            if(cursor != null && cursor.getCount() >= 1) {

                // moveToFirst puts the cursor on row 0, and the do-while reads that row before
                // each moveToNext. It stops when moveToNext returns false, which leaves the cursor
                // past its last row.
                cursor.moveToFirst();

                do {
                    ContactListItem cli = new ContactListItem(cursor);
                    addToSections(cli);
                } while (cursor.moveToNext());

            }
    }

    private void addToSections(ContactListItem cli) {
        // Additions lock on the shared section list. The full name must be non-empty, since
        // substring(0, 1) needs at least one character.
        synchronized (getSections()) {
            // the sections will be organized by the first character of the contact's full name
            // in order to get the first character we will need to get the full name of the
            // Contact first
            String firstCharacter = cli.getFullName().toString().substring(0, 1).toUpperCase();
            // Example: rows Adams, Baker, alice give section A holding Adams and alice, then
            // section B holding Baker. The lower-case initial is upper-cased with the default
            // locale before lookup.
            if (getSections().size() == 0 || !sectionsContains(firstCharacter)) {
                List<ContactListItem> sectionList = new ArrayList<>();
                sectionList.add(cli);
                getSections().add(new ContactListSection(firstCharacter, sectionList));
            } else { // Section is already present so simply add the Contact
                // The letter already has a section, so the contact is appended to the end of that
                // section's list, keeping cursor order within the letter.
                SectionedRecyclerViewAdapter.Section<ContactListItem> section = getSectionByTitle(firstCharacter);
                section.getList().add(cli);
            }
        }
    }

    /**
     * Subclasses map each view type to a holder.
     */
    public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

}
