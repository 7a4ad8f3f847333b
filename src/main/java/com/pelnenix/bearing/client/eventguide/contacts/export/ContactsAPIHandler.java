/*
 * Writes app contacts into the device contacts provider and finds which ones already exist there.
 * Contacts are loaded by oid through SyncObject. Each export and duplicate check first looks up a
 * contact group named after the selected event in the target account, creating it if missing.
 * exportContacts builds provider operations per contact with ContactContentProviderBuilder and
 * applies one batch per contact. getDuplicateContacts goes from display emails to device contact
 * ids, keeps those in the event group, and maps them back to oids through the matching emails.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsAPIHandler {
    public static final String TAG = ContactsAPIHandler.class.getSimpleName();

    /**
     * @return the Google accounts, or a single phone account if there are none; never null or empty
     */
    public Account[] getAccounts() {
        // Google accounts are preferred; without one, a single pseudo-account of type "phone",
        // named from a string resource, is returned instead.
        AccountManager accountManager = AccountManager.get(ApplicationDelegate.getContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length == 0) {
            final Account phoneAccount = new Account(ApplicationDelegate.getContext().getString(R.string.contacts_my_contacts_export_action_message), "phone");
            accounts = new Account[1];
            accounts[0] = phoneAccount;
        }
        return accounts;
    }

    /**
     *
     * @param context - android app context
     * @param account - account in which to export the contact
     * @param oids - oids of the contacts to export
     * @return list of ContentProviderResults, or null on failure
     */
    public List<Object> exportContacts(Context context, Account account, String... oids) {
        // Builds "oid in (?,?,...)" with one placeholder per oid, and the oids themselves are
        // passed as the selection arguments.
        StringBuilder criteria = generateCriteriaFromArray("oid", oids);
        List<Contact> contactsList = SyncObject.findByCriteria(Contact.class, criteria.toString(), oids);
        // A negative id means no group could be found or created, for example for a null account;
        // the export still goes ahead with that id.
        long assignedContactGroup = generateContactGroup(context, account);
        if (assignedContactGroup < 0) {
            CCLogger.warn(TAG, "exportContacts: failed to generate group id.  Contact will not export a group.");
        }
        final ContactContentProviderBuilder providerBuilder = new ContactContentProviderBuilder();
        List<Object> contentProviderResultsList = new ArrayList<Object>();
        for(final Contact contact : contactsList) {
            ArrayList<android.content.ContentProviderOperation> operations = providerBuilder.generateContentProviderContactOperation(account, contact, assignedContactGroup);
            try {
                // Each contact gets its own batch, so the contacts whose batches were applied
                // before a failure stay written even though the method returns null.
                ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                List<ContentProviderResult> contentProviderResults = Arrays.asList(results);
                contentProviderResultsList.addAll(contentProviderResults);
            } catch (RemoteException | OperationApplicationException ce) {
                String message = String.format("Encountered exception while exporting contacts. contact count = %s. Error message = %s", contactsList.size(), ce.getMessage());
                CCLogger.error(TAG, "exportContacts", message, ce);
                // Any failure stops the loop and returns null, which the doc comment defines as
                // the failure result.
                contentProviderResultsList = null;
                break;
            } catch (Exception e) {
                String message = String.format("Error exporting contact. context = %s, account = %s, oids = %s, contact = %s. Error message = %s", context, account, Arrays.toString(oids), contact, e.getLocalizedMessage());
                CCLogger.error(TAG, "exportContacts", message, e);
                // The operations are logged one by one with their index, so the failing batch can
                // be inspected.
                int i = 0;
                for (ContentProviderOperation operation : operations) {
                    CCLogger.error(TAG, "exportContacts", String.format("i = %s, operation = %s", i, operation));
                    i++;
                }
                contentProviderResultsList = null;
                break;
            }
        }
        return contentProviderResultsList;
    }

    private long generateContactGroup(Context context, Account account) {
        long assignedContactGroup = getGroupId(context, account);
        // A group is created only when the lookup failed and there is an account to create it in;
        // a null account yields -1.
        if (assignedContactGroup < 0 && account != null) {
            assignedContactGroup = createContactGroup(context, account);
        }
        return assignedContactGroup;
    }

    /**
     * Find a group in the given account with the expected group name
     * @return the group id, or -1 if not found
     */
    private long getGroupId(Context context, Account account) {
        long groupId;
        // A null account cannot be matched against the account name and type columns, so it is
        // treated as not found.
        if (account == null) {
            groupId = -1;
        } else {
            final String groupName = buildGroupName();
            final StringBuilder criteria = generateCriteriaForGroup(account);

            final String[] projection = new String[] { BaseColumns._ID };
            // The order must match the three placeholders in generateCriteriaForGroup: title,
            // account name, account type.
            final String[] selection = new String[] { groupName, account.name, account.type };
            final Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, criteria.toString(), selection, null);
            try {
                // When several groups match, the first row wins; the cursor is closed in the
                // finally block on every path.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    groupId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                } else {
                    groupId = -1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return groupId;
    }

    /**
     *
     * @param context - android app context
     * @param account - account in which to create the group
     * @return created group id
     */
    long createContactGroup(Context context, Account account) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
        values.put(ContactsContract.Groups.TITLE, buildGroupName());
        Uri groupUri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
        // The new group's id is parsed from the row URI that insert returns.
        return ContentUris.parseId(groupUri);
    }

    private String buildGroupName() {
        Event event = Event.getSelectedEvent();
        // With no selected event, the group title is the empty string.
        return event != null ? event.getName() : "";
    }

    // Selection arguments: group title, account name, account type
    private StringBuilder generateCriteriaForGroup(Account account) {
        StringBuilder criteria = new StringBuilder();
        criteria.append(ContactsContract.Groups.TITLE);
        // DELETED = 0 skips groups that are only marked as deleted in the provider.
        criteria.append(" = ? and ");
        criteria.append(" ").append(ContactsContract.Groups.DELETED);
        criteria.append(" = 0 and ");
        criteria.append(ContactsContract.Groups.ACCOUNT_NAME);
        criteria.append(" = ? and ");
        criteria.append(ContactsContract.Groups.ACCOUNT_TYPE);
        criteria.append(" = ?");
        return criteria;
    }

    /**
     * For two values ["a","b"], "oid in (" gets "?,?," appended, the trailing comma is removed,
     * and ")" closes it, giving "oid in (?,?)".
     */
    private StringBuilder generateCriteriaFromArray(String fieldName, String[] fieldValues) {
        StringBuilder builder = new StringBuilder(fieldName + " in (");
        for (String s : fieldValues) {
            builder.append("?,");
        }
        builder.deleteCharAt(builder.toString().length() - 1);
        builder.append(")");
        return builder;
    }

    /**
     * Despite the parameter name, contactEmailIds holds device contact ids; the method returns
     * those ids that have a membership row in groupId.
     */
    private List<Long> filterEmailCursorByGroup(Context context, String[] contactEmailIds, long groupId) {
        final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
        final String[] projection = new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.Data.CONTACT_ID};

        StringBuilder criteria = generateCriteriaFromArray(ContactsContract.Data.CONTACT_ID, contactEmailIds);
        criteria.append(" and ").append(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);

        // The group id is written into the SQL as a number, while the contact ids go in as
        // selection arguments for the in-clause placeholders.
        criteria.append(" = ").append(groupId);
        //Find the members of the targeted group that are associated with the email ids found earlier
        criteria.append(" and ").append(ContactsContract.Data.MIMETYPE);
        criteria.append(" = '").append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE).append('\'');

        // Restricting to the group-membership mimetype makes each returned row a membership of a
        // contact in this group.
        final Cursor groupCursor = context.getContentResolver().query(CONTENT_URI, projection, criteria.toString(), contactEmailIds, null);
        List<Long> toReturn = new ArrayList<>(contactIdsFromQuery(groupCursor));
        groupCursor.close();
        return toReturn;
    }

    private List<Long> contactIdsFromQuery(Cursor groupCursor) {
        List<Long> contactsIds = new ArrayList<>();
        // Reads the contact id column of every row, which both cursors passed here include. A
        // contact with several matching emails appears more than once, and the cursor is left past
        // its last row.
        if (groupCursor.getCount() > 0) {
            int idIndex = groupCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            groupCursor.moveToFirst();
            do {
                long id = groupCursor.getLong(idIndex);
                contactsIds.add(id);
            } while (groupCursor.moveToNext());
        }
        return contactsIds;
    }

    private String[] getEmails(List<Contact> contactsList) {
        ArrayList<String> emails = new ArrayList<>();
        for (Contact contact : contactsList) {
            String email = contact.getDisplayEmail();
            // Contacts without a display email are skipped, so the array can be shorter than the
            // list.
            if (!StringUtility.isNullOrEmpty(email)) {
                emails.add(email);
            }
        }
        String[] emailIds = new String[emails.size()];
        if (emailIds.length == 0) {
            CCLogger.warn(TAG, "getEmails: could not generate contact emails from contact list");
        }
        emails.toArray(emailIds);
        return emailIds;
    }

    /**
     * Checks if the contact oids exist in contacts, based on email address. A contact oid is
     * returned by this method if and only if the oid represents a contact that matches
     * a device contact in the event's contact group on the basis of display email.
     *
     * @param context The Application Context or Activity context
     * @param account The Account to use during the query
     * @param oids oids of the contacts to check
     * @return List <String> oids of the duplicate contacts
     */
    public List<String> getDuplicateContacts(Context context, Account account, String... oids) {
        // Can create the event group as a side effect, through generateContactGroup.
        List<String> duplicateContactOids = new ArrayList<>();

        StringBuilder criteria = generateCriteriaFromArray("oid", oids);
        List<Contact> contactsList = SyncObject.findByCriteria(Contact.class, criteria.toString(), oids);
        long assignedContactGroup = generateContactGroup(context, account);
        if (assignedContactGroup < 0) {
            CCLogger.warn(TAG, "exportContacts: failed to generate group id.  Contact will not export a group.");
        }

        // gather up the array of emails for querying
        String[] emails = getEmails(contactsList);

        // if we have no emails, we need to not execute this query
        if (emails.length == 0) {
            return duplicateContactOids;
        }

        // Matches the provider's email rows against the app contacts' display emails through an
        // in-clause with one placeholder per email.
        StringBuilder emailIndex = generateCriteriaFromArray(ContactsContract.CommonDataKinds.Email.ADDRESS, emails);
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS};

        Cursor emailCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, emailIndex.toString(), emails, null);

        if (emailCursor.getCount() > 0) {
            // get any contact IDs associated with the device - filter by group
            List<Long> contactIdsList = contactIdsFromQuery(emailCursor);
            String[] contactIdsArray = new String[contactIdsList.size()];
            for (int i = 0; i < contactIdsList.size(); i++) {
                contactIdsArray[i] = String.valueOf(contactIdsList.get(i));
            }
            // A device contact whose email matches but which is not in the event group does not
            // count as a duplicate.
            List<Long> filteredContactIds = filterEmailCursorByGroup(context, contactIdsArray, assignedContactGroup);

            int emailIndex2 = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
            int contactIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
            // Second pass over the same cursor, rewound because contactIdsFromQuery left it at the
            // end. It keeps the emails of rows whose contact passed the group filter.
            emailCursor.moveToFirst();
            List<String> duplicateEmails = new ArrayList<>();
            do {
                long contactId = emailCursor.getLong(contactIndex);
                if (filteredContactIds.contains(contactId)) {
                    String email = emailCursor.getString(emailIndex2);
                    duplicateEmails.add(email);
                }
            } while (emailCursor.moveToNext());
            emailCursor.close();

            // match the duplicate emails back to the contact list to get the contact oids
            for (Contact contact : contactsList) {
                if (duplicateEmails.contains(contact.getDisplayEmail())) {
                    duplicateContactOids.add(contact.getOid());
                }
            }
        }
        return duplicateContactOids;
    }
}
